/*
 * Single-method callback that gets only the billing library's BillingResult, with no purchase
 * attached.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;

/**
 * Told how acknowledging the purchase went.
 */
public interface OnAcknowledgeFinishedListener {
    void onAcknowledgeFinished(BillingResult result);
}
