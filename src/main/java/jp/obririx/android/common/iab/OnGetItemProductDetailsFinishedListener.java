/*
 * Single-method callback taking the billing result and a ProductDetails list, the product-based
 * counterpart of the sku details listener.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * Receives the details of the products asked for.
 */
public interface OnGetItemProductDetailsFinishedListener {
    void onGetItemProductDetailsFinished(BillingResult result, List<ProductDetails> productDetails);
}
