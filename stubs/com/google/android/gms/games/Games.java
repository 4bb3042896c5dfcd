// Stand-in for Play Games' com.google.android.gms.games.Games: the Games API, its scope, its
// players, achievements and leaderboards, and signing out of PlayGamesService.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games
{
  public static final Api API = new Api();
  public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
  public static final Players Players = new Players();
  public static final Achievements Achievements = new Achievements();
  public static final Leaderboards Leaderboards = new Leaderboards();

  public static void signOut(GoogleApiClient client)
  {
    // The client is ignored and nothing is returned, unlike Play Games, whose signOut returns a
    // PendingResult of a Status.
    PlayGamesService.player = null;
  }
}
