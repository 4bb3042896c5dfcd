// Stand-in for Unity's com.unity3d.player.UnityPlayerNativeActivity: as Unity's player does, it
// makes itself UnityPlayer.currentActivity when it is created.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity
{
  /**
   * Unlike Unity's, this starts no player or view.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    UnityPlayer.currentActivity = this;
  }
}
