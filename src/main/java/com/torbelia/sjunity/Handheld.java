/*
 * Triggers a virtual-key haptic pulse on the current activity's window, optionally overriding user
 * settings.
 */
package com.torbelia.sjunity;

import android.view.HapticFeedbackConstants;

import com.unity3d.player.UnityPlayer;

public class Handheld
{
  static final int SJ_HAPTIC_FEEDBACK_DEFAULT = 0;
  static final int SJ_HAPTIC_FEEDBACK_OVERRIDE_SYSTEM_SETTINGS = 1;

  public void performHapticFeedback(int flags)
  {
    // When bit 1 is set, for example flags 3, both the view and global haptic settings are
    // ignored; otherwise flags are 0 and those settings apply.
    UnityPlayer.currentActivity.getWindow().getDecorView().performHapticFeedback(
        HapticFeedbackConstants.VIRTUAL_KEY,
        ((flags & SJ_HAPTIC_FEEDBACK_OVERRIDE_SYSTEM_SETTINGS) != 0) ? (HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING) : 0);
  }
}
