/*
 * Stand-in for Play Billing's BillingClient (not served by any registry here). It keeps one Play
 * account for the whole process and answers unpaid: no products for sale, nothing owned, no
 * history, until a test's own call adds a product (addProduct) or completes the launched purchase
 * (completePurchase); a launched purchase the test does not complete ends USER_CANCELED. Consume
 * and acknowledge act on owned purchases only. Results reach listeners on the main thread through
 * a Handler, as Play delivers them. The connection follows startConnection and the test-only
 * disconnectService. The static members under "Test-only" are called by tests alone.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

public class BillingClient {
    public @interface BillingResponseCode {
        /**
         * Play Billing defines more codes, such as FEATURE_NOT_SUPPORTED (-2), which this stub
         * never returns.
         */
        int SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1, DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    }
    /**
     * Play Billing also has CLOSED (3), the state its endConnection leaves a client in for good;
     * this stub has no endConnection.
     */
    public @interface ConnectionState { int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2; }
    public @interface FeatureType { String SUBSCRIPTIONS = "subscriptions", SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate", PRODUCT_DETAILS = "fff"; }
    public @interface SkuType { String INAPP = "inapp"; }
    public @interface ProductType { String INAPP = "inapp", SUBS = "subs"; }

    // The account, as JSON text: products by id, owned purchases by token, the latest purchase of each product.
    private static final Map<String, String> products = new LinkedHashMap<>();
    private static final Map<String, String> owned = new LinkedHashMap<>();
    private static final Map<String, String> history = new LinkedHashMap<>();
    private static final Set<BillingClient> clients = Collections.newSetFromMap(new WeakHashMap<BillingClient, Boolean>());
    // The purchase flow on screen, if any, and the client that launched it.
    private static BillingFlowParams flow;
    private static BillingClient flowClient;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int state = ConnectionState.DISCONNECTED;
    private BillingClientStateListener stateListener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        Builder(Context context) { this.context = context; }
        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        /**
         * This has no effect here; Play Billing's build() throws IllegalArgumentException unless
         * this was called.
         */
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(context, listener); }
    }

    /**
     * Setup here always succeeds with OK on the main thread's next turn, while Play Billing can
     * report a failure code instead, such as BILLING_UNAVAILABLE.
     */
    public void startConnection(final BillingClientStateListener listener) {
        state = ConnectionState.CONNECTING;
        stateListener = listener;
        clients.add(this);
        handler.post(() -> {
            if (state == ConnectionState.CONNECTING) {
                state = ConnectionState.CONNECTED;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public int getConnectionState() { return state; }

    public boolean isReady() { return state == ConnectionState.CONNECTED; }

    /** Every feature the app asks about is supported by the Play Store this stands in for. */
    public BillingResult isFeatureSupported(String feature) { return status(); }

    /**
     * The activity is ignored and no screen opens, while Play Billing shows its purchase screen
     * over that activity.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) return status();
        String productId = params.productId();
        if (ProductType.INAPP.equals(type(productId)) && !find(owned.values(), productId, ProductType.INAPP).isEmpty()) {
            return result(BillingResponseCode.ITEM_ALREADY_OWNED, productId + " is owned");
        }
        flow = params;
        flowClient = this;
        // The user leaves the purchase screen without paying unless the test completes the purchase first.
        handler.post(() -> {
            if (flow == params) {
                flow = null;
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "purchase canceled"), null);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (String json : find(owned.values(), null, skuType)) purchases.add(new Purchase(json));
        return new Purchase.PurchasesResult(status(), isReady() ? purchases : null);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String id : params.skus) {
            if (params.type.equals(type(id))) details.add(new SkuDetails(products.get(id)));
        }
        final BillingResult status = status();
        handler.post(() -> listener.onSkuDetailsResponse(status, status.getResponseCode() == BillingResponseCode.OK ? details : null));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            if (product.type.equals(type(product.id))) details.add(new ProductDetails(products.get(product.id)));
        }
        final BillingResult status = status();
        handler.post(() -> listener.onProductDetailsResponse(status, status.getResponseCode() == BillingResponseCode.OK ? details : null));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult result = ownedStatus(params.purchaseToken);
        if (result.getResponseCode() == BillingResponseCode.OK) owned.remove(params.purchaseToken);
        handler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result = ownedStatus(params.purchaseToken);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            owned.put(params.purchaseToken, json(owned.get(params.purchaseToken), "acknowledged", true).toString());
        }
        handler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (String json : find(history.values(), null, skuType)) records.add(new PurchaseHistoryRecord(json));
        final BillingResult status = status();
        handler.post(() -> listener.onPurchaseHistoryResponse(status, status.getResponseCode() == BillingResponseCode.OK ? records : null));
    }

    /** No price change waits for confirmation, so the flow ends as the user leaving it. */
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, final PriceChangeConfirmationListener listener) {
        final BillingResult result = isReady() ? result(BillingResponseCode.USER_CANCELED, "no price change") : status();
        handler.post(() -> listener.onPriceChangeConfirmationResult(result));
    }

    /** Nothing owned needs the user's attention, so no message is shown. */
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, final InAppMessageResponseListener listener) {
        if (isReady()) {
            handler.post(() -> listener.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED)));
        }
        return status();
    }

    // ---- Test-only ----

    /** Puts a product on sale; a subscription is sold through the offers named by offerTokens. */
    public static void addProduct(String type, String productId, long priceAmountMicros, String currencyCode, String... offerTokens) {
        products.put(productId, json("{}", "productId", productId, "type", type, "price_amount_micros", priceAmountMicros,
                "price_currency_code", currencyCode, "offerTokens", new JSONArray(Arrays.asList(offerTokens))).toString());
    }

    /** The user pays in the purchase flow on screen: the purchase is owned and reaches the app's listener. */
    public static void completePurchase() {
        if (flow == null) throw new IllegalStateException("no purchase flow is on screen");
        final BillingFlowParams params = flow;
        final BillingClient client = flowClient;
        flow = null;
        String token = UUID.randomUUID().toString();
        String purchase = json("{}", "packageName", client.context.getPackageName(), "productIds", new JSONArray().put(params.productId()),
                "purchaseTime", System.currentTimeMillis(), "purchaseState", Purchase.PurchaseState.PURCHASED, "purchaseToken", token,
                "obfuscatedAccountId", params.accountId, "obfuscatedProfileId", params.profileId, "acknowledged", false).toString();
        if (params.subscriptionUpdateParams != null) owned.remove(params.subscriptionUpdateParams.oldPurchaseToken);
        owned.put(token, purchase);
        history.put(params.productId(), purchase);
        final List<Purchase> purchases = Collections.singletonList(new Purchase(purchase));
        client.handler.post(() -> client.listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases));
    }

    /** Play's billing service drops every connected client. */
    public static void disconnectService() {
        for (final BillingClient client : new ArrayList<>(clients)) {
            if (client.state == ConnectionState.CONNECTED) {
                client.state = ConnectionState.DISCONNECTED;
                client.handler.post(client.stateListener::onBillingServiceDisconnected);
            }
        }
    }

    /** Empties the account: no products, purchases, history or open flow. */
    public static void reset() {
        products.clear();
        owned.clear();
        history.clear();
        flow = null;
        flowClient = null;
    }

    // ---- Helpers ----

    private BillingResult status() {
        return isReady() ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
    }

    private BillingResult ownedStatus(String purchaseToken) {
        if (!isReady()) return status();
        return owned.containsKey(purchaseToken) ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "not owned");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static String type(String productId) {
        return products.containsKey(productId) ? json(products.get(productId)).optString("type") : null;
    }

    /** The purchases among jsons of products of the given type, and of the given product when one is named. */
    private static List<String> find(Iterable<String> jsons, String productId, String type) {
        List<String> found = new ArrayList<>();
        for (String json : jsons) {
            String id = json(json).optJSONArray("productIds").optString(0);
            if ((productId == null || productId.equals(id)) && type.equals(type(id))) found.add(json);
        }
        return found;
    }

    /** Parses text and puts the key/value pairs; the stand-in only parses JSON it wrote itself. */
    static JSONObject json(String text, Object... keysAndValues) {
        try {
            JSONObject json = new JSONObject(text);
            for (int i = 0; i < keysAndValues.length; i += 2) json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            return json;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
