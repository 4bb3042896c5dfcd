/*
 * Runs every plug-in job once, in order, and prints what happens rather than asserting it. Before
 * each heading, job() settles the queues, so the previous job's messages print under their own
 * heading. Store and game data are filled in just before the jobs that read them. Screens started
 * for a result are answered through screen(). Jobs carry numbers, but logout (12) runs last,
 * because the gaming jobs after it need a signed-in player.
 */
package com.torbelia.sjunity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.android.vending.billing.PlayStoreBillingService;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayGamesService;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the Unity game's part and no more: starts GameActivity, gives the stand-in store and game
 * service their data as the Play Console would, makes the calls that Unity's scripts make for each
 * job once, and answers the screens that they open as a user would. UnityPlayer prints every
 * UnitySendMessage line. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
  /**
   * The previous job may still have work on a helper queue or the main looper. Settling first
   * keeps its printed output above this heading.
   */
  private static void job(String name)
  {
    UnityHost.settle();
    System.out.println("-- " + name);
  }

  /** Answers the screen that was started last for a result, as its user would. */
  private static void screen(String answer, int resultCode)
  {
    // A screen must already have been started. The settle lets a start that is still queued take
    // place, because a null result would make the next line throw.
    UnityHost.settle();
    ShadowActivity activity = shadowOf(GameActivity.get());
    IntentForResult screen = activity.getNextStartedActivityForResult();
    System.out.println("   screen " + screen.intent.getAction() + " for request " + screen.requestCode + ": " + answer);
    // receiveResult calls the activity's onActivityResult with the request code the screen was
    // started with. The plug-in can therefore tell which of its screens answered.
    activity.receiveResult(screen.intent, resultCode, null);
  }

  @Test
  public void run()
  {
    System.out.println("-- 1 start");
    // start() clears previously recorded messages and then creates the activity, which holds the
    // Shopping and Gaming helpers printed next.
    GameActivity activity = UnityHost.start();
    System.out.println("   " + UnityPlayer.currentActivity.getClass().getSimpleName() + " created "
        + GameActivity.getShopping().getClass().getSimpleName() + " and " + GameActivity.getGaming().getClass().getSimpleName());

    job("2 toast");
    new Native().showToast("Welcome back!", 1, 2, 100);
    // The toast is read only after this settle, so that the work queued by showToast has run.
    UnityHost.settle();
    System.out.println("   toast \"" + ShadowToast.getTextOfLatestToast() + "\"");

    job("3 dialog");
    new Native().showDialog("Quit", "Leave the race?", 2, "d1");
    UnityHost.settle();
    ((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    job("4 haptic");
    new Handheld().performHapticFeedback(1);

    job("5 load interstitial");
    Ads ads = new Ads("{\"onInterstitialLoad\":\"h1\",\"onInterstitialFinished\":\"h2\"}");
    ads.loadInterstitial("{\"gender\":1,\"tags\":[\"race\",\"cars\"],\"testDevices\":[\"dev1\"],\"adMobId\":\"ca-app-pub-1/2\"}");

    job("6 show interstitial");
    ads.showInterstitial();

    // The Play Console's data: what the store sells.
    UnityHost.openStore(new PlayStoreBillingService(activity)).sell("coins_100", "100 coins", "A bag of coins.", "$0.99");
    Shopping shopping = GameActivity.getShopping();
    shopping.init("{\"onLoaded\":\"s1\",\"onPurchasesUpdated\":\"s2\",\"skus\":[\"coins_100\",\"no_ads\"]}");

    job("7 shop load");
    shopping.load();

    job("8 update purchases");
    shopping.updatePurchases();

    job("9 purchase");
    shopping.initiatePurchase("coins_100");
    // A cancelled buy screen, which ShoppingTest expects to post code 5 on s2.
    screen("the player leaves it unpaid", Activity.RESULT_CANCELED);

    job("10 consume");
    // This token was never bought. ShoppingTest's consumeErrors expects code 3 for an unknown
    // token after load.
    shopping.consumePurchase("a-token-the-player-does-not-own");

    // The Play Console's data: the game's achievements and leaderboards.
    PlayGamesService.achievements.add(new Achievement("first_win", Achievement.TYPE_STANDARD, "First win", "Win a race.", "https://example.com/first_win.png", Achievement.STATE_REVEALED, 0));
    // Incremental with a target of 10 steps. Job 15 increments it by 3 and then sets it to 5.
    PlayGamesService.achievements.add(new Achievement("ten_laps", Achievement.TYPE_INCREMENTAL, "Ten laps", "Drive ten laps.", null, Achievement.STATE_REVEALED, 10));
    PlayGamesService.leaderboards.add(new Leaderboard("best_lap", "Best lap", Leaderboard.SCORE_ORDER_SMALLER_IS_BETTER, Uri.parse("https://example.com/best_lap.png")));
    Gaming gaming = GameActivity.getGaming();
    gaming.init("{\"onLoaded\":\"g1\",\"onLocalPlayerUpdated\":\"g2\",\"onAchievementsUpdated\":\"g3\",\"onLeaderboardsUpdated\":\"g4\"}");

    job("11 login");
    // true starts a sign-in screen instead of only reporting that nobody is signed in. The player
    // is set before the screen is answered, so the reconnect after RESULT_OK finds someone.
    gaming.login(true);
    UnityHost.settle();
    PlayGamesService.player = new Player("p1", "Ayrton", "Rookie");
    screen("the player signs in as Ayrton", Activity.RESULT_OK);

    job("13 local player");
    gaming.updateLocalPlayer();

    job("14 achievements");
    gaming.updateAchievements();

    job("15 achievement progress");
    gaming.unlockAchievement("first_win");
    gaming.incrementAchievement("ten_laps", 3);
    gaming.setAchievement("ten_laps", 5);
    gaming.updateAchievements();

    job("16 achievements screen");
    gaming.showAchievementsUi();
    screen("closed", Activity.RESULT_OK);

    job("17 leaderboards");
    gaming.updateLeaderboards();

    job("18 post score");
    // best_lap is a smaller-is-better board, so this score is ranked in that order.
    gaming.postScore("best_lap", 61250, "red car");
    gaming.updateLeaderboards();

    job("19 leaderboards screen");
    gaming.showLeaderboardsUi();
    screen("closed", Activity.RESULT_OK);
    gaming.showLeaderboardUi("best_lap");
    screen("closed", Activity.RESULT_OK);

    // Numbered 12 but run last, because every gaming job from 13 onward needs the player signed
    // in.
    job("12 logout");
    gaming.logout();
    UnityHost.settle();
  }
}
