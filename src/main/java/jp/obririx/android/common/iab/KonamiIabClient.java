/*
 * Wraps the Play Billing library's BillingClient for one Activity and turns its callbacks into
 * calls on the caller's own listener interfaces. initializeIAB must run first, because it builds
 * billingClient with a purchase listener and starts the connection, and the query, buy, consume,
 * acknowledge and message methods use billingClient without a null check. Purchase outcomes arrive
 * asynchronously through that listener, optionally after an automatic acknowledge, while the buy
 * and upgrade methods return only the result of launching the flow. The connection may be started
 * again from canMakePayment, restartConnection, or on disconnect when
 * isRestartConnectionOnDisconnected is set. Query, consume, history and acknowledge results are
 * forwarded to the caller's listener without changes.
 */
package jp.obririx.android.common.iab;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obririx.Logger;

/**
 * In-app Billing
 */
public class KonamiIabClient {
    /**
     * Log tag supplied by the caller and used for every Logger call in this class.
     */
    private final String TAG;

    /**
     * Static, so the flag is shared by every instance; setting it through one client changes
     * auto-acknowledge for all. It starts false, so purchases reach the buy listener
     * unacknowledged until it is enabled.
     */
    private static Boolean isAcknowledgeOnPurchase = false;

    // The helper object
    private BillingClient billingClient;
    // true while the billing service is connected.
    private boolean mBillingServiceConnected;
    // true to restart the connection when the billing service disconnects.
    private boolean isRestartConnectionOnDisconnected;

    /**
     * Passed to the client builder and used to launch billing, price-change and in-app message
     * flows.
     */
    private final Activity activity;

    /**
     * Does not create the BillingClient; initializeIAB has to be called before any method that
     * touches billingClient.
     */
    KonamiIabClient(Activity inActivity, String tag) {
        activity = inActivity;
        TAG = tag;
    }


    /**
     * Returns the SKU identifier stored in the passed Purchase.
     *
     * @param purchase Purchased info.
     * @return The SKU identifier stored in the passed Purchase.
     */
    String getSku(Purchase purchase) {
        // Only the first SKU is returned, so a purchase holding several SKUs reports just one, and
        // List.get(0) throws IndexOutOfBoundsException on an empty list.
        return purchase.getSkus().get(0);
    }

    String getSku(PurchaseHistoryRecord purchaseHistoryRecord) {
        return purchaseHistoryRecord.getSkus().get(0);
    }

    /**
     * Same first-element rule as getSku, but read from the product list.
     */
    String getProduct(Purchase purchase) {
        return purchase.getProducts().get(0);
    }

    String getProduct(PurchaseHistoryRecord purchaseHistoryRecord) {
        return purchaseHistoryRecord.getProducts().get(0);
    }

    /**
     * Returns true if the purchase record contains the SKU identifier and purchase state is purchased.
     *
     * @param purchase Purchased info.
     * @param findSKU  SKU identifier to look for.
     */
    Boolean findSku(Purchase purchase, String findSKU) {
        for (String sku : purchase.getSkus()) {
            // The purchase state does not depend on the SKU, so a purchase that is not PURCHASED
            // (for example pending) returns false whatever SKUs it holds.
            boolean isTargetStatus = (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
            // A substring match: findSKU "coin" matches both "coin_100" and "gold_coin".
            if (sku.contains(findSKU) && isTargetStatus) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param listener Listener that will take the successful finish of in-app billing preparations.
     */
    void initializeIAB(final KonamiIabInitializationFinishedListener listener, final OnBuyFinishedListener onBuyFinishedListener) {
        Logger.d(TAG, "initializeIAB");
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                // When the library passes no list, the buy listener is still called once, with a
                // null purchase, so the caller learns the result code.
                if (purchases == null) {
                    onBuyFinishedListener.onBuyFinished(result, null);
                } else {
                    // The buy listener fires once per purchase. Acknowledged purchases report only
                    // after their asynchronous acknowledge returns, so callbacks may arrive in a
                    // different order than the list.
                    for (final Purchase p : purchases) {
                        // Auto-acknowledge needs all four conditions: the flag is set, the update
                        // result is OK, the purchase is not yet acknowledged, and its state is
                        // PURCHASED. Pending or already acknowledged purchases go straight to the
                        // listener.
                        if (isAcknowledgeOnPurchase && result.getResponseCode() == BillingClient.BillingResponseCode.OK && !p.isAcknowledged() && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            acknowledgePurchase(p.getPurchaseToken(), new OnAcknowledgeFinishedListener() {
                                public void onAcknowledgeFinished(BillingResult result) {
                                    // Here the buy listener receives the acknowledge result, not
                                    // the purchase-update result, so a failed acknowledge is
                                    // reported as that purchase's outcome.
                                    onBuyFinishedListener.onBuyFinished(result, p);
                                }
                            });
                        } else {
                            onBuyFinishedListener.onBuyFinished(result, p);
                        }
                    }
                }
            }
        };

        // ***Create the billing client with the purchase listener
        billingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

        // ***Start setup. This is asynchronous and the specified listener will be called once setup completes.
        Logger.d(TAG, "Starting setup.");
        // The initialization listener is handed on so it fires when setup finishes. Reconnects
        // started elsewhere pass null and report nothing.
        startConnection(listener);
    }

    private void startConnection(final KonamiIabInitializationFinishedListener listener) {
        billingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult billingResult) {
                Logger.d(TAG, "Billing Setup Finished.");
                // Set on every setup callback, whatever its response code. The value given to the
                // listener comes from canMakePayment, which asks the client whether it is ready.
                mBillingServiceConnected = true;
                if (listener != null) {
                    // canMakePayment may start another connection if the client is still
                    // DISCONNECTED at this point.
                    listener.onInitializationFinished(canMakePayment());
                }
            }

            private boolean checkResponseCode(int responseCode) {
                boolean ret = true;
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    Logger.e(TAG, "Problem setting up in-app billing: " + responseCode);
                    ret = false;
                }
                return ret;
            }

            public void onBillingServiceDisconnected() {
                Logger.d(TAG, "Billing Service Disconnected.");
                // Reconnection happens only when isRestartConnectionOnDisconnected is set.
                // Otherwise the client stays disconnected until canMakePayment or
                // restartConnection is called.
                mBillingServiceConnected = false;
                if (isRestartConnectionOnDisconnected) {
                    restartConnection();
                }
            }
        });
    }

    /**
     * Starts a connection only from DISCONNECTED, so calls made while connecting or connected only
     * log. It passes a null listener, so no initialization callback fires. The second state log
     * runs right after an asynchronous start, so it may still show the old state.
     */
    public void restartConnection() {
        Logger.d(TAG, "RestartConnection getConnectionState: " + billingClient.getConnectionState());
        Logger.d(TAG, "RestartConnection isReady: " + billingClient.isReady());
        if (billingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED) {
            Logger.d(TAG, "startConnection in RestartConnection");
            startConnection(null);
        }
        Logger.d(TAG, "RestartConnection getConnectionState: " + billingClient.getConnectionState());
    }


    /**
     * If we are ready to make a payment
     *
     * @return true if we are ready to make a payment
     */
    boolean canMakePayment() {
        // Returns false before initializeIAB has built the client.
        if (billingClient == null)
            return false;
        Logger.d(TAG, "canMakePayment getConnectionState: " + billingClient.getConnectionState());
        if (billingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED) {
            Logger.d(TAG, "startConnection in canMakePayment");
            // Starting the connection is a side effect of this check. Because the start is
            // asynchronous, this call normally still returns false, and a later call may return
            // true.
            startConnection(null);
        }
        Logger.d(TAG, "canMakePayment getConnectionState: " + billingClient.getConnectionState());
        Logger.d(TAG, "canMakePayment isReady: " + billingClient.isReady());
        return billingClient.isReady();
    }

    /**
     * Enable automatic acknowledge on purchase
     */
    void isAcknowledgeOnPurchase(boolean isAcknowledgeOnPurchase) {
        // Writes the static field, so the change applies to every instance.
        this.isAcknowledgeOnPurchase = isAcknowledgeOnPurchase;
    }

    /**
     * Get the flag determined automatic acknowledge on purchase
     *
     * @return true if acknowledge on purchase
     */
    boolean isAcknowledgeOnPurchase() {
        return this.isAcknowledgeOnPurchase;
    }

    /**
     * Enable restarting the connection when the billing service disconnects
     */
    void isRestartConnectionOnDisconnected(boolean isRestartConnectionOnDisconnected) {
        // Read only in onBillingServiceDisconnected, so the setting takes effect at the next
        // disconnect.
        this.isRestartConnectionOnDisconnected = isRestartConnectionOnDisconnected;
    }

    boolean isRestartConnectionOnDisconnected() {
        return isRestartConnectionOnDisconnected;
    }

    int getConnectionState() {
        // Reports DISCONNECTED before initializeIAB, so callers need no null check.
        if (billingClient == null) {
            return BillingClient.ConnectionState.DISCONNECTED;
        }
        return billingClient.getConnectionState();
    }

    /**
     * If subscriptions are supported.
     *
     * @return true if subscription purchases are supported.
     */
    boolean isSubscriptionsSupported() {
        return isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
    }

    /**
     * If subscription update is supported.
     *
     * @return true if subscription upgrades are supported.
     */
    boolean isSubscriptionUpgradeSupported() {
        return isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE);
    }

    boolean isProductDetailsSupported() {
        return isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
    }

    private boolean isFeatureSupported(String featureType) {
        if (billingClient == null)
            return false;

        BillingResult result = billingClient.isFeatureSupported(featureType);
        // Only response code OK means supported; any other code, or a missing client, gives false.
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * accountId and profileId are passed unchanged into the flow parameters.
     */
    BillingResult buyItem(SkuDetails skuDetails, String accountId, String profileId) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(accountId)
                .setObfuscatedProfileId(profileId)
                .setSkuDetails(skuDetails)
                .build();
        // The purchase outcome arrives later through the PurchasesUpdatedListener set in
        // initializeIAB; only the launch result is returned.
        return launchBillingFlow(flowParams);
    }

    /**
     * Unlike the SkuDetails overload, only the response code is returned. offerIndex chooses the
     * subscription offer and is ignored for a product with no offer list.
     */
    int buyItem(ProductDetails productDetails, int offerIndex, String accountId, String profileId) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(accountId)
                .setObfuscatedProfileId(profileId)
                .setProductDetailsParamsList(productDetailsParamsList(productDetails, offerIndex))
                .build();
        return launchBillingFlow(flowParams).getResponseCode();
    }

    private List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList(ProductDetails productDetails, int offerIndex) {
        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        // A subscription is bought through one of its offers; a one-time product has none.
        if (productDetails.getSubscriptionOfferDetails() != null) {
            // offerIndex must be a valid index into the offer list, or get throws
            // IndexOutOfBoundsException; with two offers, only 0 and 1 work.
            builder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(offerIndex).getOfferToken());
        }
        // A one-element list, so each flow buys exactly one product.
        return Arrays.asList(builder.build());
    }

    private BillingResult launchBillingFlow(BillingFlowParams params) {
        Logger.d(TAG, "launchBillingFlow");

        // Non-OK results are logged with their debug message and returned as they are, with no
        // retry.
        BillingResult result = billingClient.launchBillingFlow(activity, params);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Logger.e(TAG, "launchBillingFlow failed: responseCode=" + result.getResponseCode() + ", debugMessage=" + result.getDebugMessage());
        }
        return result;
    }

    void getInventory(final String skuType, final OnGetInventoryFinishedListener listener) {
        // queryPurchases runs synchronously, so the listener is called on the caller's thread
        // before getInventory returns.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(skuType);
        listener.onGetInventoryFinished(purchasesResult.getBillingResult(), purchasesResult.getPurchasesList());
    }

    void getItemDetails(final String skuType, final String[] skus, final OnGetItemDetailsFinishedListener listener) {
        Logger.d(TAG, "getItemDetails[Array]");

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(skuType)
                .setSkusList(Arrays.asList(skus))
                .build();

        // The listener receives the result and list on both branches; the only difference is that
        // failures log the code and debug message first.
        billingClient.querySkuDetailsAsync(
                params,
                new SkuDetailsResponseListener() {
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            listener.onGetItemDetailsFinished(billingResult, skuDetailsList);
                        } else {
                            int respcode = billingResult.getResponseCode();
                            Logger.d(TAG, "billingResult.getResponseCode()= " + respcode + " (" + billingResult.getDebugMessage() + ")");
                            listener.onGetItemDetailsFinished(billingResult, skuDetailsList);
                        }
                    }
                });
    }

    void getItemProductDetails(final String productType, final String[] productIds, final OnGetItemProductDetailsFinishedListener listener) {
        Logger.d(TAG, "getItemProductDetails[Array]");

        // Each id becomes one Product with the same productType, so ids of different types need
        // separate calls.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>();
        for (String productId : productIds) {
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build());
        }
        billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(productList).build(),
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        // Forwarded without checking or logging the response code.
                        listener.onGetItemProductDetailsFinished(billingResult, productDetailsList);
                    }
                });
    }

    /**
     * Consume the purchased item.
     *
     * @param purchase Purchase which includes product info you want to consume.
     */
    void consumeItem(final Purchase purchase, final OnConsumeFinishedListener listener) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        billingClient.consumeAsync(consumeParams,
                new ConsumeResponseListener() {
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        // The listener gets the Purchase captured from this call rather than the
                        // token the library returns, so callers can tell which item was consumed.
                        listener.onConsumeFinished(billingResult, purchase);
                    }
                });
    }

    /**
     * Query purchase history asynchronously.
     *
     * @param skuType  SKU type to query.
     * @param listener Receives the {@link BillingResult} and the list of {@link PurchaseHistoryRecord}.
     */
    void queryPurchaseHistoryAsync(final String skuType, final OnQueryPurchaseHistoryAsyncFinishedListener listener) {
        billingClient.queryPurchaseHistoryAsync(
                skuType,
                new PurchaseHistoryResponseListener() {
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                        // Result and record list are forwarded as received, with no response-code
                        // check.
                        listener.onQueryPurchaseHistoryAsyncFinished(billingResult, purchaseHistoryRecordList);
                    }
                }
        );
    }

    /**
     * Upgrade current subscription.
     *
     * @param newSubscriptionSkuDetails             Information you can retrieve about a
     *                                              particular product for sale in the Google Play.
     * @param oldSubscriptionSku                    Sku of the subscription that you are
     *                                              upgrading or downgrading.
     * @param oldSubscriptionPurchaseToken          Purchase token of the current subscription.
     * @param replaceSkuProrationModeFlag           Proration mode for the replacement.
     */
    BillingResult upgradeSubscription(SkuDetails newSubscriptionSkuDetails,
                             String oldSubscriptionSku,
                             String oldSubscriptionPurchaseToken,
                             int replaceSkuProrationModeFlag) {
        // ***Set up the upgrade parameters
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSubscriptionUpdateParams(subscriptionUpdateParams(oldSubscriptionPurchaseToken, replaceSkuProrationModeFlag))
                .setSkuDetails(newSubscriptionSkuDetails)
                .build();

        // ***Start the upgrade/downgrade flow
        return launchBillingFlow(flowParams);
    }

    /**
     * Upgrade current subscription to the first offer of a product.
     */
    BillingResult upgradeSubscription(ProductDetails newSubscriptionProductDetails,
                                      String oldSubscriptionSku,
                                      String oldSubscriptionPurchaseToken,
                                      int replaceSkuProrationModeFlag) {
        // Always uses the first subscription offer, index 0, through productDetailsParamsList. A
        // product with an empty offer list makes get(0) throw IndexOutOfBoundsException.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSubscriptionUpdateParams(subscriptionUpdateParams(oldSubscriptionPurchaseToken, replaceSkuProrationModeFlag))
                .setProductDetailsParamsList(productDetailsParamsList(newSubscriptionProductDetails, 0))
                .build();
        return launchBillingFlow(flowParams);
    }

    /**
     * Pairs the current subscription's purchase token with the replacement mode. Both values are
     * passed through unchanged, and both upgrade overloads share this builder.
     */
    private BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams(String oldSubscriptionPurchaseToken, int replaceSkuProrationModeFlag) {
        return BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldSkuPurchaseToken(oldSubscriptionPurchaseToken)
                .setReplaceSkusProrationMode(replaceSkuProrationModeFlag)
                .build();
    }

    /**
     * Acknowledge the purchase of the item.
     *
     */
    public void acknowledgePurchase(String purchaseToken, final OnAcknowledgeFinishedListener listener) {
        // Public, and used both by callers and by the auto-acknowledge path in initializeIAB's
        // purchase listener.
        Logger.d(TAG, "acknowledgePurchase");
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                new AcknowledgePurchaseResponseListener() {
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // Only the result is passed on, with no purchase or token, so callers must
                        // match it to the token they sent.
                        listener.onAcknowledgeFinished(billingResult);
                    }
                });
    }

    void launchPriceChangeConfirmationFlow(SkuDetails newSubscriptionSkuDetails, PriceChangeConfirmationListener priceChangeConfirmationListener) {
        PriceChangeFlowParams params = PriceChangeFlowParams.newBuilder()
                .setSkuDetails(newSubscriptionSkuDetails)
                .build();
        // The outcome reaches only the given listener; nothing is returned to the caller.
        billingClient.launchPriceChangeConfirmationFlow(activity, params, priceChangeConfirmationListener);
    }

    BillingResult showInAppMessages(final OnShowInAppMessageFinishedListener listener) {
        // Only transactional in-app messages are requested.
        InAppMessageParams inAppMessageParams = InAppMessageParams.newBuilder()
                .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                .build();
        // Returns the immediate result of the request; the listener is called later with the
        // message outcome.
        return billingClient.showInAppMessages(activity, inAppMessageParams, new InAppMessageResponseListener() {
            @Override
            public void onInAppMessageResponse(InAppMessageResult inAppMessageResult) {
                if (inAppMessageResult.getResponseCode() != InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED) {
                    inAppMessageResult.getResponseCode();
                }
                // Every outcome, including NO_ACTION_NEEDED, is passed to the listener.
                listener.onShowInAppMessageFinished(inAppMessageResult);
            }
        });
    }
}
