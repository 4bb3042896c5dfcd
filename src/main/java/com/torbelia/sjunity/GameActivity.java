/*
 * Unity activity that owns one Shopping and one Gaming helper, creating both before super.onCreate
 * runs and handing every activity result to both. Static getters reach them through Unity's
 * current activity.
 */
package com.torbelia.sjunity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

public class GameActivity extends UnityPlayerNativeActivity
{

  /**
   * Request codes for activity results, kept distinct from one another in the 2200xx range.
   */
  public static final int SHOPPING_INITIATE_PURCHASE_REQUEST_CODE = 220000;
  public static final int GAMING_CONNECTION_ERROR_RESOLUTION_REQUEST_CODE = 220010;
  public static final int GAMING_CONNECTION_ERROR_DIALOG_REQUEST_CODE = 220011;
  public static final int GAMING_CONNECTION_GENERIC_UI_REQUEST_CODE = 220012;

  private static final String TAG = "Unity";

  private Shopping shopping;
  private Gaming gaming;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    Log.i(TAG, "Using com.torbelia.sjunity.GameActivity as activity.");
    shopping = new Shopping(this);
    gaming = new Gaming(this);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Both helpers receive every result, whatever its request code.
    shopping.onActivityResult(requestCode, resultCode, data);
    gaming.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The cast throws ClassCastException if Unity's current activity is not a GameActivity.
   */
  public static GameActivity get()
  {
    return (GameActivity)UnityPlayer.currentActivity;
  }

  public static Shopping getShopping()
  {
    return get().shopping;
  }

  public static Gaming getGaming()
  {
    return get().gaming;
  }

}
