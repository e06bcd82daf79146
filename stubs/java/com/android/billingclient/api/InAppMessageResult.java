/* Stand-in for Play Billing's InAppMessageResult (not served by any registry here): the outcome of the in-app messages. */
package com.android.billingclient.api;

public final class InAppMessageResult {
    private final int responseCode;

    /**
     * Play Billing also has SUBSCRIPTION_STATUS_UPDATED, which this stub never reports.
     */
    public @interface InAppMessageResponseCode { int NO_ACTION_NEEDED = 0; }

    InAppMessageResult(int responseCode) { this.responseCode = responseCode; }

    public int getResponseCode() { return responseCode; }
}
