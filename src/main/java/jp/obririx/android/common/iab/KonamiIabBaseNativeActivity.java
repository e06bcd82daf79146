/*
 * Connects a native activity's code to Google Play Billing through one wrapped client. Native code
 * calls the public methods, which forward to the client, often after posting the call to the UI
 * thread. Asynchronous results come back through the native callback methods. Details from
 * successful queries are cached in two maps, keyed by SKU or by product id. The string-keyed buy,
 * upgrade and receipt methods read those caches, so the matching details query must finish first.
 * Receipts are JSON strings that combine a purchase's original JSON and signature with its cached
 * price.
 */
package jp.obririx.android.common.iab;

import android.app.NativeActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obririx.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses inherit every billing entry point. All billing work goes through the single client
 * built at construction, and both detail caches last as long as the activity instance.
 */
public class KonamiIabBaseNativeActivity extends NativeActivity {

    public KonamiIabBaseNativeActivity() {
        // The client receives this activity and the log tag. Because the field is final, this one
        // client serves the activity for its whole life.
        konamiIabClient = new KonamiIabClient(this, TAG);
    }

    /**
     * The caller supplies the initialization listener. Purchase results are always routed to
     * nativeOnBuyFinished, posted to the UI thread.
     */
    protected void initializeIAB(KonamiIabInitializationFinishedListener initializationListener)
    {
        konamiIabClient.initializeIAB(initializationListener, new OnBuyFinishedListener() {
            @Override
            public void onBuyFinished(final BillingResult result, final Purchase purchase) {

                // Posts the buy result to the UI thread instead of handing it to native code on
                // whatever thread the listener runs on.
                runOnUiThread(new Runnable() {
                    public void run() {

                        nativeOnBuyFinished(result, purchase);
                    }
                });
            }
        });
    }

    /**
     * Works like the overload above, but the initialization outcome goes straight to
     * nativeKonamiIabInitializationFinished. Native code therefore learns whether setup succeeded
     * and also receives every later purchase result.
     */
    protected void initializeIAB() {
        konamiIabClient.initializeIAB(
                new KonamiIabInitializationFinishedListener() {
                    @Override
                    public void onInitializationFinished(boolean isOK) {
                        nativeKonamiIabInitializationFinished(isOK);
                    }
                }, new OnBuyFinishedListener() {
                    @Override
                    public void onBuyFinished(final BillingResult result, final Purchase purchase) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                nativeOnBuyFinished(result, purchase);
                            }
                        });
                    }
                });
    }

    protected void initializeIAB(String observerestype, boolean isAutomaticAcknowledge) {
        initializeIAB(null);
    }

    public boolean canMakePayment() {
        return konamiIabClient.canMakePayment();
    }

    public void restartConnection() {
        konamiIabClient.restartConnection();
    }

    public int getConnectionState() {
        return konamiIabClient.getConnectionState();
    }

    /**
     * The setter and getter share the name isAcknowledgeOnPurchase. The flag itself is held by the
     * client, not by this activity.
     */
    public void isAcknowledgeOnPurchase(boolean isAcknowledgeOnPurchase) {
        konamiIabClient.isAcknowledgeOnPurchase(isAcknowledgeOnPurchase);
    }

    public boolean isAcknowledgeOnPurchase() {
        return konamiIabClient.isAcknowledgeOnPurchase();
    }

    public void isRestartConnectionOnDisconnected(boolean isRestartConnectionOnDisconnected) {
        konamiIabClient.isRestartConnectionOnDisconnected(isRestartConnectionOnDisconnected);
    }

    public boolean isRestartConnectionOnDisconnected() {
        return konamiIabClient.isRestartConnectionOnDisconnected();
    }

    /**
     * These overloads are chosen at compile time by the argument's static type, Purchase or
     * PurchaseHistoryRecord.
     */
    public String getSku(Purchase purchase) {
        return konamiIabClient.getSku(purchase);
    }

    public String getProduct(Purchase purchase) {
        return konamiIabClient.getProduct(purchase);
    }

    public String getSku(PurchaseHistoryRecord purchaseHistoryRecord) {
        return konamiIabClient.getSku(purchaseHistoryRecord);
    }

    public String getProduct(PurchaseHistoryRecord purchaseHistoryRecord) {
        return konamiIabClient.getProduct(purchaseHistoryRecord);
    }

    public boolean isSubscriptionsSupported() {
        return konamiIabClient.isSubscriptionsSupported();
    }

    public boolean isProductDetailsSupported() {
        return konamiIabClient.isProductDetailsSupported();
    }

    public boolean isSubscriptionUpgradeSupported() {
        return konamiIabClient.isSubscriptionUpgradeSupported();
    }

    /**
     * Returns only the response code from starting the purchase flow. The purchase itself arrives
     * later through nativeOnBuyFinished, which is wired up in initializeIAB.
     */
    public int buyItem(final SkuDetails skuDetail, final String accountId, final String profileId) {
        final BillingResult result = konamiIabClient.buyItem(skuDetail, accountId, profileId);

        return result.getResponseCode();
    }

    public void buyItem(final ProductDetails productDetail, int offerIndex, final String accountId, final String profileId) {
        konamiIabClient.buyItem(productDetail, offerIndex, accountId, profileId);
    }

    /**
     * Looks up details that getItemDetails cached. On a cache miss, for example buying a SKU that
     * no successful query has returned, native code receives the error twice. First a
     * DEVELOPER_ERROR result with a null purchase goes to nativeOnBuyFinished, then the same code
     * is returned.
     */
    public int buyItem(final String sku, final String accountId, final String profileId) {
        SkuDetails skuDetail = mSkuMap.get(sku);
        if (skuDetail != null) {
            final BillingResult result = konamiIabClient.buyItem(skuDetail, accountId, profileId);

            return result.getResponseCode();
        } else {
            nativeOnBuyFinished(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR).build(), null);
            return BillingClient.BillingResponseCode.DEVELOPER_ERROR;
        }
    }

    /**
     * Follows the same cache rule, using mProductMap, which getItemProductDetails fills. A miss is
     * reported in the same two ways, and offerIndex is passed to the client unchanged.
     */
    public int buyItem(final String productId, int offerIndex, final String accountId, final String profileId) {
        ProductDetails productDetail = mProductMap.get(productId);
        if (productDetail != null) {
            return konamiIabClient.buyItem(productDetail, offerIndex, accountId, profileId);
        } else {
            nativeOnBuyFinished(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR).build(), null);
            return BillingClient.BillingResponseCode.DEVELOPER_ERROR;
        }
    }

    /**
     * Posts the inventory query to the UI thread and returns at once. The purchases for skuType
     * arrive later in nativeOnGetInventoryFinished.
     */
    public void getInventory(final String skuType) {
        runOnUiThread(new Runnable() {
            public void run() {
                konamiIabClient.getInventory(skuType, new OnGetInventoryFinishedListener() {
                    @Override
                    public void onGetInventoryFinished(final BillingResult result, final List<Purchase> inventory) {
                        nativeOnGetInventoryFinished(result, inventory);
                    }
                });
            }
        });
    }

    /**
     * Posts the query to the UI thread and returns before any result exists. The outcome reaches
     * native code only through nativeOnGetItemDetailsFinished.
     */
    public void getItemDetails(final String skuType, final String[] skuList) {
        final List<SkuDetails> skudetailsResult = new ArrayList<SkuDetails>();
        runOnUiThread(new Runnable() {
            public void run() {
                konamiIabClient.getItemDetails(skuType, skuList, new OnGetItemDetailsFinishedListener() {
                    @Override
                    public void onGetItemDetailsFinished(final BillingResult result, final List<SkuDetails> skuDetails) {
                        // Caches details only when the code is OK and the list is non-null. Each
                        // SkuDetails is stored under its own SKU and replaces any earlier entry
                        // with that SKU.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetails != null) {
                            skudetailsResult.addAll(skuDetails);
                            for (SkuDetails skuDetail : skuDetails) {
                                mSkuMap.put(skuDetail.getSku(), skuDetail);
                            }
                        } else {
                            Logger.d(TAG, "getItemDetail Failed Result:" + result.getResponseCode());
                        }
                        // Runs on both success and failure and passes the list as received, which
                        // can be null on failure.
                        nativeOnGetItemDetailsFinished(result, skuDetails);
                    }
                });
            }
        });
    }

    /**
     * Mirrors getItemDetails for ProductDetails. Successful results fill mProductMap, which the
     * product-id forms of buyItem, upgradeSubscription and getProductReceipt read.
     */
    public void getItemProductDetails(final String productType, final String[] productIds) {
        final List<ProductDetails> productDetailsResult = new ArrayList<ProductDetails>();
        runOnUiThread(new Runnable() {
            public void run() {
                konamiIabClient.getItemProductDetails(productType, productIds, new OnGetItemProductDetailsFinishedListener() {
                    @Override
                    public void onGetItemProductDetailsFinished(final BillingResult result, final List<ProductDetails> productDetails) {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetails != null) {
                            Logger.d(TAG, "ProductDetails respond OK: " + result.getResponseCode());
                            productDetailsResult.addAll(productDetails);
                            for (ProductDetails productDetail : productDetails) {
                                mProductMap.put(productDetail.getProductId(), productDetail);
                            }
                        } else {
                            Logger.w(TAG, "getItemProductDetails Failed Result:" + result.getResponseCode());
                        }

                        // Native code is notified in every case, and the list may be null when the
                        // query failed.
                        nativeOnGetItemProductDetailsFinished(result, productDetails);
                    }
                });
            }
        });
    }

    /**
     * A shorthand for querying in-app, non-subscription SKUs.
     */
    public void getItemDetails1(String[] skuList) {
        getItemDetails(BillingClient.SkuType.INAPP, skuList);
    }

    /**
     * Wraps the single SKU in a one-element array, so caching and the callback behave exactly as
     * for a list.
     */
    public void getItemDetail(String skuType, String sku) {
        getItemDetails(skuType, new String[]{sku});
    }

    /**
     * Returns the immediate response code of the request. The message outcome arrives later
     * through nativeOnShowInAppMessageFinished.
     */
    public int showInAppMessages() {
        OnShowInAppMessageFinishedListener listener = new OnShowInAppMessageFinishedListener() {
            @Override
            public void onShowInAppMessageFinished(final InAppMessageResult result) {
                nativeOnShowInAppMessageFinished(result);
            }
        };
        int responseCode = konamiIabClient.showInAppMessages(listener).getResponseCode();
        return responseCode;
    }

    /**
     * Posts the consume request to the UI thread. The result and the consumed purchase come back
     * through nativeOnConsumeFinished.
     */
    public void consumeItem(final Purchase item) {
        runOnUiThread(new Runnable() {
            public void run() {
                konamiIabClient.consumeItem(item, new OnConsumeFinishedListener() {
                    @Override
                    public void onConsumeFinished(final BillingResult result, final Purchase purchase) {
                        nativeOnConsumeFinished(result, purchase);
                    }
                });
            }
        });
    }

    /**
     * Posts the history query for skuType to the UI thread. The records arrive through
     * nativeOnQueryPurchaseHistoryAsyncFinished.
     */
    public void queryPurchaseHistoryAsync(final String skuType) {
        runOnUiThread(new Runnable() {
            public void run() {
                konamiIabClient.queryPurchaseHistoryAsync(skuType, new OnQueryPurchaseHistoryAsyncFinishedListener() {
                    @Override
                    public void onQueryPurchaseHistoryAsyncFinished(final BillingResult result, final List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                        nativeOnQueryPurchaseHistoryAsyncFinished(result, purchaseHistoryRecordList);
                    }
                });
            }
        });
    }

    /**
     * Used when the caller already holds the SkuDetails. Returns only the launch response code,
     * and the outcome follows through nativeOnBuyFinished.
     */
    public int upgradeSubscription(final SkuDetails skuDetail, final String oldSku, final String profileId, int prorationMode) {
        final BillingResult result = konamiIabClient.upgradeSubscription(skuDetail, oldSku, profileId, prorationMode);

        return result.getResponseCode();
    }

    /**
     * Uses productId as the key for both caches and checks the product cache first. An id present
     * in both maps therefore takes the ProductDetails path. If neither map has it, DEVELOPER_ERROR
     * is sent to nativeOnBuyFinished and also returned, as in buyItem.
     */
    public int upgradeSubscription(final String productId, final String oldSku, final String profileId, int prorationMode) {
        ProductDetails productDetail = mProductMap.get(productId);
        SkuDetails skuDetail = mSkuMap.get(productId);
        if (productDetail != null) {
            final BillingResult result = konamiIabClient.upgradeSubscription(productDetail, oldSku, profileId, prorationMode);
            return result.getResponseCode();
        } else if (skuDetail != null){
            final BillingResult result = konamiIabClient.upgradeSubscription(skuDetail, oldSku, profileId, prorationMode);
            return result.getResponseCode();
        } else {
            nativeOnBuyFinished(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR).build(), null);
            return BillingClient.BillingResponseCode.DEVELOPER_ERROR;
        }
    }

    /**
     * Builds JSON holding the receipt, signature, price and currency. The price comes from the
     * cached SkuDetails of the purchase's first SKU. The cast to double comes before the division,
     * so 1990000 micros gives 1.99 rather than 1. Without cached details, the price is 0 and the
     * currency is "XXX". If a JSONException occurs, the method returns "{}".
     */
    public String getReceipt(Purchase purchase) {
        JSONObject json = new JSONObject();
        try {
            json.put("receipt", purchase.getOriginalJson());
            json.put("signature", purchase.getSignature());
            SkuDetails skuDetail = getCachedItemDetail(purchase.getSkus().get(0));
            if (skuDetail != null) {
                json.put("price", (double)skuDetail.getPriceAmountMicros() /  1000000);
                json.put("currency", skuDetail.getPriceCurrencyCode());
            } else {
                json.put("price", 0);
                json.put("currency", "XXX");
            }
        } catch (JSONException e) {
            return "{}";
        }
        return json.toString();
    }

    /**
     * Returns null when no successful getItemDetails result has stored this SKU.
     */
    public SkuDetails getCachedItemDetail (String sku) {
        SkuDetails skuDetail = mSkuMap.get(sku);
        return skuDetail;
    }

    /**
     * Produces the same receipt shape as getReceipt. Here the price and currency come from the
     * one-time purchase offer of the cached ProductDetails for the purchase's first product id,
     * using the same micros division.
     */
    public String getProductReceipt(Purchase purchase) {
        JSONObject json = new JSONObject();
        try {
            json.put("receipt", purchase.getOriginalJson());
            json.put("signature", purchase.getSignature());
            ProductDetails productDetail = getCachedItemProductDetail(purchase.getProducts().get(0));
            if (productDetail != null) {
                json.put("price", (double)productDetail.getOneTimePurchaseOfferDetails().getPriceAmountMicros() /  1000000);
                json.put("currency", productDetail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
            } else {
                json.put("price", 0);
                json.put("currency", "XXX");
            }
        } catch (JSONException e) {
            return "{}";
        }
        return json.toString();
    }

    /**
     * Returns null when no successful getItemProductDetails result has stored this id.
     */
    public ProductDetails getCachedItemProductDetail (String productId) {
        ProductDetails productDetail = mProductMap.get(productId);
        return productDetail;
    }

    /**
     * Only the purchase token is sent. The result reaches nativeOnAcknowledgeFinished before the
     * debug log line is written.
     */
    public void acknowledgePurchase(Purchase purchase) {
        OnAcknowledgeFinishedListener listener = new OnAcknowledgeFinishedListener() {
            @Override
            public void onAcknowledgeFinished(final BillingResult result) {
                nativeOnAcknowledgeFinished(result);
                Logger.d(TAG, "acknowledgePurchase onAcknowledgeFinished");
            }
        };

        konamiIabClient.acknowledgePurchase(purchase.getPurchaseToken(), listener);
    }

    public static final String TAG = "KonamiIabBaseNativeActivity";
    /**
     * These callbacks are implemented in native code through JNI. Each receives the BillingResult,
     * plus any payload, from the matching asynchronous request above.
     */
    public native void nativeKonamiIabInitializationFinished(boolean isOK);
    public native void nativeOnBuyFinished(final BillingResult result, final Purchase purchase);
    public native void nativeOnGetInventoryFinished(final BillingResult result, final List<Purchase> purchases);
    public native void nativeOnGetItemDetailsFinished(final BillingResult result, final List<SkuDetails> skuDetails);
    public native void nativeOnConsumeFinished(final BillingResult result, final Purchase purchase);
    public native void nativeOnQueryPurchaseHistoryAsyncFinished(final BillingResult result, final List<PurchaseHistoryRecord> purchaseHistoryRecordList);
    public native void nativeOnAcknowledgeFinished(final BillingResult result);
    public native void nativeOnShowInAppMessageFinished(final InAppMessageResult result);
    public native void nativeOnGetItemProductDetailsFinished(final BillingResult result, final List<ProductDetails> productDetails);

    private final KonamiIabClient konamiIabClient;
    /**
     * The SKU cache that buyItem, upgradeSubscription and getReceipt read. Entries are added or
     * replaced on each successful getItemDetails result.
     */
    private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    /**
     * The product-id cache. It is filled by successful getItemProductDetails results and read by
     * the product forms of buyItem, upgradeSubscription and getProductReceipt.
     */
    private Map<String, ProductDetails> mProductMap = new HashMap<String, ProductDetails>();
}
