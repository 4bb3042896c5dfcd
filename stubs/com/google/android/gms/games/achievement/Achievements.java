// Stand-in for Play Games' com.google.android.gms.games.achievement.Achievements: loads and
// changes the achievements of PlayGamesService, and gives the intent of the achievements screen.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.PlayGamesService;

import java.util.ArrayList;
import java.util.List;

public class Achievements
{
  public static class LoadAchievementsResult
  {
    private final Status status;
    private final AchievementBuffer achievements;

    LoadAchievementsResult(Status status, AchievementBuffer achievements)
    {
      this.status = status;
      this.achievements = achievements;
    }

    public Status getStatus()
    {
      return status;
    }

    public AchievementBuffer getAchievements()
    {
      return achievements;
    }

    /**
     * This does nothing here, while in Play Games it releases the result's achievement buffer.
     */
    public void release()
    {
    }
  }

  public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
  {
    // forceReload is ignored: every load copies the service's current achievements, so a later
    // unlock or increment never changes a buffer that was already loaded.
    List<Achievement> copies = new ArrayList<Achievement>();
    for (Achievement achievement : PlayGamesService.achievements)
      copies.add(achievement.copy());
    return new PendingResult<LoadAchievementsResult>(
        new LoadAchievementsResult(new Status(PlayGamesService.loadStatus), new AchievementBuffer(copies)));
  }

  public void unlock(GoogleApiClient client, String id)
  {
    Achievement achievement = find(id);
    if (achievement != null)
    {
      achievement.state = Achievement.STATE_UNLOCKED;
      if (achievement.getType() == Achievement.TYPE_INCREMENTAL)
        achievement.currentSteps = achievement.getTotalSteps();
    }
  }

  public void increment(GoogleApiClient client, String id, int numSteps)
  {
    Achievement achievement = find(id);
    if (achievement != null)
      setSteps(client, id, achievement.currentSteps + numSteps);
  }

  /** Sets the steps to at least numSteps; the achievement unlocks at its total. */
  public void setSteps(GoogleApiClient client, String id, int numSteps)
  {
    Achievement achievement = find(id);
    if (achievement == null || achievement.getType() != Achievement.TYPE_INCREMENTAL)
      return;
    achievement.currentSteps = Math.max(achievement.currentSteps, Math.min(numSteps, achievement.getTotalSteps()));
    if (achievement.currentSteps == achievement.getTotalSteps())
      achievement.state = Achievement.STATE_UNLOCKED;
  }

  public Intent getAchievementsIntent(GoogleApiClient client)
  {
    return new Intent(PlayGamesService.ACTION_VIEW_ACHIEVEMENTS).setPackage(PlayGamesService.PACKAGE);
  }

  private static Achievement find(String id)
  {
    for (Achievement achievement : PlayGamesService.achievements)
      if (achievement.getAchievementId().equals(id))
        return achievement;
    return null;
  }
}
