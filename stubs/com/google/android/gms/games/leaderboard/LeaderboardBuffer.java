// Stand-in for Play Games' com.google.android.gms.games.leaderboard.LeaderboardBuffer: the
// leaderboards that one load returned.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class LeaderboardBuffer extends AbstractDataBuffer<Leaderboard>
{
  LeaderboardBuffer(List<Leaderboard> leaderboards)
  {
    super(leaderboards);
  }
}
