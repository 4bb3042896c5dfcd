// Stand-in for Play services' com.google.android.gms.common.api.Status: the status code of one
// call to a Play service; 0 and below are success.
package com.google.android.gms.common.api;

public class Status
{
  private final int statusCode;

  public Status(int statusCode)
  {
    this.statusCode = statusCode;
  }

  public int getStatusCode()
  {
    return statusCode;
  }

  public boolean isSuccess()
  {
    return statusCode <= 0;
  }
}
