// Stand-in for AdMob's com.google.android.gms.ads.InterstitialAd, an ad service that is not
// served here: a request with an ad unit id loads an ad (loading without one throws, as AdMob
// does); showing it opens it, and the user closes it.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
  private String adUnitId;
  private AdListener listener = new AdListener() {};
  private boolean loaded;

  public InterstitialAd(Context context)
  {
  }

  public void setAdUnitId(String adUnitId)
  {
    this.adUnitId = adUnitId;
  }

  public void setAdListener(AdListener listener)
  {
    this.listener = listener;
  }

  public void loadAd(AdRequest request)
  {
    if (adUnitId == null)
      throw new IllegalStateException("The ad unit ID must be set before loadAd is called.");
    if (adUnitId.isEmpty())
    {
      listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
      return;
    }
    loaded = true;
    // The load ends inside loadAd, with onAdLoaded called before it returns; AdMob loads in the
    // background and calls the listener later.
    listener.onAdLoaded();
  }

  public boolean isLoaded()
  {
    return loaded;
  }

  public void show()
  {
    if (!loaded)
      return;
    loaded = false;
    listener.onAdOpened();
    listener.onAdClosed();
  }
}
