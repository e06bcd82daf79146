/* Stand-in for Play Billing's PriceChangeConfirmationListener (not served by any registry here): told how the price change confirmation ended. */
package com.android.billingclient.api;

public interface PriceChangeConfirmationListener {
    void onPriceChangeConfirmationResult(BillingResult billingResult);
}
