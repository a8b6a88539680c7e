// Stand-in for Google Play Billing's client implementation. No Play service here, so it answers
// unpaid: it connects, owns no purchases, lists the SKUs asked for with a plain price, and a
// billing flow ends as USER_CANCELED. Only a test may add a purchase, via addTestPurchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class BillingClientImpl extends BillingClient {
    private static final String TAG = "BillingClientImpl";
    /** The one price every SKU gets: just enough to show something. */
    static final String STAND_IN_PRICE = "$1.00";

    private static final int DISCONNECTED = 0;
    private static final int CONNECTED = 2;
    private static final int CLOSED = 3;

    /** Purchases a test added; the app never adds any. */
    private static final List<Purchase> testPurchases = new ArrayList<>();
    /** Test hooks for Play's error answers; both true unless a test sets them. */
    private static volatile boolean billingAvailable = true, subscriptionsSupported = true;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int state = DISCONNECTED;

    BillingClientImpl(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * Test hook: makes the given purchase JSON (orderId, productId, purchaseToken, purchaseState,
     * acknowledged, autoRenewing) owned, so queries return it and a billing flow for its product
     * delivers it. Null removes all test purchases.
     */
    public static void addTestPurchase(String purchaseJson) throws JSONException {
        synchronized (testPurchases) {
            if (purchaseJson == null) {
                testPurchases.clear();
            } else {
                testPurchases.add(new Purchase(purchaseJson, ""));
            }
        }
    }

    /** Test hook: false makes connections answer BILLING_UNAVAILABLE (no usable Play account). */
    public static void setBillingAvailable(boolean b) {
        billingAvailable = b;
    }

    /** Test hook: false makes isFeatureSupported("subscriptions") answer FEATURE_NOT_SUPPORTED. */
    public static void setSubscriptionsSupported(boolean b) {
        subscriptionsSupported = b;
    }

    private static List<Purchase> ownedPurchases() {
        synchronized (testPurchases) {
            return new ArrayList<>(testPurchases);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.of(code, message);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
    }

    @Override
    public void startConnection(final BillingClientStateListener listener) {
        if (state == CLOSED) {
            Log.d(TAG, "startConnection: client was closed");
            mainHandler.post(() -> listener.onBillingSetupFinished(disconnected()));
            return;
        }
        if (!billingAvailable) {
            Log.d(TAG, "startConnection: billing unavailable");
            mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing unavailable.")));
            return;
        }
        state = CONNECTED;
        Log.d(TAG, "startConnection: connected");
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    @Override
    public void endConnection() {
        Log.d(TAG, "endConnection");
        state = CLOSED;
    }

    @Override
    public boolean isReady() {
        return state == CONNECTED;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) {
            return disconnected();
        }
        // Only "subscriptions" can answer OK here, and any other feature name gives
        // FEATURE_NOT_SUPPORTED, whereas Play answers OK for every feature the device and Play
        // Store support.
        if ("subscriptions".equals(feature) && subscriptionsSupported) {
            return result(BillingResponseCode.OK, "");
        }
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported: " + feature);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult launchResult;
        final BillingResult updateResult;
        List<Purchase> bought = null;
        if (!isReady()) {
            launchResult = disconnected();
            updateResult = launchResult;
        } else if (params.skuDetails == null) {
            launchResult = result(BillingResponseCode.DEVELOPER_ERROR, "SkuDetails must be provided.");
            updateResult = launchResult;
        } else {
            launchResult = result(BillingResponseCode.OK, "");
            String sku = params.skuDetails.getSku();
            for (Purchase purchase : ownedPurchases()) {
                if (purchase.getProducts().contains(sku)) {
                    bought = new ArrayList<>();
                    bought.add(purchase);
                }
            }
            // Nobody buys anything here: the flow ends as if the user backed out, unless a test
            // added a purchase of this SKU.
            updateResult = bought != null ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.USER_CANCELED, "User canceled.");
            Log.d(TAG, "launchBillingFlow " + sku + ": " + updateResult.getResponseCode());
        }
        final List<Purchase> purchases = bought;
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(updateResult, purchases));
        return launchResult;
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!isReady()) {
            mainHandler.post(() -> listener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        final List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                // Every SKU asked for comes back, titled with its own id and priced at
                // STAND_IN_PRICE, whereas Play returns only the SKUs set up for the app, each with
                // its own title and price.
                JSONObject json = new JSONObject();
                json.put("productId", sku);
                json.put("type", params.getSkuType());
                json.put("title", sku);
                json.put("price", STAND_IN_PRICE);
                details.add(new SkuDetails(json.toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult res = isReady() ? result(BillingResponseCode.OK, "") : disconnected();
        // The product type in params is ignored, so every test purchase is returned, whereas Play
        // lists only the purchases of the requested type.
        final List<Purchase> purchases = isReady() ? ownedPurchases() : new ArrayList<>();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(res, purchases));
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        if (!isReady()) {
            mainHandler.post(() -> listener.onPurchaseHistoryResponse(disconnected(), null));
            return;
        }
        // skuType is ignored here too, so the history is every owned test purchase of any type,
        // whereas Play returns the history for the requested type only.
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        try {
            for (Purchase purchase : ownedPurchases()) {
                records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), records));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        BillingResult res = isReady() ? result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.") : disconnected();
        if (isReady()) {
            synchronized (testPurchases) {
                for (int i = 0; i < testPurchases.size(); i++) {
                    Purchase purchase = testPurchases.get(i);
                    if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                        try {
                            JSONObject json = new JSONObject(purchase.getOriginalJson());
                            json.put("acknowledged", true);
                            testPurchases.set(i, new Purchase(json.toString(), purchase.getSignature()));
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                        res = result(BillingResponseCode.OK, "");
                        break;
                    }
                }
            }
        }
        final BillingResult ackResult = res;
        Log.d(TAG, "acknowledgePurchase: " + ackResult.getResponseCode());
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(ackResult));
    }
}
