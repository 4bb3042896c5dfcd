/*
 * Shows Android toasts and alert dialogs on the UI thread for Unity, translating its integer codes
 * for duration, gravity and button layout into Android values. Dialog answers go back through a
 * Callback built from the caller's token: a positive button posts 0, and a negative button or
 * cancelling the dialog posts 1.
 */
package com.torbelia.sjunity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class Native
{
  private static final int NATIVE_DIALOG_RESULTS_POSITIVE = 0;
  private static final int NATIVE_DIALOG_RESULTS_NEGATIVE = 1;
  
  private static final int NATIVE_TOAST_DURATIONS_SHORT = 0;
  private static final int NATIVE_TOAST_DURATIONS_LONG = 1;

  private static final int NATIVE_VERTICAL_GRAVITYS_CENTER = 0;
  private static final int NATIVE_VERTICAL_GRAVITYS_TOP = 1;
  private static final int NATIVE_VERTICAL_GRAVITYS_BOTTOM = 2;

  private static final int NATIVE_DIALOG_FORMATS_OK = 0;
  private static final int NATIVE_DIALOG_FORMATS_OK_OR_CANCEL = 1;
  private static final int NATIVE_DIALOG_FORMATS_YES_OR_NO = 2;

  @SuppressLint("ShowToast")
  public void showToast(final String text, int duration, int verticalGravity, final int verticalOffset)
  {
    // Any duration other than 1 stays LENGTH_SHORT.
    int nativeDuration = Toast.LENGTH_SHORT;
    switch (duration)
    {
    case NATIVE_TOAST_DURATIONS_LONG:
      nativeDuration = Toast.LENGTH_LONG;
      break;
    }

    // Any gravity other than 1 or 2 stays CENTER; for example 2 selects BOTTOM.
    int nativeGravity = Gravity.CENTER;
    switch (verticalGravity)
    {
    case NATIVE_VERTICAL_GRAVITYS_TOP:
      nativeGravity = Gravity.TOP;
      break;
    case NATIVE_VERTICAL_GRAVITYS_BOTTOM:
      nativeGravity = Gravity.BOTTOM;
      break;
    }

    // Final copies are needed so the runnable can capture the mapped values.
    final int finalDuration = nativeDuration;
    final int finalGravity = nativeGravity;

    UnityPlayer.currentActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        Toast toast = Toast.makeText(
            UnityPlayer.currentActivity, text, finalDuration);
        // The offset is applied only vertically; the horizontal offset is fixed at 0.
        toast.setGravity(finalGravity, 0, verticalOffset);
        toast.show();
      }
    });
  }

  public void showDialog(String title, String message, int format, String callbackToken)
  {
    final Callback callback = new Callback(callbackToken);
    final AlertDialog.Builder alert = new AlertDialog.Builder(UnityPlayer.currentActivity);
    alert.setTitle(title);
    alert.setMessage(message);

    DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        callback.postCode(NATIVE_DIALOG_RESULTS_POSITIVE);
      }
    };
    
    DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        callback.postCode(NATIVE_DIALOG_RESULTS_NEGATIVE);
      }
    };

    switch (format)
    {
    case NATIVE_DIALOG_FORMATS_OK:
    // Unrecognised formats fall back to a single OK button.
    default:
      alert.setPositiveButton("OK", onOk);
      break;
    case NATIVE_DIALOG_FORMATS_OK_OR_CANCEL:
      alert.setPositiveButton("OK", onOk);
      alert.setNegativeButton("Cancel", onCancel);
      break;
    case NATIVE_DIALOG_FORMATS_YES_OR_NO:
      alert.setPositiveButton("Yes", onOk);
      alert.setNegativeButton("No", onCancel);
      break;
    }
        
    // Back or a touch outside the dialog also posts 1, so even an OK-only dialog can report a
    // negative result.
    alert.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        callback.postCode(NATIVE_DIALOG_RESULTS_NEGATIVE);
      }
    });

    alert.setCancelable(true);

    // The builder is configured on the calling thread, but the dialog itself is shown on the UI
    // thread.
    UnityPlayer.currentActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        alert.show();
      }
    });
  }
}
