/*
 * Tests the billing flow on GameActivity through BillingClient, whose static products, connection
 * and purchases are reset before each launch. One INAPP product "gem" is priced 1990000 in JPY.
 * Each result arrives as a recorded native call on KonamiIabBaseNativeActivity. Each test idles
 * the main looper after an asynchronous call, then reads the latest call of a given name through
 * last.
 */
package jp.obririx.android.common.iab;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.DEVELOPER_ERROR;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.epicgames.ue4.GameActivity;

import java.util.List;

import jp.obririx.GameStart;
import jp.obririx.stubs.NativeCalls;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KonamiIabTest {
    private static final String INAPP = BillingClient.SkuType.INAPP;
    private GameActivity activity;

    @Before
    public void setUp() {
        BillingClient.reset();
        // The receipt later reports this 1990000 as a price of 1.99, a factor of 1,000,000.
        BillingClient.addProduct(INAPP, "gem", 1990000, "JPY");
        activity = GameStart.launch();
        activity.isAcknowledgeOnPurchase(false); // a static flag in KonamiIabClient
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the arguments of the most recent call with that name; it fails with an index error
     * if there has been none.
     */
    private static Object[] last(String name) {
        List<Object[]> calls = NativeCalls.of("KonamiIabBaseNativeActivity." + name);
        return calls.get(calls.size() - 1);
    }

    /**
     * The first argument of these callbacks is the BillingResult.
     */
    private static int code(Object[] call) {
        return ((BillingResult) call[0]).getResponseCode();
    }

    /**
     * The second argument is a list, and the first element is returned.
     */
    private static Object first(Object[] call) {
        return ((List<?>) call[1]).get(0);
    }

    /**
     * Completes the pending purchase, idles so the callback runs, and returns the Purchase that
     * was reported.
     */
    private Purchase pay() {
        BillingClient.completePurchase();
        ShadowLooper.idleMainLooper();
        return (Purchase) last("nativeOnBuyFinished")[1];
    }

    @Test
    public void setupThenCachedItemIsBoughtAndAcknowledgedFirst() throws Exception {
        assertEquals(true, last("nativeKonamiIabInitializationFinished")[0]);
        // "unknown" is not a product, so only one detail comes back. These cached details are what
        // buyItem needs.
        activity.getItemDetails(INAPP, new String[]{"gem", "unknown"});
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((List<?>) last("nativeOnGetItemDetailsFinished")[1]).size());

        // buyItem returns OK once the flow starts. Without completePurchase the flow ends as
        // USER_CANCELED with no purchase.
        assertEquals(OK, activity.buyItem("gem", "account", "profile"));
        ShadowLooper.idleMainLooper();
        assertEquals(USER_CANCELED, code(last("nativeOnBuyFinished")));
        assertNull(last("nativeOnBuyFinished")[1]);

        // With the flag on, the completed purchase is acknowledged, which the inventory shows
        // below.
        activity.isAcknowledgeOnPurchase(true);
        activity.buyItem("gem", "account", "profile");
        Purchase purchase = pay();
        assertEquals("gem", activity.getSku(purchase));
        JSONObject receipt = new JSONObject(activity.getReceipt(purchase));
        assertEquals(purchase.getOriginalJson(), receipt.getString("receipt"));
        assertEquals(1.99, receipt.getDouble("price"), 1e-9);
        assertEquals("JPY", receipt.getString("currency"));
        activity.getInventory(INAPP);
        assertTrue(((Purchase) first(last("nativeOnGetInventoryFinished"))).isAcknowledged());
    }

    @Test
    public void itemWithoutCachedDetailsIsDeveloperError() {
        // Details were never queried, so nothing is cached and the buy fails with DEVELOPER_ERROR
        // both as the return value and in the callback.
        assertEquals(DEVELOPER_ERROR, activity.buyItem("gem", "account", "profile"));
        assertEquals(DEVELOPER_ERROR, code(last("nativeOnBuyFinished")));
    }

    @Test
    public void ownedProductIsAcknowledgedConsumedAndKeptInHistory() throws Exception {
        activity.getItemProductDetails(INAPP, new String[]{"gem"});
        ShadowLooper.idleMainLooper();
        activity.buyItem("gem", 0, "account", "profile");
        Purchase purchase = pay();
        // The flag is still off from setUp, so the purchase comes back unacknowledged.
        assertFalse(purchase.isAcknowledged());
        JSONObject receipt = new JSONObject(activity.getReceipt(purchase)); // no sku details cached
        // getReceipt finds no cached SKU details and falls back to a price of 0 and currency
        // "XXX". getProductReceipt uses the queried product details and reports JPY.
        assertEquals(0, receipt.getInt("price"));
        assertEquals("XXX", receipt.getString("currency"));
        assertEquals("JPY", new JSONObject(activity.getProductReceipt(purchase)).getString("currency"));

        activity.acknowledgePurchase(purchase);
        activity.consumeItem(purchase);
        activity.getInventory(INAPP);
        activity.queryPurchaseHistoryAsync(INAPP);
        ShadowLooper.idleMainLooper();
        assertEquals(OK, code(last("nativeOnAcknowledgeFinished")));
        assertEquals(OK, code(last("nativeOnConsumeFinished")));
        // The consumed item is gone from the inventory, but the purchase history still lists it.
        assertTrue(((List<?>) last("nativeOnGetInventoryFinished")[1]).isEmpty());
        assertEquals("gem", activity.getProduct((PurchaseHistoryRecord) first(last("nativeOnQueryPurchaseHistoryAsyncFinished"))));

        // A second consume and acknowledge on the consumed purchase both fail with ITEM_NOT_OWNED.
        activity.consumeItem(purchase);
        activity.acknowledgePurchase(purchase);
        ShadowLooper.idleMainLooper();
        assertEquals(ITEM_NOT_OWNED, code(last("nativeOnConsumeFinished")));
        assertEquals(ITEM_NOT_OWNED, code(last("nativeOnAcknowledgeFinished")));
    }

    @Test
    public void connectionRestartsWhenServiceDisconnects() {
        BillingClient.disconnectService();
        ShadowLooper.idleMainLooper();
        assertEquals(BillingClient.ConnectionState.DISCONNECTED, activity.getConnectionState());
        // While disconnected, product details are reported as unsupported.
        assertFalse(activity.isProductDetailsSupported());
        // A failed query still reaches native code, with no list.
        activity.getItemDetail(BillingClient.SkuType.INAPP, "gem");
        ShadowLooper.idleMainLooper();
        Object[] failed = last("nativeOnGetItemDetailsFinished");
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, code(failed));
        assertNull(failed[1]);

        // restartConnection reconnects. With restart-on-disconnect enabled, the next disconnect
        // reconnects by itself, so the state ends up CONNECTED.
        activity.restartConnection();
        ShadowLooper.idleMainLooper();
        activity.isRestartConnectionOnDisconnected(true);
        BillingClient.disconnectService();
        ShadowLooper.idleMainLooper();
        assertEquals(BillingClient.ConnectionState.CONNECTED, activity.getConnectionState());
        // showInAppMessages returns OK at once, and its result arrives later as NO_ACTION_NEEDED.
        assertEquals(OK, activity.showInAppMessages());
        ShadowLooper.idleMainLooper();
        assertEquals(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED,
                ((InAppMessageResult) last("nativeOnShowInAppMessageFinished")[0]).getResponseCode());
    }
}
