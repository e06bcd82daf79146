/*
 * Single-method callback taking the billing library's result and the list of owned Purchase
 * objects.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Receives the purchases owned.
 */
public interface OnGetInventoryFinishedListener {
    void onGetInventoryFinished(BillingResult result, List<Purchase> inventory);
}
