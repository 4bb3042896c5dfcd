// Stand-in for Unity's com.unity3d.player.UnityPlayer, which only the Unity player brings: it
// holds the activity Unity shows and prints and keeps each message sent to a game object.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
  public static Activity currentActivity;

  /** Every message sent, oldest first. */
  public static final List<String> messages = new ArrayList<String>();

  /**
   * Only records and prints, where Unity calls method on gameObject.
   */
  public static void UnitySendMessage(String gameObject, String method, String message)
  {
    messages.add(message);
    System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
  }
}
