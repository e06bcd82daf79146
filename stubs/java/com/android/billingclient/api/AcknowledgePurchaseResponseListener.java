/* Stand-in for Play Billing's AcknowledgePurchaseResponseListener (not served by any registry here): told how acknowledging a purchase went. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
