// Stand-in for Play Games' com.google.android.gms.games.Player: one signed-in player.
package com.google.android.gms.games;

/**
 * A class here; in Play Games, Player is an interface.
 */
public class Player
{
  private final String playerId;
  private final String displayName;
  private final String title;

  public Player(String playerId, String displayName, String title)
  {
    this.playerId = playerId;
    this.displayName = displayName;
    this.title = title;
  }

  public String getPlayerId()
  {
    return playerId;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public String getTitle()
  {
    return title;
  }
}
