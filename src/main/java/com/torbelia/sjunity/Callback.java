/*
 * Sends messages to the Unity object "SJ.Dispatch" through OnNativeMessage, always on the UI
 * thread, as the handle, a colon, then the payload. postCode sends a decimal integer, so handle
 * "h" with code 5 sends "h:5". postResponse wraps a code and a body in a JSON object.
 */
package com.torbelia.sjunity;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class Callback
{
  private static final String TAG = "Unity";

  public Callback(String handle)
  {
    this.handle = handle;
  }

  public void postPayload(final String payload)
  {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        UnityPlayer.UnitySendMessage("SJ.Dispatch", "OnNativeMessage", Callback.this.handle + ":" + payload);
      }
    });
  }

  public void postCode(int code)
  {
    postPayload(Integer.toString(code));
  }

  public void postResponse(int code, Object body)
  {
    JSONObject data = new JSONObject();
    try
    {
      data.put("code", code);
      data.put("body", body);
    }
    catch(JSONException e)
    {
      Log.e(TAG, "Callback failed to properly create response: " + e.getMessage());
    }
    postPayload(data.toString());
  }

  String handle;
}
