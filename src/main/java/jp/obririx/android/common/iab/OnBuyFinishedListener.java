/*
 * Single-method callback that gets the billing library's result together with the purchase the
 * flow produced.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

/**
 * Told how a purchase flow ended; purchase is null when it ended without one.
 */
public interface OnBuyFinishedListener {
    void onBuyFinished(BillingResult result, Purchase purchase);
}
