// Stand-in for Play Games' com.google.android.gms.games.achievement.Achievement: one achievement
// and the player's progress on it, with Play Games' type and state values.
package com.google.android.gms.games.achievement;

/**
 * A class here; Play Games declares Achievement as an interface.
 */
public class Achievement
{
  public static final int TYPE_STANDARD = 0;
  public static final int TYPE_INCREMENTAL = 1;
  public static final int STATE_UNLOCKED = 0;
  public static final int STATE_REVEALED = 1;
  public static final int STATE_HIDDEN = 2;

  private final String achievementId;
  private final int type;
  private final String name;
  private final String description;
  private final String unlockedImageUrl;
  private final int totalSteps;
  int state;
  int currentSteps;

  /** totalSteps is used by incremental achievements only. */
  public Achievement(String achievementId, int type, String name, String description,
      String unlockedImageUrl, int state, int totalSteps)
  {
    this.achievementId = achievementId;
    this.type = type;
    this.name = name;
    this.description = description;
    this.unlockedImageUrl = unlockedImageUrl;
    this.state = state;
    this.totalSteps = totalSteps;
  }

  Achievement copy()
  {
    Achievement copy = new Achievement(achievementId, type, name, description, unlockedImageUrl, state, totalSteps);
    copy.currentSteps = currentSteps;
    return copy;
  }

  public String getAchievementId()
  {
    return achievementId;
  }

  public int getType()
  {
    return type;
  }

  public String getName()
  {
    return name;
  }

  public String getDescription()
  {
    return description;
  }

  public String getUnlockedImageUrl()
  {
    return unlockedImageUrl;
  }

  public int getState()
  {
    return state;
  }

  /**
   * This stub returns steps for any type. Play Games throws IllegalStateException from the step
   * getters unless the achievement is incremental.
   */
  public int getCurrentSteps()
  {
    return currentSteps;
  }

  public int getTotalSteps()
  {
    return totalSteps;
  }
}
