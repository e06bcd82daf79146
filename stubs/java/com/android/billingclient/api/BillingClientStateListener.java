/* Stand-in for Play Billing's BillingClientStateListener (not served by any registry here): told when the connection is set up and when the service drops it. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
