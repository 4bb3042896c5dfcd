// Stand-in for Play services' com.google.android.gms.common.api.PendingResult: the result of one
// call, handed to the callback that is set for it. The stand-in service answers at once.
package com.google.android.gms.common.api;

public class PendingResult<R>
{
  private final R result;

  public PendingResult(R result)
  {
    this.result = result;
  }

  public void setResultCallback(ResultCallback<? super R> callback)
  {
    // The callback runs inside this call, before it returns, whereas Play services delivers it
    // later on the main thread.
    callback.onResult(result);
  }
}
