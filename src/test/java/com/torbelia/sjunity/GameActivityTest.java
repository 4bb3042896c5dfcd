/*
 * Checks that starting GameActivity makes it UnityPlayer's current activity and hands the same
 * activity to Shopping and Gaming. It also checks that activity results reach the right helper by
 * request code. Both helpers are given handlers first, so their answers appear as messages in the
 * order the results arrived.
 */
package com.torbelia.sjunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.google.android.gms.games.PlayGamesService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
  @Test
  public void startCreatesHelpersAndHandsEveryResultToBoth()
  {
    GameActivity activity = UnityHost.start();
    assertSame(activity, UnityPlayer.currentActivity);
    assertSame(activity, GameActivity.get());
    assertSame(activity, GameActivity.getShopping().activity);
    assertSame(activity, GameActivity.getGaming().activity);

    GameActivity.getShopping().init("{\"onLoaded\":\"s1\",\"onPurchasesUpdated\":\"s2\",\"skus\":[]}");
    GameActivity.getGaming().init("{\"onLoaded\":\"g1\",\"onLocalPlayerUpdated\":\"g2\",\"onAchievementsUpdated\":\"g3\",\"onLeaderboardsUpdated\":\"g4\"}");
    // A cancelled purchase result reaches Shopping, which posts code 5 on its purchases handler
    // s2.
    Shadows.shadowOf(activity).callOnActivityResult(GameActivity.SHOPPING_INITIATE_PURCHASE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
    // With nobody signed in, the reconnect after a sign-in screen answers not logged in.
    PlayGamesService.player = null;
    // The sign-in result reaches Gaming. Its reconnect finds player null and posts code 4 on g1,
    // after the Shopping line.
    Shadows.shadowOf(activity).callOnActivityResult(GameActivity.GAMING_CONNECTION_ERROR_RESOLUTION_REQUEST_CODE, Activity.RESULT_OK, null);
    assertEquals("s2:{\"code\":5}\ng1:{\"code\":4}", UnityHost.posted());
  }
}
