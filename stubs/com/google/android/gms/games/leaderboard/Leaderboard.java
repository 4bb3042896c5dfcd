// Stand-in for Play Games' com.google.android.gms.games.leaderboard.Leaderboard: one leaderboard
// of the game, with a variant for each time span and collection.
package com.google.android.gms.games.leaderboard;

import android.net.Uri;

import java.util.ArrayList;

/**
 * A class here; Play Games declares Leaderboard as an interface.
 */
public class Leaderboard
{
  public static final int SCORE_ORDER_SMALLER_IS_BETTER = 0;
  public static final int SCORE_ORDER_LARGER_IS_BETTER = 1;

  private final String leaderboardId;
  private final String displayName;
  private final int scoreOrder;
  private final Uri iconImageUri;
  private final ArrayList<LeaderboardVariant> variants = new ArrayList<LeaderboardVariant>();

  public Leaderboard(String leaderboardId, String displayName, int scoreOrder, Uri iconImageUri)
  {
    this.leaderboardId = leaderboardId;
    this.displayName = displayName;
    this.scoreOrder = scoreOrder;
    this.iconImageUri = iconImageUri;
    for (int timeSpan = LeaderboardVariant.TIME_SPAN_DAILY; timeSpan <= LeaderboardVariant.TIME_SPAN_ALL_TIME; timeSpan++)
    {
      variants.add(new LeaderboardVariant(timeSpan, LeaderboardVariant.COLLECTION_PUBLIC));
      variants.add(new LeaderboardVariant(timeSpan, LeaderboardVariant.COLLECTION_SOCIAL));
    }
  }

  Leaderboard copy()
  {
    Leaderboard copy = new Leaderboard(leaderboardId, displayName, scoreOrder, iconImageUri);
    for (int i = 0; i < variants.size(); i++)
    {
      LeaderboardVariant variant = variants.get(i);
      copy.variants.get(i).playerRank = variant.playerRank;
      copy.variants.get(i).rawPlayerScore = variant.rawPlayerScore;
      copy.variants.get(i).playerScoreTag = variant.playerScoreTag;
    }
    return copy;
  }

  /** Keeps the score and its tag in each variant where it beats the player's best. */
  void submit(long score, String scoreTag)
  {
    for (LeaderboardVariant variant : variants)
    {
      boolean better = (scoreOrder == SCORE_ORDER_SMALLER_IS_BETTER) ? score < variant.rawPlayerScore : score > variant.rawPlayerScore;
      if (variant.rawPlayerScore == LeaderboardVariant.PLAYER_SCORE_UNKNOWN || better)
      {
        variant.rawPlayerScore = score;
        variant.playerScoreTag = scoreTag;
        // The signed-in player is the only one that this in-memory service ranks.
        variant.playerRank = 1;
      }
    }
  }

  public String getLeaderboardId()
  {
    return leaderboardId;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public int getScoreOrder()
  {
    return scoreOrder;
  }

  public Uri getIconImageUri()
  {
    return iconImageUri;
  }

  public ArrayList<LeaderboardVariant> getVariants()
  {
    return variants;
  }
}
