/*
 * Tests Gaming against the static PlayGamesService data. Because those fields are static, the
 * per-test setup resets the player, the connection error, the load status, three achievements and
 * two leaderboards, then gives Gaming handlers g1 to g4. login() signs a player in and discards
 * the load messages, so each test sees only its own. Messages come from UnityHost.posted() as
 * handle:json lines. body() checks code 0 and returns the body array, and assertStanding compares
 * one leaderboard standing field by field.
 */
package com.torbelia.sjunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayGamesService;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GamingTest
{
  /**
   * Compared as a string, so the key order must match the order in which Gaming writes the player.
   */
  private static final String PLAYER = "{\"playerId\":\"p1\",\"displayName\":\"Ayrton\",\"title\":\"Rookie\"}";

  private Gaming gaming;

  @Before
  public void startUnity()
  {
    UnityHost.start();
    // The Play Console's data, and nobody signed in.
    PlayGamesService.player = null;
    PlayGamesService.connectionError = ConnectionResult.SUCCESS;
    PlayGamesService.loadStatus = 0;
    PlayGamesService.achievements.clear();
    // The three achievements cover a standard revealed one, an incremental hidden one with 10
    // steps, and a standard one already unlocked. Together they exercise every type and state in
    // the JSON.
    PlayGamesService.achievements.add(new Achievement("first_win", Achievement.TYPE_STANDARD, "First win", "Win.", "icon", Achievement.STATE_REVEALED, 0));
    PlayGamesService.achievements.add(new Achievement("ten_laps", Achievement.TYPE_INCREMENTAL, "Ten laps", "Drive.", null, Achievement.STATE_HIDDEN, 10));
    PlayGamesService.achievements.add(new Achievement("pole", Achievement.TYPE_STANDARD, "Pole", "Start first.", null, Achievement.STATE_UNLOCKED, 0));
    PlayGamesService.leaderboards.clear();
    // One leaderboard of each score order, so both orders appear in the output.
    PlayGamesService.leaderboards.add(new Leaderboard("best_lap", "Best lap", Leaderboard.SCORE_ORDER_SMALLER_IS_BETTER, null));
    PlayGamesService.leaderboards.add(new Leaderboard("distance", "Distance", Leaderboard.SCORE_ORDER_LARGER_IS_BETTER, null));
    gaming = GameActivity.getGaming();
    gaming.init("{\"onLoaded\":\"g1\",\"onLocalPlayerUpdated\":\"g2\",\"onAchievementsUpdated\":\"g3\",\"onLeaderboardsUpdated\":\"g4\"}");
  }

  private void login()
  {
    PlayGamesService.player = new Player("p1", "Ayrton", "Rookie");
    gaming.login(false);
    // Discards the two login lines (code 2 and the loaded body), so callers start from an empty
    // message list.
    UnityHost.posted();
  }

  /** The body of the one message posted, after checking its handle and code. */
  private static JSONArray body(String handle) throws Exception
  {
    String posted = UnityHost.posted();
    // Checks handle and code 0 in one prefix test. The substring then drops the handle and its
    // colon, so "g3:" leaves the JSON from index 3.
    assertTrue(posted, posted.startsWith(handle + ":{\"code\":0,"));
    return new JSONObject(posted.substring(handle.length() + 1)).getJSONArray("body");
  }

  private static void assertStanding(JSONObject standing, int timeScope, int playerScope, long rank, long score, String scoreTag) throws Exception
  {
    assertEquals(timeScope, standing.getInt("timeScope"));
    assertEquals(playerScope, standing.getInt("playerScope"));
    assertEquals(rank, standing.getLong("rank"));
    assertEquals(score, standing.getLong("score"));
    // optString with a null default makes a missing scoreTag compare as null rather than as an
    // empty string.
    assertEquals(scoreTag, standing.optString("scoreTag", null));
  }

  @Test
  public void loginPostsPendingThenPlayerAchievementsAndLeaderboards() throws Exception
  {
    PlayGamesService.player = new Player("p1", "Ayrton", "Rookie");
    gaming.login(false);
    String[] posted = UnityHost.posted().split("\n");
    // login always posts code 2 first. posted[1].substring(3) then strips "g1:" from the second
    // line.
    assertEquals("g1:{\"code\":2}", posted[0]);
    JSONObject loaded = new JSONObject(posted[1].substring(3));
    assertEquals(0, loaded.getInt("code"));
    // The three achievements and two leaderboards show that one login loads everything set up in
    // the per-test setup, not just the player.
    assertEquals(PLAYER, loaded.getJSONObject("body").getJSONObject("localPlayer").toString());
    assertEquals(3, loaded.getJSONObject("body").getJSONArray("achievements").length());
    assertEquals(2, loaded.getJSONObject("body").getJSONArray("leaderboards").length());
  }

  @Test
  public void loginWithNobodySignedIn()
  {
    gaming.login(false);
    // With no player and no user request, login posts code 2 and then 4, and starts no screen.
    assertEquals("g1:{\"code\":2}\ng1:{\"code\":4}", UnityHost.posted());

    // Asked by the user: the sign-in screen, where the player signs in.
    gaming.login(true);
    UnityHost.settle();
    PlayGamesService.player = new Player("p1", "Ayrton", "Rookie");
    // The player appears only after the sign-in screen was started. The reconnect that follows
    // RESULT_OK therefore finds them and posts the full load.
    IntentForResult signIn = UnityHost.answer(Activity.RESULT_OK, null);
    assertEquals(GameActivity.GAMING_CONNECTION_ERROR_RESOLUTION_REQUEST_CODE, signIn.requestCode);
    assertEquals(PlayGamesService.ACTION_SIGN_IN, signIn.intent.getAction());
    assertTrue(UnityHost.posted().matches("g1:\\{\"code\":2}\ng1:\\{\"code\":0,\"body\":\\{\"localPlayer\":.*"));
  }

  @Test
  public void cancelledSignInAndClosedErrorDialogPostCancelled()
  {
    gaming.login(true);
    // answer() settles first, so the sign-in screen started by login(true) exists. Cancelling it
    // posts code 3.
    UnityHost.answer(Activity.RESULT_CANCELED, null);
    assertEquals("g1:{\"code\":2}\ng1:{\"code\":3}", UnityHost.posted());

    // A Play services error shows its dialog; closing it cancels.
    PlayGamesService.connectionError = 2;
    gaming.login(true);
    assertEquals("g1:{\"code\":2}", UnityHost.posted());
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    dialog.dismiss();
    assertEquals("g1:{\"code\":3}", UnityHost.posted());
  }

  @Test
  public void logoutPostsNotLoggedIn()
  {
    login();
    gaming.logout();
    assertEquals("g1:{\"code\":4}", UnityHost.posted());
    // logout also clears the static player, so the next login needs a new one.
    assertNull(PlayGamesService.player);

    // The next player to sign in gets a fresh load.
    PlayGamesService.player = new Player("p2", "Nelson", "Champion");
    gaming.login(false);
    assertTrue(UnityHost.posted().matches("g1:\\{\"code\":2}\ng1:\\{\"code\":0,\"body\":\\{\"localPlayer\":\\{\"playerId\":\"p2\".*"));

    // Signing out inside a Play Games screen logs out too.
    gaming.showAchievementsUi();
    // The result code the test uses for signing out inside a Play Games screen. It posts code 4 on
    // g1, the login handler, not on any update handler.
    UnityHost.answer(10001, null);
    assertEquals("g1:{\"code\":4}", UnityHost.posted());
  }

  @Test
  public void updateLocalPlayerPostsPlayer()
  {
    login();
    gaming.updateLocalPlayer();
    assertEquals("g2:{\"code\":0,\"body\":" + PLAYER + "}", UnityHost.posted());
  }

  @Test
  public void updateAchievementsPostsEachWithTypeStateAndSteps() throws Exception
  {
    login();
    gaming.updateAchievements();
    // Traced from the setup data: standard is type 0 and incremental 1, and revealed is state 1,
    // hidden 0 and unlocked 2. Standard achievements have targetValue 1, with currentValue 1 only
    // when unlocked. The null icon of ten_laps leaves iconUri out.
    assertEquals("[{\"platformId\":\"first_win\",\"achievementType\":0,\"name\":\"First win\",\"description\":\"Win.\",\"iconUri\":\"icon\",\"state\":1,\"currentValue\":0,\"targetValue\":1},"
        + "{\"platformId\":\"ten_laps\",\"achievementType\":1,\"name\":\"Ten laps\",\"description\":\"Drive.\",\"state\":0,\"currentValue\":0,\"targetValue\":10},"
        + "{\"platformId\":\"pole\",\"achievementType\":0,\"name\":\"Pole\",\"description\":\"Start first.\",\"state\":2,\"currentValue\":1,\"targetValue\":1}]",
        body("g3").toString());
  }

  @Test
  public void achievementProgressShowsInNextUpdate() throws Exception
  {
    login();
    gaming.unlockAchievement("first_win");
    // Incrementing by 3 and then setting to 5 gives 5, not 8. Setting therefore replaces the count
    // instead of adding to it.
    gaming.incrementAchievement("ten_laps", 3);
    gaming.setAchievement("ten_laps", 5);
    gaming.updateAchievements();
    JSONArray achievements = body("g3");
    assertEquals(2, achievements.getJSONObject(0).getInt("state"));
    assertEquals(1, achievements.getJSONObject(0).getInt("currentValue"));
    assertEquals(5, achievements.getJSONObject(1).getInt("currentValue"));

    // 5 plus 5 reaches the target of 10, which also turns the state to 2.
    gaming.incrementAchievement("ten_laps", 5);
    gaming.updateAchievements();
    achievements = body("g3");
    assertEquals(2, achievements.getJSONObject(1).getInt("state"));
    assertEquals(10, achievements.getJSONObject(1).getInt("currentValue"));
  }

  @Test
  public void achievementsScreenStarts()
  {
    login();
    gaming.showAchievementsUi();
    IntentForResult screen = UnityHost.answer(Activity.RESULT_OK, null);
    assertEquals(GameActivity.GAMING_CONNECTION_GENERIC_UI_REQUEST_CODE, screen.requestCode);
    assertEquals(PlayGamesService.ACTION_VIEW_ACHIEVEMENTS, screen.intent.getAction());
    // Closing the achievements screen with RESULT_OK posts nothing.
    assertEquals("", UnityHost.posted());
  }

  @Test
  public void updateLeaderboardsPostsOrderAndStandings() throws Exception
  {
    login();
    gaming.updateLeaderboards();
    JSONArray leaderboards = body("g4");
    assertEquals("best_lap", leaderboards.getJSONObject(0).getString("platformId"));
    assertEquals("Best lap", leaderboards.getJSONObject(0).getString("name"));
    // Smaller is better is order 1, larger is better order 0.
    assertEquals(1, leaderboards.getJSONObject(0).getInt("order"));
    assertEquals(0, leaderboards.getJSONObject(1).getInt("order"));
    // Daily, weekly and all time are time scopes 2, 1 and 0; public and social player scopes 0 and 1.
    JSONArray standings = leaderboards.getJSONObject(0).getJSONArray("standings");
    // Six standings per board, one for each pair of time scope and player scope, in the order of
    // the table below. With no scores posted, rank and score are -1 and scoreTag is absent.
    assertEquals(6, standings.length());
    int[][] scopes = { { 2, 0 }, { 2, 1 }, { 1, 0 }, { 1, 1 }, { 0, 0 }, { 0, 1 } };
    for (int i = 0; i < scopes.length; i++)
      assertStanding(standings.getJSONObject(i), scopes[i][0], scopes[i][1], -1, -1, null);
  }

  @Test
  public void postScoreShowsInStandingsByScoreOrder() throws Exception
  {
    login();
    // On best_lap smaller wins, so red's 61250 ranks 1. On distance larger wins, so blue's 9 ranks
    // 1. Index 4 is all-time public and index 5 all-time social, per the scope table in the
    // previous test.
    gaming.postScore("best_lap", 61250, "red");
    gaming.postScore("best_lap", 62000, "blue");
    gaming.postScore("distance", 5, "red");
    gaming.postScore("distance", 9, "blue");
    gaming.updateLeaderboards();
    JSONArray leaderboards = body("g4");
    assertStanding(leaderboards.getJSONObject(0).getJSONArray("standings").getJSONObject(4), 0, 0, 1, 61250, "red");
    assertStanding(leaderboards.getJSONObject(1).getJSONArray("standings").getJSONObject(5), 0, 1, 1, 9, "blue");
  }

  @Test
  public void leaderboardScreensStart()
  {
    login();
    gaming.showLeaderboardsUi();
    IntentForResult screen = UnityHost.answer(Activity.RESULT_OK, null);
    assertEquals(GameActivity.GAMING_CONNECTION_GENERIC_UI_REQUEST_CODE, screen.requestCode);
    assertEquals(PlayGamesService.ACTION_VIEW_LEADERBOARDS, screen.intent.getAction());
    gaming.showLeaderboardUi("distance");
    screen = UnityHost.answer(Activity.RESULT_OK, null);
    assertEquals(GameActivity.GAMING_CONNECTION_GENERIC_UI_REQUEST_CODE, screen.requestCode);
    assertEquals("distance", screen.intent.getStringExtra(PlayGamesService.EXTRA_LEADERBOARD_ID));
  }

  @Test
  public void whileNotConnectedUpdatesPostNotLoggedInAndTheRestOnlyLog()
  {
    // Without a login, the two update calls post code 4 on their own handlers. The remaining calls
    // post nothing, start no screen and change no achievement.
    gaming.updateAchievements();
    gaming.updateLeaderboards();
    assertEquals("g3:{\"code\":4}\ng4:{\"code\":4}", UnityHost.posted());
    gaming.updateLocalPlayer();
    gaming.unlockAchievement("first_win");
    gaming.postScore("distance", 5, "red");
    gaming.showAchievementsUi();
    gaming.showLeaderboardsUi();
    gaming.logout();
    // answer() returns null because no screen was started.
    assertNull(UnityHost.answer(Activity.RESULT_OK, null));
    assertEquals("", UnityHost.posted());
    assertEquals(Achievement.STATE_REVEALED, PlayGamesService.achievements.get(0).getState());
  }

  @Test
  public void connectionErrorsMapToGamingErrors()
  {
    // Pairs of a connection result and the code expected on g1; for example, 7 gives 5. Each
    // login(false) still posts code 2 first.
    int[][] cases = { { 7, 5 }, { 2, 7 }, { 13, 3 }, { 8, 1 } };
    for (int[] c : cases)
    {
      PlayGamesService.connectionError = c[0];
      gaming.login(false);
      assertEquals("connection result " + c[0], "g1:{\"code\":2}\ng1:{\"code\":" + c[1] + "}", UnityHost.posted());
    }
  }

  @Test
  public void loadStatusesMapToGamingErrors()
  {
    login();
    // Pairs of a load status and the code expected on g3. 3003 gives code 0 without a body, and
    // the unknown 1 gives 1. loadStatus stays set across the loop until the next test's setup
    // resets it.
    int[][] cases = { { 4, 5 }, { 3, 8 }, { 7, 7 }, { 3001, 6 }, { 3003, 0 }, { 1, 1 } };
    for (int[] c : cases)
    {
      PlayGamesService.loadStatus = c[0];
      gaming.updateAchievements();
      assertEquals("status " + c[0], "g3:{\"code\":" + c[1] + "}", UnityHost.posted());
    }
  }
}
