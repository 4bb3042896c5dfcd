// Stand-in for Play services' com.google.android.gms.common.GooglePlayServicesUtil: whether the
// Play services app can be used, and the dialog that tells the user of an error in that app (null
// for any other code, such as SIGN_IN_REQUIRED).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil
{
  /** What isGooglePlayServicesAvailable answers; only a test sets another status. */
  public static int status = ConnectionResult.SUCCESS;

  public static int isGooglePlayServicesAvailable(Context context)
  {
    // The static status is returned and the context is ignored, whereas Play services checks the
    // Play services app on the device.
    return status;
  }

  public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
  {
    // SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED, SERVICE_DISABLED and SERVICE_INVALID.
    if (errorCode != 1 && errorCode != 2 && errorCode != 3 && errorCode != 9)
      return null;
    return new AlertDialog.Builder(activity)
        .setMessage("Google Play services error " + errorCode + ".")
        .setPositiveButton("OK", null)
        .create();
  }
}
