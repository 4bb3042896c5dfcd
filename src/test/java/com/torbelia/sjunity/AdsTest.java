/*
 * Checks Ads by the messages it posts to Unity. Each test builds Ads with two handler names, then
 * calls loadInterstitial, showInterstitial or the listener callbacks directly. It then reads
 * UnityHost.posted(), which settles the queues and returns lines of the form handler:code. One
 * test changes the static Play services status, so the status is put back after every test.
 */
package com.torbelia.sjunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
  /**
   * A full load configuration with an adMobId. The third test leaves the adMobId out to make the
   * load fail.
   */
  private static final String CONFIG = "{\"gender\":1,\"tags\":[\"race\",\"cars\"],\"testDevices\":[\"dev1\"],\"adMobId\":\"ca-app-pub-1/2\"}";

  private Ads ads;

  @Before
  public void startUnity()
  {
    UnityHost.start();
    // h1 receives every load code and h2 every finish code, as the expected lines show.
    ads = new Ads("{\"onInterstitialLoad\":\"h1\",\"onInterstitialFinished\":\"h2\"}");
  }

  @After
  public void restorePlayServices()
  {
    // The status field is static, so the 9 set in the third test would otherwise outlive that
    // test.
    GooglePlayServicesUtil.status = ConnectionResult.SUCCESS;
  }

  @Test
  public void loadInterstitialPostsPendingThenLoaded()
  {
    ads.loadInterstitial(CONFIG);
    // One call posts two lines: code 5 first, then 0 once the queued load has run.
    assertEquals("h1:5\nh1:0", UnityHost.posted());
    // Only one interstitial at a time: a second load posts nothing.
    ads.loadInterstitial(CONFIG);
    assertEquals("", UnityHost.posted());
  }

  @Test
  public void showInterstitialPostsShownThenClosed()
  {
    ads.loadInterstitial(CONFIG);
    UnityHost.posted();
    ads.showInterstitial();
    assertEquals("h2:1", UnityHost.posted());
    // Nothing is loaded any more: showing only logs.
    ads.showInterstitial();
    assertEquals("", UnityHost.posted());
  }

  @Test
  public void loadFailsWithoutAdUnitOrPlayServicesAndCanBeTriedAgain()
  {
    ads.loadInterstitial("{\"gender\":2,\"tags\":[],\"testDevices\":[]}");
    assertEquals("h1:4", UnityHost.posted());

    // Any status other than SUCCESS stops the load with code 4 and leaves interstitial null. The
    // third load then shows that a failure doesn't block a later try.
    GooglePlayServicesUtil.status = 9;
    ads.loadInterstitial(CONFIG);
    assertEquals("h1:4", UnityHost.posted());
    assertNull(ads.interstitial);

    GooglePlayServicesUtil.status = ConnectionResult.SUCCESS;
    ads.loadInterstitial(CONFIG);
    assertEquals("h1:5\nh1:0", UnityHost.posted());
  }

  @Test
  public void listenerAnswersMapToUnityCodes()
  {
    // Load errors map 3 to 3, 1 to 4, and the unknown 42 to 1.
    ads.onAdFailedToLoad(3);
    ads.onAdFailedToLoad(1);
    ads.onAdFailedToLoad(42);
    assertEquals("h1:3\nh1:4\nh1:1", UnityHost.posted());
    ads.onAdLeftApplication();
    assertEquals("h2:2", UnityHost.posted());
  }
}
