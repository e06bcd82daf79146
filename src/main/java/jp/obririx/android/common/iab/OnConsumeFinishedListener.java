/*
 * Single-method callback; the purchase comes back beside the result, so a listener shared by
 * several consumes can tell which one finished.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

/**
 * Told how consuming the purchase went.
 */
public interface OnConsumeFinishedListener {
    void onConsumeFinished(BillingResult result, Purchase purchase);
}
