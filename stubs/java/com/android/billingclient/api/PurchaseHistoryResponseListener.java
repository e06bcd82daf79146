/* Stand-in for Play Billing's PurchaseHistoryResponseListener (not served by any registry here): receives the latest purchase of each product. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
