// Stand-in for AdMob's com.google.android.gms.ads.AdListener: the ad's events, which do nothing
// until a listener overrides them.
package com.google.android.gms.ads;

public abstract class AdListener
{
  public void onAdLoaded()
  {
  }

  public void onAdFailedToLoad(int errorCode)
  {
  }

  public void onAdOpened()
  {
  }

  public void onAdClosed()
  {
  }

  public void onAdLeftApplication()
  {
  }
}
