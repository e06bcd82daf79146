/*
 * Single-method callback taking the billing result and the SkuDetails list for an sku-based
 * details query.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Receives the details of the skus asked for.
 */
public interface OnGetItemDetailsFinishedListener {
    void onGetItemDetailsFinished(BillingResult result, List<SkuDetails> skuDetails);
}
