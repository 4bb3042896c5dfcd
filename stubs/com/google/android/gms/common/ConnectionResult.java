// Stand-in for Play services' com.google.android.gms.common.ConnectionResult: the outcome of
// connecting to Play services, with the platform's codes and an optional resolution screen.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult
{
  public static final int SUCCESS = 0;
  public static final int SIGN_IN_REQUIRED = 4;

  private final int errorCode;
  private final PendingIntent resolution;

  public ConnectionResult(int errorCode, PendingIntent resolution)
  {
    this.errorCode = errorCode;
    this.resolution = resolution;
  }

  public int getErrorCode()
  {
    return errorCode;
  }

  public boolean hasResolution()
  {
    return resolution != null;
  }

  public PendingIntent getResolution()
  {
    return resolution;
  }
}
