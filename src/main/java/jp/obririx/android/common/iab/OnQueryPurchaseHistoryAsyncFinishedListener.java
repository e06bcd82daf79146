/*
 * Single-method callback taking the billing result and the PurchaseHistoryRecord list that a
 * purchase history query returned.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

/**
 * Receives the purchase history.
 */
public interface OnQueryPurchaseHistoryAsyncFinishedListener {
    void onQueryPurchaseHistoryAsyncFinished(BillingResult result, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
