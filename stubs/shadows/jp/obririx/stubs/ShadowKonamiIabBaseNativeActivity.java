/* Stand-in for the native engine's billing callbacks (KonamiIabBaseNativeActivity); see NativeCalls. */
package jp.obririx.stubs;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

import jp.obririx.android.common.iab.KonamiIabBaseNativeActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Inherits ShadowNativeActivity's onCreate, so no native engine is loaded.
 */
@Implements(KonamiIabBaseNativeActivity.class)
public class ShadowKonamiIabBaseNativeActivity extends ShadowNativeActivity {
    private static final String NAME = "KonamiIabBaseNativeActivity.";

    /**
     * Each method below only records its name and arguments; the real method never runs.
     */
    @Implementation
    protected void nativeKonamiIabInitializationFinished(boolean isOK) {
        NativeCalls.record(NAME + "nativeKonamiIabInitializationFinished", isOK);
    }

    @Implementation
    protected void nativeOnBuyFinished(BillingResult result, Purchase purchase) {
        NativeCalls.record(NAME + "nativeOnBuyFinished", result, purchase);
    }

    @Implementation
    protected void nativeOnGetInventoryFinished(BillingResult result, List<Purchase> purchases) {
        NativeCalls.record(NAME + "nativeOnGetInventoryFinished", result, purchases);
    }

    @Implementation
    protected void nativeOnGetItemDetailsFinished(BillingResult result, List<SkuDetails> skuDetails) {
        NativeCalls.record(NAME + "nativeOnGetItemDetailsFinished", result, skuDetails);
    }

    @Implementation
    protected void nativeOnConsumeFinished(BillingResult result, Purchase purchase) {
        NativeCalls.record(NAME + "nativeOnConsumeFinished", result, purchase);
    }

    @Implementation
    protected void nativeOnQueryPurchaseHistoryAsyncFinished(BillingResult result, List<PurchaseHistoryRecord> records) {
        NativeCalls.record(NAME + "nativeOnQueryPurchaseHistoryAsyncFinished", result, records);
    }

    @Implementation
    protected void nativeOnAcknowledgeFinished(BillingResult result) {
        NativeCalls.record(NAME + "nativeOnAcknowledgeFinished", result);
    }

    @Implementation
    protected void nativeOnShowInAppMessageFinished(InAppMessageResult result) {
        NativeCalls.record(NAME + "nativeOnShowInAppMessageFinished", result);
    }

    @Implementation
    protected void nativeOnGetItemProductDetailsFinished(BillingResult result, List<ProductDetails> productDetails) {
        NativeCalls.record(NAME + "nativeOnGetItemProductDetailsFinished", result, productDetails);
    }
}
