/*
 * Connects a Unity game to the Google Play In-app Billing v3 service and reports every outcome as
 * a shopping error code plus a JSON body through two callbacks. init must run first: it reads the
 * config and creates the single-thread executor that every other entry point submits to, so fields
 * such as service, isLoading and the loaded arrays are read and written by one worker thread. load
 * walks a chain through nextLoad: bind the service, then fetch products, then fetch purchases, and
 * finally post the combined state to onLoaded. initiatePurchase, the later onActivityResult,
 * consumePurchase and updatePurchases all report to onPurchasesUpdated.
 */
package com.torbelia.sjunity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ServiceConnection so that connectService can pass this instance to bindService; both
 * connection callbacks move their work onto the queue before touching shared fields.
 */
public class Shopping implements ServiceConnection {
  private static final String TAG = "Unity";
  private static final int API_VERSION = 3;
  private static final String API_TYPE = "inapp";

  // Billing service response codes.
  private static final int RESULT_OK = 0;
  private static final int RESULT_USER_CANCELED = 1;
  private static final int RESULT_BILLING_UNAVAILABLE = 3;
  private static final int RESULT_ITEM_UNAVAILABLE = 4;
  private static final int RESULT_DEVELOPER_ERROR = 5;
  private static final int RESULT_ERROR = 6;
  private static final int RESULT_ITEM_ALREADY_OWNED = 7;
  private static final int RESULT_ITEM_NOT_OWNED = 8;

  /**
   * Codes sent to the callbacks. These are numbered separately from the billing RESULT_* codes,
   * and toShoppingError converts one set into the other; only NONE and OK share the value 0.
   */
  private static final int SHOPPING_ERRORS_NONE = 0;
  private static final int SHOPPING_ERRORS_INTERNAL_ERROR = 1;
  private static final int SHOPPING_ERRORS_CONNECTION_ERROR = 2;
  private static final int SHOPPING_ERRORS_NOT_FOUND = 3;
  private static final int SHOPPING_ERRORS_OUT_OF_DATE = 4;
  private static final int SHOPPING_ERRORS_USER_CANCELLED = 5;
  private static final int SHOPPING_ERRORS_ALREADY_OWNED = 6;
  private static final int SHOPPING_ERRORS_RESTRICTED_USER = 7;
  private static final int SHOPPING_ERRORS_PENDING_ACTION = 8;

  /**
   * Any code not listed here falls to default and keeps the initial INTERNAL_ERROR. Two billing
   * codes can map to one result: both RESULT_ITEM_UNAVAILABLE (4) and RESULT_ITEM_NOT_OWNED (8)
   * become SHOPPING_ERRORS_NOT_FOUND (3).
   */
  public static int toShoppingError(int result) {
    int rval = SHOPPING_ERRORS_INTERNAL_ERROR;
    switch (result) {
      case RESULT_OK:
        rval = SHOPPING_ERRORS_NONE;
        break;
      case RESULT_USER_CANCELED:
        rval = SHOPPING_ERRORS_USER_CANCELLED;
        break;
      case RESULT_BILLING_UNAVAILABLE:
        rval = SHOPPING_ERRORS_OUT_OF_DATE;
        break;
      case RESULT_ITEM_UNAVAILABLE:
        rval = SHOPPING_ERRORS_NOT_FOUND;
        break;
      case RESULT_DEVELOPER_ERROR:
        // Report unknown errors and developer errors as internal errors.
        rval = SHOPPING_ERRORS_INTERNAL_ERROR;
        break;
      case RESULT_ERROR:
        // Report unknown errors and developer errors as internal errors.
        rval = SHOPPING_ERRORS_INTERNAL_ERROR;
        break;
      case RESULT_ITEM_ALREADY_OWNED:
        rval = SHOPPING_ERRORS_ALREADY_OWNED;
        break;
      case RESULT_ITEM_NOT_OWNED:
        rval = SHOPPING_ERRORS_NOT_FOUND;
        break;
      default:
        break;
    }
    return rval;
  }

  /**
   * Result of getPurchases. code is always a shopping error code, and body is null whenever code
   * is not NONE. Because NONE and RESULT_OK are both 0, loadPurchases can test the code against
   * RESULT_OK and get the same answer.
   */
  public class GetPurchasesResponse {
    private int code;
    public int getCode() {
      return code;
    }

    private JSONArray body;
    public JSONArray getBody() {
      return body;
    }

    public GetPurchasesResponse(int code, JSONArray body) {
      this.code = code;
      this.body = body;
    }
  }

  /**
   * Non-final fields are meant to be accessed only from tasks on queue. A null loadedProductsJson
   * or loadedPurchasesJson means that load step has not finished yet, and nextLoad uses that to
   * pick its next step.
   */
  final GameActivity activity;
  ExecutorService queue;
  Callback onLoadedCallback;
  Callback onPurchasesUpdatedCallback;
  Callback productsLoadedCallback;
  IInAppBillingService service;
  JSONArray skusJson;
  JSONArray loadedPurchasesJson;
  JSONArray loadedProductsJson;
  boolean isLoading;
  boolean isLoaded;

  public Shopping(GameActivity activity) {
    this.activity = activity;
  }

  /**
   * If parsing fails, the callbacks and skusJson stay unset, but the queue is still created. Every
   * public method other than this one submits to queue, so none of them can be called before init.
   */
  public void init(String configRaw) {
    try {
      JSONObject configJson = new JSONObject(configRaw);
      onLoadedCallback = new Callback(configJson.getString("onLoaded"));
      onPurchasesUpdatedCallback = new Callback(configJson.getString("onPurchasesUpdated"));
      skusJson = configJson.getJSONArray("skus");
    } catch (JSONException exc) {
      Log.e(TAG, "Shopping failed to parse callbacks: " + exc.getMessage());
    }
    queue = Executors.newSingleThreadExecutor();
    service = null;
  }

  public void load() {
    queue.submit(
      new Runnable() {
        public void run() {
          // Don't load if loading or already loaded.
          if (isLoading || isLoaded) {
            Log.w(TAG, "Shopping unable to load while it is not unloaded.");
            return;
          }
          isLoading = true;

          // Tell the caller that loading is in progress.
          onLoadedCallback.postResponse(SHOPPING_ERRORS_PENDING_ACTION, null);

          nextLoad();
        }
      }
    );
  }

  /**
   * Each step calls nextLoad again when it succeeds, so one load goes: connectService returns at
   * once, then onServiceConnected calls nextLoad again, which calls loadProducts, then
   * loadPurchases, then reaches this final branch. Products are always fetched before purchases.
   */
  private void nextLoad() {
    if (service == null) {
      connectService();
    } else if (loadedProductsJson == null) {
      loadProducts();
    } else if (loadedPurchasesJson == null) {
      loadPurchases();
    } else {
      isLoading = false;
      isLoaded = true;

      Log.i(TAG, "Shopping loaded.");

      JSONObject stateJson = new JSONObject();
      try {
        // canMakePayments is always true here, because this branch is reached only after
        // isBillingSupported returned RESULT_OK.
        stateJson.put("canMakePayments", true);
        stateJson.put("products", loadedProductsJson);
        stateJson.put("purchases", loadedPurchasesJson);
      } catch (JSONException exc) {
        Log.e(TAG, "Shopping failed to emit state: " + exc.getMessage());
      }
      onLoadedCallback.postResponse(SHOPPING_ERRORS_NONE, stateJson);
    }
  }

  /**
   * Clearing both arrays and flags makes the next load() fetch everything again. service is not
   * cleared here, so a still-bound service is reused.
   */
  private void loadFailed(int shoppingError) {
    isLoading = false;
    isLoaded = false;
    loadedProductsJson = null;
    loadedPurchasesJson = null;

    Log.e(TAG, "Shopping load failed with shopping error code " + shoppingError + ".");

    onLoadedCallback.postResponse(shoppingError, null);
  }

  /**
   * Binding is asynchronous. The load chain resumes in onServiceConnected, and it is never resumed
   * from here.
   */
  private void connectService() {
    Intent shoppingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    shoppingIntent.setPackage("com.android.vending");
    UnityPlayer.currentActivity.bindService(shoppingIntent, this, Context.BIND_AUTO_CREATE);
  }

  public void onServiceConnected(ComponentName name, final IBinder binder) {
    Log.i(TAG, "Shopping service connected.");

    queue.submit(
      new Runnable() {
        public void run() {
          // Setting service inside the queued task keeps the assignment in order with the other
          // tasks that read it.
          service = IInAppBillingService.Stub.asInterface(binder);

          // Similar to "canMakePayments".
          int supportCode;
          try {
            supportCode = service.isBillingSupported(
              API_VERSION,
              UnityPlayer.currentActivity.getPackageName(),
              API_TYPE
            );
          } catch (RemoteException exc) {
            Log.e(TAG, "Shopping service call failed due to remote exception: " + exc.getMessage());
            onLoadedCallback.postResponse(SHOPPING_ERRORS_CONNECTION_ERROR, null);
            // With service null, later purchase and consume tasks answer CONNECTION_ERROR instead
            // of calling the service.
            service = null;
            return;
          }

          if (supportCode == RESULT_OK) {
            Log.i(TAG, "Shopping support OK.");
            nextLoad();
          } else {
            Log.e(TAG, "Shopping support unavailable (" + Integer.toString(supportCode) + ").");
            onLoadedCallback.postResponse(toShoppingError(supportCode), null);
            service = null;
          }
        }
      }
    );
  }

  public void onServiceDisconnected(ComponentName name) {
    Log.i(TAG, "Shopping service disconnected.");

    queue.submit(
      new Runnable() {
        public void run() {
          // A disconnect throws away loaded products and purchases through loadFailed, so callers
          // must run load() again.
          service = null;
          loadFailed(SHOPPING_ERRORS_CONNECTION_ERROR);
        }
      }
    );
  }

  /**
   * Requests details for the SKUs listed in the config and turns each returned entry into an
   * object with platformId, name, description and localizedCost. This drives the next load step on
   * success or calls loadFailed otherwise.
   */
  public void loadProducts() {
    Log.i(TAG, "Shopping loading products.");

    if (service == null) {
      Log.e(TAG, "Shopping failed to load products because the service was diconnected.");
      loadFailed(SHOPPING_ERRORS_CONNECTION_ERROR);
      return;
    }

    // Formulate the products request.
    ArrayList<String> skusArrayList = new ArrayList<String>();
    // If reading a SKU throws, the loop stops, but the SKUs gathered so far are still requested.
    try {
      for (int i = 0; i < skusJson.length(); i++) {
        skusArrayList.add(skusJson.getString(i));
      }
    } catch (JSONException exc) {
      Log.e(TAG, "Shopping service failed to parse SKUs: " + exc.getMessage());
    }

    // Make the products request.
    Bundle skusBundle = new Bundle();
    skusBundle.putStringArrayList("ITEM_ID_LIST", skusArrayList);

    Bundle skuDetails;
    try {
      skuDetails = service.getSkuDetails(
        API_VERSION,
        UnityPlayer.currentActivity.getPackageName(), API_TYPE, skusBundle
      );
    } catch (RemoteException exc) {
      Log.e(TAG, "Shopping service call failed due to remote exception: " + exc.getMessage());
      loadFailed(SHOPPING_ERRORS_CONNECTION_ERROR);
      return;
    }

    // Handle the products response.
    int getSkuDetailsCode = skuDetails.getInt("RESPONSE_CODE");
    if (getSkuDetailsCode == RESULT_OK) {
      loadedProductsJson = new JSONArray();

      try {
        // A malformed detail entry ends the loop. Products already added are kept, and the load
        // still moves on to purchases.
        ArrayList<String> skuDetailStrs = skuDetails.getStringArrayList("DETAILS_LIST");

        for (int i = 0; i < skuDetailStrs.size(); i++) {
          String skuDetailStr = skuDetailStrs.get(i);

          JSONObject skuDetail = new JSONObject(skuDetailStr);

          JSONObject productJson = new JSONObject();
          productJson.put("platformId", skuDetail.getString("productId"));
          productJson.put("name", skuDetail.getString("title"));
          productJson.put("description", skuDetail.getString("description"));
          productJson.put("localizedCost", skuDetail.getString("price"));

          loadedProductsJson.put(productJson);
        }
      } catch (JSONException exc) {
        Log.e(TAG, "Shopping service failed to parse JSON: " + exc.getMessage());
      }

      Log.i(
        TAG,
        "Shopping got sku details for " + loadedProductsJson.length() + " items."
      );

      nextLoad();
    } else {
      Log.e(TAG, "Shopping unable to get SKU details (" + getSkuDetailsCode + ").");
      loadFailed(toShoppingError(getSkuDetailsCode));
    }
  }

  /**
   * On failure, response.getCode() is already a shopping error code, so it goes to loadFailed
   * without being converted.
   */
  private void loadPurchases() {
    Log.i(TAG, "Shopping loading purchases.");

    GetPurchasesResponse response = getPurchases();
    if (response.getCode() == RESULT_OK) {
      loadedPurchasesJson = response.getBody();
      nextLoad();
    } else {
      loadFailed(response.getCode());
    }
  }

  /**
   * Reads owned items page by page. The first call passes a null token, and each response that
   * carries INAPP_CONTINUATION_TOKEN is followed by another call with that token until a page
   * comes back without one. Any failed page discards everything gathered so far.
   */
  private GetPurchasesResponse getPurchases() {
    if (service == null) {
      Log.e(TAG, "Shopping failed to load purchases because the service was diconnected.");
      return new GetPurchasesResponse(SHOPPING_ERRORS_CONNECTION_ERROR, null);
    }

    JSONArray purchasesJson = new JSONArray();

    String continuationToken = null;
    while (true) {
      Bundle purchases;
      try {
        purchases = service.getPurchases(
          API_VERSION, UnityPlayer.currentActivity.getPackageName(),
          API_TYPE, continuationToken
        );
      } catch (RemoteException exc) {
        Log.e(TAG, "Shopping service call failed due to remote exception: " + exc.getMessage());
        return new GetPurchasesResponse(SHOPPING_ERRORS_CONNECTION_ERROR, null);
      }

      int getPurchasesCode = purchases.getInt("RESPONSE_CODE");
      if (getPurchasesCode != RESULT_OK) {
        Log.e(TAG, "Shopping unable to get purchases (" + getPurchasesCode + ").");
        return new GetPurchasesResponse(toShoppingError(getPurchasesCode), null);
      }

      ArrayList<String> skus = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
      ArrayList<String> dataStrs = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

      // SKUs and purchase data are paired by index, stopping at the shorter list. For example, 3
      // SKUs with 2 data strings give 2 items.
      for (int i = 0; i < skus.size() && i < dataStrs.size(); i++) {
        JSONObject item = new JSONObject();
        try {
          JSONObject dataJson = new JSONObject(dataStrs.get(i));
          item.put("platformId", dataJson.getString("purchaseToken"));
          item.put("productPlatformId", skus.get(i));
          // Items listed by getPurchases are still owned, so they are reported as not consumed;
          // consumePurchase is what reports isConsumed true.
          item.put("isConsumed", false);
          purchasesJson.put(item);
        } catch (JSONException exc) {
          // A purchase whose data fails to parse is skipped, and the remaining items on the page
          // are still added.
          Log.e(TAG, "Shopping service failed to emit purchase: " + exc.getMessage());
        }
      }

      if (purchases.containsKey("INAPP_CONTINUATION_TOKEN")) {
        continuationToken = purchases.getString("INAPP_CONTINUATION_TOKEN");
      } else {
        break;
      }
    }

    Log.i(
      TAG,
      "Shopping got purchase details for " + purchasesJson.length() + " items."
    );

    return new GetPurchasesResponse(SHOPPING_ERRORS_NONE, purchasesJson);
  }

  /**
   * Refreshes purchases without touching loadedPurchasesJson or the load flags. The body is null
   * when the code is an error.
   */
  public void updatePurchases() {
    queue.submit(
      new Runnable() {
        public void run() {
          GetPurchasesResponse response = getPurchases();
          onPurchasesUpdatedCallback.postResponse(response.getCode(), response.getBody());
        }
      }
    );
  }

  /**
   * Only starts the purchase flow. The outcome arrives later in onActivityResult, which matches on
   * SHOPPING_INITIATE_PURCHASE_REQUEST_CODE. platformId is passed as the SKU.
   */
  public void initiatePurchase(final String platformId) {
    queue.submit(
      new Runnable() {
        public void run() {
          if (service == null) {
            onPurchasesUpdatedCallback.postResponse(
              SHOPPING_ERRORS_CONNECTION_ERROR, null
              );
            return;
          }

          Bundle buyIntentBundle;
          try {
            buyIntentBundle = service.getBuyIntent(
              API_VERSION, UnityPlayer.currentActivity.getPackageName(),
              platformId // sku
              , API_TYPE // item_type
              , "SJUnity" // developer_payload
            );
          } catch (RemoteException exc) {
            Log.e(TAG, "Shopping service call failed due to remote exception: " + exc.getMessage());
            onPurchasesUpdatedCallback.postResponse(SHOPPING_ERRORS_CONNECTION_ERROR, null);
            return;
          }

          int getBuyIntentCode = buyIntentBundle.getInt("RESPONSE_CODE");
          if (getBuyIntentCode != RESULT_OK) {
            Log.e(
              TAG,
              "Shopping unable to initiate purchase " + platformId + " (" + getBuyIntentCode + ")."
            );
            onPurchasesUpdatedCallback.postResponse(toShoppingError(getBuyIntentCode), null);
            return;
          }

          // Declared final so the UI-thread Runnable below can capture it. The queue task finishes
          // before the purchase screen is launched.
          final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
          activity.runOnUiThread(
            new Runnable() {
              public void run() {
                try {
                  activity.startIntentSenderForResult(
                    pendingIntent.getIntentSender(),
                    GameActivity.SHOPPING_INITIATE_PURCHASE_REQUEST_CODE,
                    null,
                    0,
                    0,
                    0
                  );
                } catch (IntentSender.SendIntentException exc) {
                  Log.e(
                    TAG,
                    "Shopping service call failed due to send intent exception: " + exc.getMessage()
                  );
                  onPurchasesUpdatedCallback.postResponse(SHOPPING_ERRORS_CONNECTION_ERROR, null);
                }
              }
            }
          );
        }
      }
    );
  }

  /**
   * Ignores every request code except the one used by initiatePurchase. This method is not
   * submitted to queue, so it runs on whichever thread calls it.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != GameActivity.SHOPPING_INITIATE_PURCHASE_REQUEST_CODE) {
      return;
    }

    if (resultCode == Activity.RESULT_CANCELED) {
      Log.e(
        TAG,
        "Shopping service activity cancelled (" + resultCode + ")."
      );
      onPurchasesUpdatedCallback.postResponse(SHOPPING_ERRORS_USER_CANCELLED, null);
    } else if (resultCode != Activity.RESULT_OK) {
      Log.e(
        TAG,
        "Shopping service activity failed (" + resultCode + ")."
      );
      onPurchasesUpdatedCallback.postResponse(SHOPPING_ERRORS_CONNECTION_ERROR, null);
    } else {
      // If the RESPONSE_CODE extra is missing, it defaults to RESULT_OK, so an OK activity result
      // with no code is treated as a successful purchase.
      int getBuyIntentSuccessCode = data.getIntExtra("RESPONSE_CODE", RESULT_OK);
      if (getBuyIntentSuccessCode != RESULT_OK) {
        Log.e(
          TAG,
          "Shopping unable to complete purchase (" + getBuyIntentSuccessCode + ")."
        );
        onPurchasesUpdatedCallback.postResponse(toShoppingError(getBuyIntentSuccessCode), null);
      } else {
        // Reports a one-element array holding the bought product's id and purchase token, in the
        // same shape that getPurchases produces.
        JSONArray purchasesJson = new JSONArray();
        try {
          JSONObject purchaseData = new JSONObject(
            data.getStringExtra("INAPP_PURCHASE_DATA")
          );
          JSONObject purchaseJson = new JSONObject();
          purchaseJson.put("productPlatformId", purchaseData.getString("productId"));
          purchaseJson.put("platformId", purchaseData.getString("purchaseToken"));
          purchaseJson.put("isConsumed", false);
          purchasesJson.put(purchaseJson);
        } catch (JSONException exc) {
          Log.e(
            TAG,
            "Shopping failed to parse malformed purchase data: " + exc.getMessage()
          );
          // Purchase data that fails to parse is reported as CONNECTION_ERROR rather than
          // INTERNAL_ERROR.
          onPurchasesUpdatedCallback.postResponse(SHOPPING_ERRORS_CONNECTION_ERROR, null);
          return;
        }

        Log.i(TAG, "Shopping completed purchase.");
        onPurchasesUpdatedCallback.postResponse(SHOPPING_ERRORS_NONE, purchasesJson);
      }
    }
  }

  /**
   * platformId here is a purchase token, the value getPurchases and onActivityResult put under
   * platformId, not a product SKU.
   */
  public void consumePurchase(final String platformId) {
    queue.submit(
      new Runnable() {
        public void run() {
          if (service == null) {
            onPurchasesUpdatedCallback.postResponse(SHOPPING_ERRORS_CONNECTION_ERROR, null);
            return;
          }

          int consumePurchaseResponse;
          try {
            consumePurchaseResponse = service.consumePurchase(
              API_VERSION, UnityPlayer.currentActivity.getPackageName(),
              platformId
            );
          } catch (RemoteException exc) {
            Log.e(TAG, "Shopping service call failed due to remote exception: " + exc.getMessage());
            onPurchasesUpdatedCallback.postResponse(SHOPPING_ERRORS_CONNECTION_ERROR, null);
            return;
          }

          if (consumePurchaseResponse != RESULT_OK) {
            Log.e(
              TAG,
              "Shopping unable to use consumable " + platformId + " (" + consumePurchaseResponse + ")."
            );
            onPurchasesUpdatedCallback.postResponse(toShoppingError(consumePurchaseResponse), null);
            return;
          }

          // The echo carries only the token with isConsumed true and no productPlatformId, so the
          // receiver must match it against the purchase it already holds.
          JSONArray purchasesJson = new JSONArray();
          try {
            JSONObject purchaseJson = new JSONObject();
            purchaseJson.put("platformId", platformId);
            purchaseJson.put("isConsumed", true);
            purchasesJson.put(purchaseJson);
          } catch (JSONException exc) {
            Log.e(TAG, "Shopping failed to emit purchase: " + exc.getMessage());
          }

          Log.i(
            TAG,
            "Shopping completed consumption of purchase " + platformId + "."
          );
          onPurchasesUpdatedCallback.postResponse(SHOPPING_ERRORS_NONE, purchasesJson);
        }
      }
    );
  }
}
