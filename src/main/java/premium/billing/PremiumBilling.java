/*
 * Connects to Play Billing, caches subscription SKU details and localized prices in CacheDatabase,
 * records subscription purchases, and registers premium purchases through RouterUtils.
 * connectBillingClient drives the chain. Once setup succeeds it queries details for every SKU in
 * PremiumSkus.ALL_PREMIUM_SKUS. It then starts a current-purchases query and, without waiting for
 * it, caches each SKU's JSON and prices before handing the client to the callback. getSkuDetails,
 * startSubscriptionFlow and the price getters read only that cache, so they have nothing to return
 * until one connection has completed. Response code 0 and purchase state 1 are the library's OK
 * and PURCHASED values.
 */
package premium.billing;

import android.content.Context;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.telleria.circlehome.R;
import com.telleria.circlehome.billing.PriceType;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.net.RouterUtils;
import com.telleria.circlehome.ui.BaseActivity;
import com.telleria.circlehome.utils.Validation;

import java.util.Date;
import java.util.List;

import org.json.JSONException;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import callback.BillingCallback;
import app.support.CrashReporter;
import app.support.Logger;

public class PremiumBilling {
    private static final String TAG = "w0.g";
    /**
     * Marks every SKU that ever appeared in the subscription purchase history by storing "true"
     * under the SKU plus ".record". Only the first product of each record is used.
     */
    private static void queryPurchaseHistory(final Context context, final BillingClient billingClient) {
        billingClient.queryPurchaseHistoryAsync("subs",
                (billingResult, purchaseHistoryRecordList) -> {
                    int responseCode = billingResult.getResponseCode();
                    Logger.logDebug(TAG, "queryPurchaseHistoryAsync: " + responseCode);
                    if (responseCode == 0) {
                        if (purchaseHistoryRecordList != null) {
                            for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecordList) {
                                if (purchaseHistoryRecord != null) {
                                    if (!purchaseHistoryRecord.getProducts().isEmpty()) {
                                        String sku = purchaseHistoryRecord.getProducts().get(0);
                                        String skuKey = sku + ".record";
                                        CacheDatabase.storeValue(context, skuKey, "true");
                                    }
                                }
                            }
                        }
                    } else {
                        Logger.logDebug(TAG, "queryPurchaseHistoryAsync: error queryingpurchase history");
                    }
                    // Runs on both success and error, so this client cannot be used once the
                    // history response arrives; it is the last step of the initBillingClient
                    // chain.
                    billingClient.endConnection();
                }
        );
    }

    /**
     * Second step of connectBillingClient. On OK it starts the purchases query and then processes
     * the details list, which ends by calling the callback. On any other code the callback fails
     * with the setup result's debug message.
     */
    private static void querySkuDetails(final Context context, final BillingClient billingClient, final SkuDetailsParams skuParams, final BillingCallback<BillingClient> callback, final BillingResult previousResult) {
        billingClient.querySkuDetailsAsync(skuParams, (billingResult, skuDetailList) -> {
            int responseCode = billingResult.getResponseCode();
            Logger.logDebug(TAG, "querySkuDetailsAsync onSkuDetailsResponse: responseCode: " + responseCode);
            if (responseCode == 0) {
                // Not awaited: the purchases response may arrive before or after handleSkuDetails
                // reports success.
                queryPurchaseHistoryRecords(context, billingClient);
                handleSkuDetails(context, skuDetailList, billingClient, callback);
            } else {
                callback.onFailure(new Exception(previousResult.getDebugMessage()));
            }
        });
    }

    /**
     * Passes the subscriptions returned by queryPurchasesAsync, with the result, to
     * storePurchaseHistory; the result code is not checked here.
     */
    private static void queryPurchaseHistoryRecords(final Context context, final BillingClient billingClient) {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), (billingResult, purchaseList) -> {
            storePurchaseHistory(context, billingResult, purchaseList);
        });
    }

    /**
     * Makes two server calls in sequence. The passcode is stored only after token registration
     * succeeds, because storePasscode takes that registration response as its input. A failed
     * registration is only logged; a failed passcode store removes any cached licensePasscode so
     * no earlier value lingers.
     */
    private static void registerPremiumPlayToken(final Context context) {
        RouterUtils.registerPremiumPlayToken(context,
                new RetryableCommand() {
                    @Override
                    public void onFailure(String response_) {
                        Logger.logWarn(TAG, "registerPremiumPlayToken failed " + response_);
                    }

                    @Override
                    public void onSuccess(String response_) {
                        Logger.logDebug(TAG, "registerPremiumPlayToken success");

                        // store passcode
                        RouterUtils.storePasscode(context,
                                new RetryableCommand() {
                                    @Override
                                    public void onFailure(String response_) {
                                        Logger.logWarn(TAG, "storePasscode onFailure " + response_);
                                        CacheDatabase.deleteValue(context, "licensePasscode");
                                    }

                                    @Override
                                    public void onSuccess(String response_) {
                                        Logger.logDebug(TAG, "storePasscode onSuccess "+response_);
                                    }
                                }, response_);

                    }
                });
    }

    /**
     * Short-duration toast built from a string resource id rather than text.
     */
    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a new client on every call; purchaseUpdateListener receives purchase updates for that
     * client's lifetime. callback.onSuccess is reached only after setup and the SKU details query
     * both return OK and a non-empty list has been cached; every earlier failure goes to
     * onFailure. The state listener stays registered, so a later service disconnect calls
     * onFailure even after onSuccess.
     */
    public static void connectBillingClient(final Context context, final BillingCallback<BillingClient> callback, PurchasesUpdatedListener purchaseUpdateListener) {
        // Requests all four PremiumSkus entries as subscriptions; each returned entry is later
        // cached under its own SKU.
        final SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(PremiumSkus.ALL_PREMIUM_SKUS)
                .setType("subs")
                .build();

        final BillingClient billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(purchaseUpdateListener)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Logger.logDebug(TAG, "onBillingSetupFinished : responseCode: " + responseCode);
                if (responseCode == 0) {
                    querySkuDetails(context, billingClient, params, callback, billingResult);
                } else {
                    callback.onFailure(new Exception(billingResult.getDebugMessage()));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.logDebug(TAG, "onBillingServiceDisconnected");
                callback.onFailure(new Exception("Billing Service disconnected"));
            }
        });
    }

    /**
     * Fire-and-forget refresh: connects, caches prices and current purchases, then on success
     * reads purchase history, which closes the connection. Failures are only logged, and purchase
     * updates are only logged through onPurchasesUpdated.
     */
    public static void initBillingClient(final Context context) {
        Logger.logDebug(TAG, "initBillingClient");
        connectBillingClient(context, new BillingCallback<BillingClient>() {
            @Override
            public void onFailure(Throwable t) {
                Logger.logDebug(TAG, "initBillingClient failure:" + t.getMessage());
            }

            @Override
            public void onSuccess(final BillingClient billingClient) {
                queryPurchaseHistory(context, billingClient);
            }
        }, (billingResult, purchaseList) -> {
            onPurchasesUpdated(billingResult, purchaseList);
        });
    }

    /**
     * Launches the purchase screen with SkuDetails rebuilt from the cached JSON, so the SKU must
     * have been cached by an earlier connectBillingClient. If the device reports subscriptions as
     * unsupported, a toast is shown instead. The purchase outcome reaches the
     * PurchasesUpdatedListener given when billingClient was built.
     */
    public static void startSubscriptionFlow(final Context context, final String sku, final BillingClient billingClient, final BaseActivity baseActivity) {
        final BillingResult responseRes = billingClient.isFeatureSupported("subscriptions");
        final boolean hasSubscriptionSupport = responseRes.getResponseCode() == 0;

        Logger.logDebug(TAG, "startSubscriptionFlow: responseCode: " + responseRes.getResponseCode());

        if (hasSubscriptionSupport) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(getSkuDetails(context, sku))
                    .build();
            billingClient.launchBillingFlow(baseActivity, flowParams);
        } else {
            showToast(context, R.string.toast_subscriptions_not_supported);
        }
    }

    /**
     * Rebuilds SkuDetails from the JSON that storeSkuDetails stored under the bare SKU. Returns
     * null when nothing usable is cached or the JSON fails to parse; a parse error is only logged.
     */
    private static SkuDetails getSkuDetails(Context context, String sku) {
        String skuJson = CacheDatabase.getValue(context, sku);
        if (!Validation.isNotBlank(skuJson)) {
            return null;
        }

        SkuDetails skuDetails = null;
        try {
            skuDetails = new SkuDetails(skuJson);
        } catch (JSONException e) {
            Logger.logDebug(TAG, "getSkuDetails: JSONException: " + e.getMessage());
            e.getMessage();
        }
        return skuDetails;
    }

    /**
     * Null or empty lists do nothing. The listener is called once for each purchase actually sent
     * for acknowledgement, not once per list.
     */
    public static void acknowledgePurchases(final Context context, final List<Purchase> purchaseList, final BillingClient billingClient, AcknowledgePurchaseResponseListener purchaseConsumeListener) {
        if (purchaseList != null && !purchaseList.isEmpty()) {
            for (Purchase purchase : purchaseList) {
                acknowledgePurchase(context, purchase, billingClient, purchaseConsumeListener);
            }
        }
    }

    /**
     * Only purchased (state 1) purchases that are not yet acknowledged are sent; pending and
     * already acknowledged purchases are left alone.
     */
    private static void acknowledgePurchase(final Context context, Purchase purchase, final BillingClient billingClient, AcknowledgePurchaseResponseListener purchaseConsumeListener) {
        if (purchase.getPurchaseState() == 1) {
            if (!purchase.isAcknowledged()) {
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build(), purchaseConsumeListener);
            }
        }
    }

    /**
     * True for the regular and special-offer annual SKUs; it decides which purchase-date key
     * storePremiumInfo writes and, via the same list, which price format is cached.
     */
    public static boolean isAnnualSku(String sku) {
        return PremiumSkus.ANNUAL_PREMIUM_SKUS.contains(sku);
    }

    /**
     * Matches the three premium SKUs. The fourth entry in ALL_PREMIUM_SKUS still has its details
     * and prices cached, but its purchases never count as premium here. The empty string used for
     * purchases without products is rejected.
     */
    private static boolean isPremiumSku(String sku) {
        return "com.meetcircle.circlehome.premium.monthly.netgear_0x0".equals(sku) ||
                "com.meetcircle.circlehome.premium.annual.netgear_0x0".equals(sku) ||
                "com.meetcircle.circlehome.premium.annual.specialoffer.netgear_0x0".equals(sku);
    }

    /**
     * Stores the library's raw JSON under the SKU itself as the key; getSkuDetails reverses this.
     */
    private static void storeSkuDetails(Context context, SkuDetails skuDetails) {
        String sku = skuDetails.getSku();
        String skuJson = skuDetails.getOriginalJson();
        Logger.logDebug(TAG, "storeSkuDetails: sku json: " + skuJson);
        CacheDatabase.storeValue(context, sku, skuJson);
    }

    /**
     * Caches up to three display strings per SKU, each keyed by the SKU followed by the
     * PriceType's string form. Example: a monthly SKU priced "$4.99" gets the short price "$4.99"
     * and the long price "$4.99 " followed by the amonth string. An annual SKU's long price
     * instead comes from the annual format resource, with the short price substituted.
     */
    private static void storeLocalizedPrices(Context context, SkuDetails skuDetails) {
        String amonth = context.getResources().getString(R.string.amonth);
        String sku = skuDetails.getSku();
        String shortPrice = skuDetails.getPrice();

        String longPrice;
        if (PremiumSkus.ANNUAL_PREMIUM_SKUS.contains(sku)) {
            longPrice = String.format(context.getString(R.string.circle_features_price_annual_fmt), shortPrice);
        } else {
            longPrice = shortPrice + " " + amonth;
        }

        String introPrice = skuDetails.getIntroductoryPrice();

        String shortPriceKey = sku + PriceType.PRICE_SHORT;
        String longPriceKey = sku + PriceType.PRICE_LONG;
        String introPriceKey = sku + PriceType.PRICE_INTRO;

        Logger.logInfo(TAG, String.format("storeLocalizedPrices: sku: %s {shortPrice: %s, longPrice: %s, introPrice: %s}",
                sku, shortPrice, longPrice, introPrice));

        CacheDatabase.storeValue(context, shortPriceKey, shortPrice);
        CacheDatabase.storeValue(context, longPriceKey, longPrice);

        // Without the delete, an intro price cached by an earlier refresh would stay under the key
        // after the SKU stops offering one.
        if (Validation.isNotBlank(introPrice)) {
            CacheDatabase.storeValue(context, introPriceKey, introPrice);
        } else {
            CacheDatabase.deleteValue(context, introPriceKey);
        }
    }

    /**
     * Null or empty lists fail the callback, so connectBillingClient never succeeds without
     * prices. Otherwise every non-null entry is cached before onSuccess, so callers can read
     * prices as soon as they receive the client.
     */
    private static void handleSkuDetails(final Context context, List<SkuDetails> skuDetailsList, BillingClient billingClient, BillingCallback<BillingClient> callback) {
        if (skuDetailsList == null) {
            Logger.logDebug(TAG, "handleSkuDetails skuDetailList null");
            callback.onFailure(new Exception("skuDetailList is null"));
            return;
        }

        if (skuDetailsList.isEmpty()) {
            Logger.logDebug(TAG, "handleSkuDetails skuDetailList empty");
            callback.onFailure(new Exception("skuDetailList is empty"));
            return;
        }

        for (SkuDetails skuDetails : skuDetailsList) {
            if (skuDetails != null) {
                storeSkuDetails(context, skuDetails);
                storeLocalizedPrices(context, skuDetails);
            }
        }

        callback.onSuccess(billingClient);
    }

    /**
     * Used by queryPurchases. For each purchased premium subscription it records the order id and
     * token, sets uxType to premium, stamps the current date as the annual or monthly purchase
     * date, and registers the token. Unlike checkPurchaseForPremium, auto-renewal is not required.
     * When several purchases match, they overwrite the same keys, so the last one wins, and each
     * one starts its own registration.
     */
    private static void storePremiumInfo(final Context context, BillingResult billingResult, List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // A purchase with no products keeps the empty SKU, which isPremiumSku rejects.
            String sku = "";
            if (!purchase.getProducts().isEmpty()) {
                sku = purchase.getProducts().get(0);
            }

            if (!isPremiumSku(sku)) {
                continue;
            }

            if (purchase.getPurchaseState() != 1) {
                Logger.logWarn(TAG, "storePremiumInfo not purchased");
                continue;
            }

            String orderId = purchase.getOrderId();
            CacheDatabase.storeValue(context, "premiumOrderId", orderId);

            String orderToken = purchase.getPurchaseToken();
            CacheDatabase.storeValue(context, "premiumOrderToken", orderToken);

            Logger.logDebug(TAG, String.format("storePremiumInfo: orderId: %s", orderId));

            // update uxType
            Logger.logDebug(TAG, "storePremiumInfo: updating ux type");
            CacheDatabase.storeValue(context, "uxType", "premium");

            // update premium purchase date
            String currDate = CrashReporter.formatDate(new Date());
            if (isAnnualSku(sku)) {
                Logger.logDebug(TAG, "storePremiumInfo annual date: " + currDate);
                CacheDatabase.storeValue(context, "ngPremiumAnnualPurchaseDate", currDate);

            } else {
                Logger.logDebug(TAG, "storePremiumInfo monthly date: " + currDate);
                CacheDatabase.storeValue(context, "ngPremiumPurchaseDate", currDate);
            }

            registerPremiumPlayToken(context);
        }
    }

    /**
     * Checks each current purchase for premium and builds a space-separated list of all order ids,
     * premium or not. Example: orders A and B give "A B " with a trailing space. An empty list
     * gives an empty string, which is written only if Validation.isNotBlank accepts it.
     */
    private static void storePurchaseHistory(final Context context, BillingResult billingResult,
                                             List<Purchase> purchases) {
        StringBuilder purchaseHistory = new StringBuilder();
        for (Purchase purchase : purchases) {
            // if a premium purchase, store its info
            checkPurchaseForPremium(context, purchase);

            purchaseHistory.append(purchase.getOrderId()).append(" ");
        }
        final String purchaseHistoryStr = purchaseHistory.toString();
        Logger.logDebug(TAG, "purchaseHistoryStr: " + purchaseHistoryStr);
        if (Validation.isNotBlank(purchaseHistoryStr)) {
            CacheDatabase.storeValue(context, "purchaseHistory", purchaseHistoryStr);
        }
    }

    /**
     * Stricter than storePremiumInfo: the purchase must also be auto-renewing, and this method
     * neither changes uxType nor records a purchase date. The order id and token are cached before
     * the router check. The token is registered only when RouterUtils.isOnPremiumRouter reports
     * false.
     */
    private static void checkPurchaseForPremium(final Context context, final Purchase purchase) {
        Logger.logDebug(TAG, "checkPurchaseForPremium");

        String sku = "";
        if (!purchase.getProducts().isEmpty()) {
            sku = purchase.getProducts().get(0);
        }

        if (!isPremiumSku(sku)) {
            return;
        }

        final int purchaseState = purchase.getPurchaseState();
        if (purchaseState != 1) {
            Logger.logWarn(TAG, "checkPurchaseForPremium not purchased");
            return;
        }

        final boolean isRenewing = purchase.isAutoRenewing();
        if (!isRenewing) {
            Logger.logWarn(TAG, "checkPurchaseForPremium not renewing");
            return;
        }

        Logger.logDebug(TAG, "checkPurchaseForPremium sku=" + sku);

        final String orderId = purchase.getOrderId();
        CacheDatabase.storeValue(context, "premiumOrderId", orderId);

        final String orderToken = purchase.getPurchaseToken();
        CacheDatabase.storeValue(context, "premiumOrderToken", orderToken);

        Logger.logDebug(TAG, "checkPurchaseForPremium orderId=" + orderId);
        Logger.logDebug(TAG, "onQueryInventoryFinished orderToken stored");
        Logger.logDebug(TAG, "checkPurchaseForPremium purchaseState=" + purchaseState);

        if (RouterUtils.isOnPremiumRouter(context)) {
            Logger.logDebug(TAG, "checkPurchaseForPremium ux already premium");
        } else {
            registerPremiumPlayToken(context);
        }
    }

    /**
     * Only logs the response code; the purchases passed to initBillingClient's listener are
     * neither stored nor acknowledged here.
     */
    private static void onPurchasesUpdated(BillingResult purchasesResult, List<Purchase> purchases) {
        int responseCode = purchasesResult.getResponseCode();
        Logger.logDebug(TAG, "onPurchaseUpdated: " + responseCode);
    }

    /**
     * Public route to storePremiumInfo. Unlike the connect chain, it also sets uxType and the
     * purchase dates.
     */
    public static void queryPurchases(final Context context, final BillingClient billingClient) {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), (billingResult, purchases) -> {
            storePremiumInfo(context, billingResult, purchases);
        });
    }

    /**
     * Fills the premium_fmt resource with the monthly price and one annual price, choosing the
     * special-offer annual SKU when CrashReporter.isSpecialOfferEligible returns true. Each price
     * is the cached intro price when one exists, otherwise the short price. A SKU that was never
     * cached yields whatever CacheDatabase returns for a missing key.
     */
    public static String getFormattedPremiumPrice(Context context) {
        String shortMonthlyPrice = getLocalizedDefaultOrIntroPrice(context, "com.meetcircle.circlehome.premium.monthly.netgear_0x0");

        String sku = CrashReporter.isSpecialOfferEligible(context) ? "com.meetcircle.circlehome.premium.annual.specialoffer.netgear_0x0"
                : "com.meetcircle.circlehome.premium.annual.netgear_0x0";
        String shortAnnualPrice = getLocalizedDefaultOrIntroPrice(context, sku);

        String premiumPrice = String.format(context.getResources().getString(R.string.premium_fmt),
                shortMonthlyPrice, shortAnnualPrice);
        Logger.logDebug(TAG, "getFormattedPremiumPrice premium price=" + premiumPrice);
        return premiumPrice;
    }

    /**
     * The price type is chosen by checking the cached SKU JSON for a non-blank introductory price,
     * while the value itself comes from the separately cached price entry.
     */
    public static String getLocalizedDefaultOrIntroPrice(Context context, String sku) {
        PriceType priceType = PriceType.PRICE_SHORT;
        boolean hasIntroPrice = PremiumBilling.hasIntroPrice(context, sku);

        if (hasIntroPrice) {
            priceType = PriceType.PRICE_INTRO;
        }

        Logger.logDebug(TAG, "getLocalizedDefaultOrIntroPrice: priceType: " + priceType.toString());
        return PremiumBilling.getLocalizedPrice(context, sku, priceType);
    }

    /**
     * The key is the SKU concatenated with priceType's toString, which matches the keys written by
     * storeLocalizedPrices.
     */
    public static String getLocalizedPrice(Context context, String sku, PriceType priceType) {
        return CacheDatabase.getValue(context, sku + priceType);
    }

    public static boolean hasIntroPrice(Context context, String sku) {
        SkuDetails skuDetails = getSkuDetails(context, sku);
        return skuDetails != null && Validation.isNotBlank(skuDetails.getIntroductoryPrice());
    }
}
