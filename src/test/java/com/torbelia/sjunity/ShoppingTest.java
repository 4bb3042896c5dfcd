/*
 * Tests Shopping against a PlayStoreBillingService that UnityHost.openStore binds for the
 * activity. The per-test setup sells two products, then gives Shopping handler s1 for loading, s2
 * for purchases, and both SKUs. Calls made before load post code 2 on s2, so most tests call
 * load() first. store.completePurchase records a purchase and returns the result intent, whose
 * INAPP_PURCHASE_DATA holds the purchase token.
 */
package com.torbelia.sjunity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBillingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ShoppingTest
{
  /**
   * Compared as strings inside the expected message, so the key order must match the order in
   * which Shopping writes products.
   */
  private static final String COINS = "{\"platformId\":\"coins_100\",\"name\":\"100 coins\",\"description\":\"A bag.\",\"localizedCost\":\"$0.99\"}";
  private static final String NO_ADS = "{\"platformId\":\"no_ads\",\"name\":\"No ads\",\"description\":\"Quiet.\",\"localizedCost\":\"$2.99\"}";

  private PlayStoreBillingService store;
  private Shopping shopping;

  @Before
  public void startUnity()
  {
    store = UnityHost.openStore(new PlayStoreBillingService(UnityHost.start()));
    store.sell("coins_100", "100 coins", "A bag.", "$0.99");
    store.sell("no_ads", "No ads", "Quiet.", "$2.99");
    shopping = GameActivity.getShopping();
    shopping.init("{\"onLoaded\":\"s1\",\"onPurchasesUpdated\":\"s2\",\"skus\":[\"coins_100\",\"no_ads\"]}");
  }

  private void load()
  {
    shopping.load();
    // Discards the two load lines, so a test sees only the messages of its own calls.
    UnityHost.posted();
  }

  private static String token(Intent purchase) throws Exception
  {
    // The token is read from the JSON in the INAPP_PURCHASE_DATA extra; it becomes the purchase's
    // platformId.
    return new JSONObject(purchase.getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken");
  }

  @Test
  public void loadPostsPendingThenProductsAndPurchases()
  {
    shopping.load();
    // Code 8 first, then 0 with products in SKU order. A second load posts nothing at all.
    assertEquals("s1:{\"code\":8}\ns1:{\"code\":0,\"body\":{\"canMakePayments\":true,\"products\":[" + COINS + "," + NO_ADS + "],\"purchases\":[]}}",
        UnityHost.posted());
    shopping.load();
    assertEquals("", UnityHost.posted());
  }

  @Test
  public void updatePurchasesListsWhatIsOwned() throws Exception
  {
    load();
    // Records no_ads as owned without a buy screen, so updatePurchases lists it with isConsumed
    // false.
    String token = token(store.completePurchase("no_ads"));
    shopping.updatePurchases();
    assertEquals("s2:{\"code\":0,\"body\":[{\"platformId\":\"" + token + "\",\"productPlatformId\":\"no_ads\",\"isConsumed\":false}]}",
        UnityHost.posted());
  }

  @Test
  public void purchaseStartsBuyScreenAndPostsThePurchase() throws Exception
  {
    load();
    shopping.initiatePurchase("coins_100");
    UnityHost.settle();
    // The paid intent is made before answering, so it can be passed as the result data of the buy
    // screen.
    Intent paid = store.completePurchase("coins_100");
    IntentForResult buyScreen = UnityHost.answer(Activity.RESULT_OK, paid);
    assertEquals(GameActivity.SHOPPING_INITIATE_PURCHASE_REQUEST_CODE, buyScreen.requestCode);
    assertEquals("coins_100", buyScreen.intent.getStringExtra("sku"));
    String token = token(paid);
    // This key order differs from updatePurchases, with productPlatformId written first.
    assertEquals("s2:{\"code\":0,\"body\":[{\"productPlatformId\":\"coins_100\",\"platformId\":\"" + token + "\",\"isConsumed\":false}]}",
        UnityHost.posted());

    // Owned now, so it can't be bought again.
    shopping.initiatePurchase("coins_100");
    // Buying an owned product posts code 6 straight away, without starting a screen.
    assertEquals("s2:{\"code\":6}", UnityHost.posted());
  }

  @Test
  public void purchaseErrors()
  {
    shopping.initiatePurchase("coins_100");
    // Before load, a purchase posts code 2. After load, an unknown SKU posts 3.
    assertEquals("s2:{\"code\":2}", UnityHost.posted());
    load();
    shopping.initiatePurchase("gold_car");
    assertEquals("s2:{\"code\":3}", UnityHost.posted());
    // The store's buy screen answers unpaid.
    shopping.initiatePurchase("coins_100");
    UnityHost.answer(Activity.RESULT_CANCELED, null);
    assertEquals("s2:{\"code\":5}", UnityHost.posted());
    shopping.initiatePurchase("coins_100");
    // RESULT_OK with RESPONSE_CODE 6 posts 1, the same as toShoppingError(6) in the table below.
    UnityHost.answer(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
    assertEquals("s2:{\"code\":1}", UnityHost.posted());
  }

  @Test
  public void consumePostsTheConsumedPurchase() throws Exception
  {
    load();
    String token = token(store.completePurchase("coins_100"));
    shopping.consumePurchase(token);
    // Consuming posts only platformId and isConsumed true. Afterwards the purchase no longer
    // appears in updatePurchases.
    assertEquals("s2:{\"code\":0,\"body\":[{\"platformId\":\"" + token + "\",\"isConsumed\":true}]}", UnityHost.posted());
    shopping.updatePurchases();
    assertEquals("s2:{\"code\":0,\"body\":[]}", UnityHost.posted());
  }

  @Test
  public void consumeErrors()
  {
    shopping.consumePurchase("t1");
    assertEquals("s2:{\"code\":2}", UnityHost.posted());
    load();
    shopping.consumePurchase("t1");
    assertEquals("s2:{\"code\":3}", UnityHost.posted());
  }

  @Test
  public void loadLeavesOutUnsoldSkus()
  {
    // A second init replaces the SKU list. gold_car isn't sold, so load leaves it out of products.
    shopping.init("{\"onLoaded\":\"s1\",\"onPurchasesUpdated\":\"s2\",\"skus\":[\"no_ads\",\"gold_car\"]}");
    shopping.load();
    assertEquals("s1:{\"code\":8}\ns1:{\"code\":0,\"body\":{\"canMakePayments\":true,\"products\":[" + NO_ADS + "],\"purchases\":[]}}",
        UnityHost.posted());
  }

  @Test
  public void loadFailsWithoutBillingSupport()
  {
    // A store whose billing support check answers 3. load then posts 8 and then 4, which matches
    // toShoppingError(3).
    UnityHost.openStore(new PlayStoreBillingService(GameActivity.get())
    {
      @Override
      public int isBillingSupported(int apiVersion, String packageName, String type)
      {
        return 3;
      }
    });
    shopping.load();
    assertEquals("s1:{\"code\":8}\ns1:{\"code\":4}", UnityHost.posted());
  }

  @Test
  public void storeResponseCodesMapToShoppingErrors()
  {
    // Pairs of a store response and the expected Shopping error. The unknown 99 falls back to 1.
    int[][] cases = { { 0, 0 }, { 1, 5 }, { 3, 4 }, { 4, 3 }, { 5, 1 }, { 6, 1 }, { 7, 6 }, { 8, 3 }, { 99, 1 } };
    for (int[] c : cases)
      assertEquals("response " + c[0], c[1], Shopping.toShoppingError(c[0]));
  }
}
