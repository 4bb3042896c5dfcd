// Stand-in for Play Games' com.google.android.gms.games.leaderboard.Leaderboards: loads the
// leaderboards of PlayGamesService, submits scores to them, and gives the intents of their screens.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.PlayGamesService;

import java.util.ArrayList;
import java.util.List;

public class Leaderboards
{
  public static class LeaderboardMetadataResult
  {
    private final Status status;
    private final LeaderboardBuffer leaderboards;

    LeaderboardMetadataResult(Status status, LeaderboardBuffer leaderboards)
    {
      this.status = status;
      this.leaderboards = leaderboards;
    }

    public Status getStatus()
    {
      return status;
    }

    public LeaderboardBuffer getLeaderboards()
    {
      return leaderboards;
    }

    /**
     * Empty here; in Play Games, release frees the leaderboard buffer.
     */
    public void release()
    {
    }
  }

  /**
   * Completes at once, ignoring client and forceReload, unlike Play Games' asynchronous load.
   */
  public PendingResult<LeaderboardMetadataResult> loadLeaderboardMetadata(GoogleApiClient client, boolean forceReload)
  {
    List<Leaderboard> copies = new ArrayList<Leaderboard>();
    for (Leaderboard leaderboard : PlayGamesService.leaderboards)
      copies.add(leaderboard.copy());
    return new PendingResult<LeaderboardMetadataResult>(
        new LeaderboardMetadataResult(new Status(PlayGamesService.loadStatus), new LeaderboardBuffer(copies)));
  }

  /**
   * Updates local leaderboards directly; Play Games submits through the client.
   */
  public void submitScore(GoogleApiClient client, String leaderboardId, long score, String scoreTag)
  {
    for (Leaderboard leaderboard : PlayGamesService.leaderboards)
      if (leaderboard.getLeaderboardId().equals(leaderboardId))
        leaderboard.submit(score, scoreTag);
  }

  public Intent getAllLeaderboardsIntent(GoogleApiClient client)
  {
    return new Intent(PlayGamesService.ACTION_VIEW_LEADERBOARDS).setPackage(PlayGamesService.PACKAGE);
  }

  public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
  {
    return new Intent(PlayGamesService.ACTION_VIEW_LEADERBOARD_SCORES).setPackage(PlayGamesService.PACKAGE)
        .putExtra(PlayGamesService.EXTRA_LEADERBOARD_ID, leaderboardId);
  }
}
