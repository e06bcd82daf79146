/*
 * Single-method callback that gets only the library's InAppMessageResult, with no separate
 * BillingResult.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.InAppMessageResult;

/**
 * Receives the outcome of the in-app messages shown.
 */
public interface OnShowInAppMessageFinishedListener {
    void onShowInAppMessageFinished(InAppMessageResult result);
}
