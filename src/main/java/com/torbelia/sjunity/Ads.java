/*
 * Bridges AdMob interstitial ads to Unity, reporting each step as integer codes through two
 * Callback handles parsed from JSON in the constructor. loadInterstitial checks Google Play
 * Services, builds a request from a JSON config, posts PENDING_ACTION and starts loading; the
 * listener overrides then post NONE or a mapped error on the load handle. After NONE,
 * showInterstitial displays the ad, and closing it or leaving the app posts a result on the
 * finished handle. The interstitial field is the shared state, and every read and write of it
 * happens in runnables on the UI thread.
 */
package com.torbelia.sjunity;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ads extends AdListener
{
  public static final String TAG = "Unity";

  /**
   * Gender values read from the config's "gender" key and mapped to AdRequest genders.
   */
  public static final int ADS_GENDER_UNKNOWN = 0;
  public static final int ADS_GENDER_MALE = 1;
  public static final int ADS_GENDER_FEMALE = 2;

  /**
   * Codes posted on the load callback; PENDING_ACTION means a request is under way and a final
   * code follows.
   */
  public static final int ADS_ERRORS_NONE = 0;
  public static final int ADS_ERRORS_INTERNAL_ERROR = 1;
  public static final int ADS_ERRORS_LOAD_ERROR = 2;
  public static final int ADS_ERRORS_NETWORK_ERROR = 3;
  public static final int ADS_ERRORS_CONFIGURATION_ERROR = 4;
  public static final int ADS_ERRORS_PENDING_ACTION = 5;

  /**
   * Codes posted on the finished callback once a shown interstitial goes away.
   */
  public static final int ADS_OPEN_INTERSTITIAL_RESULTS_ERROR = 0;
  public static final int ADS_OPEN_INTERSTITIAL_RESULTS_CLOSED = 1;
  public static final int ADS_OPEN_INTERSTITIAL_RESULTS_LEFT_APPLICATION = 2;

  public Ads(String callbacksRaw)
  {
    try
    {
      JSONObject callbacks = new JSONObject(callbacksRaw);
      interstitialLoadCallback = new Callback(callbacks.getString("onInterstitialLoad"));
      interstitialFinishedCallback = new Callback(callbacks.getString("onInterstitialFinished"));
    }
    catch(JSONException e)
    {
      Log.e(TAG, "Ads failed to parse callbacks: " + e.getMessage());
    }
  }

  public void loadInterstitial(final String configRaw)
  {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // A load in flight or a loaded, unshown ad makes this call return without posting any
        // code.
        if (interstitial != null)
          return;

        Log.i(TAG, "Ads checking for Google Play Services.");
        int googleStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
        if (googleStatus != ConnectionResult.SUCCESS)
        {
          Log.e(TAG, "Google Play Services SDK is unavailable (" + Integer.toString(googleStatus) + ").");
          interstitialLoadCallback.postCode(ADS_ERRORS_CONFIGURATION_ERROR);
          return;
        }

        Log.i(TAG, "Ads building interstitial request.");
        interstitial = new InterstitialAd(UnityPlayer.currentActivity);
        AdRequest.Builder request = new AdRequest.Builder();
        // Reads "gender", "tags", "testDevices" and "adMobId" in that order. A missing or mistyped
        // key stops parsing at that point, before the ad unit id is set, so the load ends there as
        // a configuration error.
        try
        {
          JSONObject config = new JSONObject(configRaw);
          request.setGender(adsGenderToNativeGender(config.getInt("gender")));
          JSONArray tags = config.getJSONArray("tags");
          for (int i = 0; i < tags.length(); ++i)
          {
            request.addKeyword(tags.getString(i));
          }
          JSONArray testDevices = config.getJSONArray("testDevices");
          for (int i = 0; i < testDevices.length(); ++i)
          {
            request.addTestDevice(testDevices.getString(i));
          }
          interstitial.setAdUnitId(config.getString("adMobId"));
        }
        catch(JSONException e)
        {
          Log.e(TAG, "Ads failed to parse config: " + e.getMessage());
          // Clearing the half-built ad lets a later call start over instead of returning early.
          interstitial = null;
          interstitialLoadCallback.postCode(ADS_ERRORS_CONFIGURATION_ERROR);
          return;
        }

        // Set before loadAd so the outcome of this load reaches the overrides below.
        interstitial.setAdListener(Ads.this);

        // Posted before loadAd so Unity sees 5 before the 0 or error code from onAdLoaded or
        // onAdFailedToLoad.
        interstitialLoadCallback.postCode(ADS_ERRORS_PENDING_ACTION);
        Log.i(TAG, "Ads loading interstitial.");
        interstitial.loadAd(request.build());
      }
    });
  }

  @Override
  public void onAdLoaded()
  {
    Log.i(TAG, "Ads interstitial loaded.");
    UnityPlayer.currentActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        interstitialLoadCallback.postCode(ADS_ERRORS_NONE);
      }
    });
  }

  @Override
  public void onAdFailedToLoad(final int errorCode)
  {
    Log.e(TAG, "Ads interstitial failed to load (" + Integer.toString(errorCode) + ".");
    UnityPlayer.currentActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Translates the SDK code, for example ERROR_CODE_NO_FILL becomes 3, and clearing the
        // field allows a retry.
        interstitialLoadCallback.postCode(loadErrorToAdsError(errorCode));
        interstitial = null;
      }
    });
  }

  public void showInterstitial()
  {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Showing before onAdLoaded has fired, or after the ad was already shown, only logs; no
        // callback is posted.
        if (interstitial == null || !interstitial.isLoaded())
        {
          Log.e(TAG, "Ads cannot show interstital because it is not ready.");
          return;
        }

        Log.i(TAG, "Ads showing interstitial.");
        interstitial.show();
        // The field is cleared as soon as the ad is shown, so a new load may start while this one
        // is still on screen.
        interstitial = null;
      }
    });
  }

  @Override
  public void onAdOpened()
  {
    Log.i(TAG, "Ads interstitial opened.");
  }

  @Override
  public void onAdClosed()
  {
    Log.i(TAG, "Ads interstitial closed.");
    UnityPlayer.currentActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Posts 1 on the finished handle; the field is cleared again in case a load began
        // meanwhile.
        interstitialFinishedCallback.postCode(ADS_OPEN_INTERSTITIAL_RESULTS_CLOSED);
        interstitial = null;
      }
    });
  }

  @Override
  public void onAdLeftApplication()
  {
    Log.i(TAG, "Ads interstitial left application.");
    UnityPlayer.currentActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        interstitialFinishedCallback.postCode(ADS_OPEN_INTERSTITIAL_RESULTS_LEFT_APPLICATION);
        interstitial = null;
      }
    });
  }

  /**
   * Created from the "onInterstitialLoad" and "onInterstitialFinished" handles; the first carries
   * ADS_ERRORS codes, the second carries OPEN_INTERSTITIAL_RESULTS codes.
   */
  Callback interstitialLoadCallback;
  Callback interstitialFinishedCallback;

  /**
   * Non-null from the start of a load until it fails, or the ad is shown, closed, or leaves the
   * app.
   */
  InterstitialAd interstitial;

  /**
   * Any value other than 1 or 2 falls through to GENDER_UNKNOWN, so 7 is treated like 0.
   */
  private static int adsGenderToNativeGender(int adsGender)
  {
    switch(adsGender)
    {
      case ADS_GENDER_MALE:
        return AdRequest.GENDER_MALE;
      case ADS_GENDER_FEMALE:
        return AdRequest.GENDER_FEMALE;
      case ADS_GENDER_UNKNOWN:
      default:
        return AdRequest.GENDER_UNKNOWN;
    }
  }

  /**
   * No fill and network failure both become 3, an invalid request becomes 4, and internal or
   * unrecognised codes become 1.
   */
  private static int loadErrorToAdsError(int errorCode)
  {
    switch (errorCode)
    {
      case AdRequest.ERROR_CODE_NO_FILL:
      case AdRequest.ERROR_CODE_NETWORK_ERROR:
        return ADS_ERRORS_NETWORK_ERROR;
      case AdRequest.ERROR_CODE_INVALID_REQUEST:
        return ADS_ERRORS_CONFIGURATION_ERROR;
      case AdRequest.ERROR_CODE_INTERNAL_ERROR:
      default:
        return ADS_ERRORS_INTERNAL_ERROR;
    }
  }
}
