// Stand-in for the Play Games service, a sign-in and game service that is not served here: one
// small in-memory service behind the games stand-ins. It holds the signed-in player (nobody until
// someone signs in) and the game's achievements and leaderboards, which the example and the tests
// set up as the Play Console would.
package com.google.android.gms.games;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;

import java.util.ArrayList;
import java.util.List;

public final class PlayGamesService
{
  public static final String PACKAGE = "com.google.android.gms";
  public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";
  public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
  public static final String ACTION_VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";
  public static final String ACTION_VIEW_LEADERBOARD_SCORES = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
  public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

  /** The signed-in player, or null. */
  public static Player player;
  public static final List<Achievement> achievements = new ArrayList<Achievement>();
  public static final List<Leaderboard> leaderboards = new ArrayList<Leaderboard>();

  /** What connecting fails with besides sign-in, and the status of loads; only a test sets them. */
  public static int connectionError = ConnectionResult.SUCCESS;
  public static int loadStatus = 0;
}
