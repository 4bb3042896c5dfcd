// Stand-in for Play Games' com.google.android.gms.games.Players: the signed-in player of
// PlayGamesService.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players
{
  public Player getCurrentPlayer(GoogleApiClient client)
  {
    return PlayGamesService.player;
  }
}
