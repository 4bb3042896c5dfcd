/*
 * Checks Native's toasts and dialogs as Robolectric shows them. The helpers make the call, settle
 * so the queued UI work runs, and fetch the latest toast or dialog. Dialog answers are posted
 * under the handle passed in, d1: 0 for the positive button, and 1 for the negative button or
 * back.
 */
package com.torbelia.sjunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeTest
{
  @Before
  public void startUnity()
  {
    UnityHost.start();
  }

  private static Toast toast(int duration, int verticalGravity, int verticalOffset)
  {
    new Native().showToast("Saved", duration, verticalGravity, verticalOffset);
    // Without this settle, the work queued by showToast might not have run yet, and getLatestToast
    // could return an earlier toast.
    UnityHost.settle();
    return ShadowToast.getLatestToast();
  }

  @Test
  public void toastShowsTextWithDurationGravityAndOffset()
  {
    // Duration 1 gives a long toast and vertical gravity 1 gives top. Offset 40 becomes the y
    // offset, while x stays 0.
    Toast toast = toast(1, 1, 40);
    assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    assertEquals(Toast.LENGTH_LONG, toast.getDuration());
    assertEquals(Gravity.TOP, toast.getGravity());
    assertEquals(0, toast.getXOffset());
    assertEquals(40, toast.getYOffset());
  }

  @Test
  public void toastMapsOtherCodesToShortBottomAndCentre()
  {
    // Both 0 and 7 give a short duration. Gravity 2 gives bottom, and any other value, such as 0,
    // gives centre.
    Toast toast = toast(0, 2, 0);
    assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
    assertEquals(Gravity.BOTTOM, toast.getGravity());
    toast = toast(7, 0, 0);
    assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
    assertEquals(Gravity.CENTER, toast.getGravity());
  }

  private static AlertDialog dialog(int format)
  {
    new Native().showDialog("Quit", "Leave the race?", format, "d1");
    UnityHost.settle();
    return (AlertDialog)ShadowAlertDialog.getLatestDialog();
  }

  private static void assertButton(AlertDialog dialog, int which, String text)
  {
    Button button = dialog.getButton(which);
    // Visibility is checked as well as text, because an unused AlertDialog button still exists but
    // is GONE, as the fallback case shows.
    assertEquals(View.VISIBLE, button.getVisibility());
    assertEquals(text, button.getText().toString());
  }

  @Test
  public void dialogPostsZeroForOk()
  {
    // Format 1 shows OK and Cancel.
    AlertDialog dialog = dialog(1);
    assertTrue(dialog.isShowing());
    assertEquals("Quit", shadowOf(dialog).getTitle().toString());
    assertEquals("Leave the race?", shadowOf(dialog).getMessage().toString());
    assertButton(dialog, DialogInterface.BUTTON_POSITIVE, "OK");
    assertButton(dialog, DialogInterface.BUTTON_NEGATIVE, "Cancel");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals("d1:0", UnityHost.posted());
  }

  @Test
  public void dialogFormatsAndNegativeAnswers()
  {
    // Format 2 shows Yes and No, and the negative button posts 1.
    AlertDialog dialog = dialog(2);
    assertButton(dialog, DialogInterface.BUTTON_POSITIVE, "Yes");
    assertButton(dialog, DialogInterface.BUTTON_NEGATIVE, "No");
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    assertEquals("d1:1", UnityHost.posted());

    dialog = dialog(0);
    // Back on a format 0 dialog closes it and posts 1, the same as the negative button.
    dialog.onBackPressed();
    assertFalse(dialog.isShowing());
    assertEquals("d1:1", UnityHost.posted());

    // An unknown format falls back to one OK button.
    dialog = dialog(5);
    assertButton(dialog, DialogInterface.BUTTON_POSITIVE, "OK");
    assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    // The one OK button of the fallback posts 0.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals("d1:0", UnityHost.posted());
  }
}
