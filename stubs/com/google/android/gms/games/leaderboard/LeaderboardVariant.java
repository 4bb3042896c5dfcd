// Stand-in for Play Games' com.google.android.gms.games.leaderboard.LeaderboardVariant: the
// player's standing in one time span and collection of a leaderboard, with Play Games' values.
package com.google.android.gms.games.leaderboard;

/**
 * A class here; Play Games declares LeaderboardVariant as an interface.
 */
public class LeaderboardVariant
{
  public static final int TIME_SPAN_DAILY = 0;
  public static final int TIME_SPAN_WEEKLY = 1;
  public static final int TIME_SPAN_ALL_TIME = 2;
  public static final int COLLECTION_PUBLIC = 0;
  public static final int COLLECTION_SOCIAL = 1;
  public static final long PLAYER_RANK_UNKNOWN = -1;
  public static final long PLAYER_SCORE_UNKNOWN = -1;

  private final int timeSpan;
  private final int collection;
  long playerRank = PLAYER_RANK_UNKNOWN;
  long rawPlayerScore = PLAYER_SCORE_UNKNOWN;
  String playerScoreTag;

  LeaderboardVariant(int timeSpan, int collection)
  {
    this.timeSpan = timeSpan;
    this.collection = collection;
  }

  public int getTimeSpan()
  {
    return timeSpan;
  }

  public int getCollection()
  {
    return collection;
  }

  public long getPlayerRank()
  {
    return playerRank;
  }

  public long getRawPlayerScore()
  {
    return rawPlayerScore;
  }

  public String getPlayerScoreTag()
  {
    return playerScoreTag;
  }
}
