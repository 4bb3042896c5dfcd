/*
 * Drives the plug-in for the tests and the example. start() clears recorded messages and builds a
 * fully set-up GameActivity. settle() runs the work the helpers' queues and the main looper hold,
 * and the other helpers build on it. openStore() makes binding to the Play Store return a given
 * billing service. answer() replies to the last screen, and posted() returns and clears messages;
 * both settle first, so callers never see half-run work.
 */
package com.torbelia.sjunity;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Plays Unity's part for the tests and the example: starts GameActivity as Unity does, and runs
 * the work that the helpers' queues and the UI thread have been handed.
 */
final class UnityHost
{
  static GameActivity start()
  {
    UnityPlayer.messages.clear();
    return Robolectric.buildActivity(GameActivity.class).setup().get();
  }

  static void settle()
  {
    // Work on one helper queue may hand more work to the main looper and back again. Each round
    // drains both queues and then idles the looper, so a chain of up to eight such hand-offs
    // completes.
    for (int round = 0; round < 8; round++)
    {
      drain(GameActivity.getShopping().queue);
      drain(GameActivity.getGaming().queue);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static void drain(Executor queue)
  {
    // A helper with no queue is skipped.
    if (queue == null)
      return;
    try
    {
      ((ExecutorService)queue).submit(new Runnable()
      {
        @Override
        public void run()
        {
        }
      }).get();
    }
    catch (Exception e)
    {
      // Any failure, including a queue that isn't an ExecutorService or an interrupted wait,
      // becomes an AssertionError and fails the test.
      throw new AssertionError(e);
    }
  }

  /** Opens the stand-in Play Store: bindService hands its billing service to the plug-in. */
  static PlayStoreBillingService openStore(PlayStoreBillingService store)
  {
    // An intent with ACTION_BIND and the store package then binds to this store object instead of
    // a real service.
    shadowOf(GameActivity.get().getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(PlayStoreBillingService.ACTION_BIND).setPackage(PlayStoreBillingService.PACKAGE),
        new ComponentName(PlayStoreBillingService.PACKAGE, PlayStoreBillingService.class.getName()), store);
    return store;
  }

  /** The screen that the activity started last for a result, answered as its user would. */
  static IntentForResult answer(int resultCode, Intent data)
  {
    settle();
    GameActivity activity = GameActivity.get();
    IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
    // Null when no screen was started; it is returned as is, so callers can assert on it.
    if (screen != null)
      shadowOf(activity).receiveResult(screen.intent, resultCode, data);
    return screen;
  }

  /** The messages posted since the last call, and forgets them. */
  static String posted()
  {
    settle();
    // Lines are joined with newlines, giving an empty string when nothing was posted.
    String posted = String.join("\n", UnityPlayer.messages);
    UnityPlayer.messages.clear();
    return posted;
  }
}
