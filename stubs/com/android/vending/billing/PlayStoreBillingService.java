// Stand-in for the Play Store app's billing service, a store that is not served here: a catalogue
// (SKU to title, description and price) and what the user owns (purchase token to SKU), answering
// with the billing API's response codes. It answers unpaid: its buy screen's answer is
// RESULT_CANCELED, and only a test's own completePurchase call makes the user own a SKU.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBillingService extends IInAppBillingService.Stub
{
  public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
  public static final String PACKAGE = "com.android.vending";
  public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

  static final int BILLING_RESPONSE_RESULT_OK = 0;
  static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
  static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
  static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
  static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

  private final Context context;
  private final Map<String, String[]> catalogue = new LinkedHashMap<String, String[]>();
  private final Map<String, String> owned = new LinkedHashMap<String, String>();

  public PlayStoreBillingService(Context context)
  {
    this.context = context;
  }

  /** Puts a SKU on sale, as the Play Console does. */
  public void sell(String sku, String title, String description, String price)
  {
    catalogue.put(sku, new String[] { title, description, price });
  }

  /**
   * What the buy screen answers when the user pays for sku: the user owns it from then on. Only a
   * test calls this.
   */
  public Intent completePurchase(String sku)
  {
    String token = UUID.randomUUID().toString();
    owned.put(token, sku);
    // No INAPP_DATA_SIGNATURE extra is added here, unlike the Play Store, which signs the purchase
    // data it returns.
    return new Intent()
        .putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK)
        .putExtra("INAPP_PURCHASE_DATA", purchaseData(token, sku));
  }

  @Override
  public int isBillingSupported(int apiVersion, String packageName, String type)
  {
    // Only the inapp type is accepted here, while the Play Store also answers OK for subs where
    // subscriptions are supported.
    return (apiVersion == 3 && "inapp".equals(type)) ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
  }

  @Override
  public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
  {
    ArrayList<String> details = new ArrayList<String>();
    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
    {
      String[] product = catalogue.get(sku);
      if (product != null)
        details.add(json("productId", sku, "title", product[0], "description", product[1], "price", product[2]));
    }
    Bundle response = new Bundle();
    response.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
    response.putStringArrayList("DETAILS_LIST", details);
    return response;
  }

  @Override
  public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
  {
    Bundle response = new Bundle();
    if (!catalogue.containsKey(sku))
    {
      response.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
    }
    else if (owned.containsValue(sku))
    {
      response.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
    }
    else
    {
      Intent buyScreen = new Intent(ACTION_BUY).setPackage(PACKAGE).putExtra("sku", sku);
      response.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
      response.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
    }
    return response;
  }

  @Override
  public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
  {
    ArrayList<String> skus = new ArrayList<String>();
    ArrayList<String> data = new ArrayList<String>();
    for (Map.Entry<String, String> purchase : owned.entrySet())
    {
      skus.add(purchase.getValue());
      data.add(purchaseData(purchase.getKey(), purchase.getValue()));
    }
    Bundle response = new Bundle();
    response.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
    response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
    // Every owned purchase is listed whatever the type, with no INAPP_DATA_SIGNATURE_LIST and no
    // continuation token; the Play Store also returns that signature list.
    response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
    return response;
  }

  @Override
  public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
  {
    return (owned.remove(purchaseToken) == null) ? BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED : BILLING_RESPONSE_RESULT_OK;
  }

  private static String purchaseData(String token, String sku)
  {
    return json("productId", sku, "purchaseToken", token);
  }

  private static String json(String... keysAndValues)
  {
    JSONObject object = new JSONObject();
    try
    {
      for (int i = 0; i < keysAndValues.length; i += 2)
        object.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    catch (JSONException e)
    {
      throw new IllegalStateException(e);
    }
    return object.toString();
  }
}
