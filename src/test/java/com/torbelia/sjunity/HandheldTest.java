/*
 * Checks which flag values let Handheld's haptic feedback on the activity's decor view reach the
 * vibrator. Robolectric records no haptic feedback, so a shadow of SystemVibrator counts the calls
 * and keeps the last effect and always flag. The counters are static, so the test zeroes them
 * itself before its first call.
 */
package com.torbelia.sjunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.HapticFeedbackConstants;
import android.view.View;
import android.os.SystemVibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemVibrator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HandheldTest.HapticVibrator.class)
public class HandheldTest
{
  /** Robolectric records no haptic feedback: this shadow counts what reaches the vibrator. */
  @Implements(SystemVibrator.class)
  public static class HapticVibrator extends ShadowSystemVibrator
  {
    /**
     * Static, so the test can read them without holding the shadow instance that Robolectric
     * creates.
     */
    static int performed;
    static int effectId;
    static boolean always;

    @Implementation
    protected void performHapticFeedback(int effectId, boolean always, String reason, boolean fromIme)
    {
      performed++;
      HapticVibrator.effectId = effectId;
      HapticVibrator.always = always;
    }
  }

  @Test
  public void hapticFeedbackOnDecorViewIgnoresSettingsOnlyWithFlagOne()
  {
    View decorView = UnityHost.start().getWindow().getDecorView();
    // Feedback is disabled on the view, so only a call that ignores the view's setting gets
    // through.
    decorView.setHapticFeedbackEnabled(false);
    HapticVibrator.performed = 0;

    // The view's setting holds without flag value 1.
    new Handheld().performHapticFeedback(2);
    assertEquals(0, HapticVibrator.performed);

    // With feedback disabled, 3 gets through while 2 does not, so the bit of value 1 overrides the
    // setting. It arrives as a VIRTUAL_KEY effect with always true.
    new Handheld().performHapticFeedback(3);
    assertEquals(1, HapticVibrator.performed);
    assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, HapticVibrator.effectId);
    assertTrue(HapticVibrator.always);

    decorView.setHapticFeedbackEnabled(true);
    // With feedback enabled, flag 0 gets through too, but always stays false because bit 1 is
    // clear.
    new Handheld().performHapticFeedback(0);
    assertEquals(2, HapticVibrator.performed);
    assertFalse(HapticVibrator.always);
  }
}
