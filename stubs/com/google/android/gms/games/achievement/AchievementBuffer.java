// Stand-in for Play Games' com.google.android.gms.games.achievement.AchievementBuffer: the
// achievements that one load returned.
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class AchievementBuffer extends AbstractDataBuffer<Achievement>
{
  AchievementBuffer(List<Achievement> achievements)
  {
    super(achievements);
  }
}
