/* Stand-in for Play Billing's BillingResult (not served by any registry here): a response code and its debug message. */
package com.android.billingclient.api;

public final class BillingResult {
    private int responseCode;
    private String debugMessage = "";

    public static Builder newBuilder() { return new Builder(); }

    public int getResponseCode() { return responseCode; }

    public String getDebugMessage() { return debugMessage; }

    @Override
    public String toString() { return "Response Code: " + responseCode + ", Debug Message: " + debugMessage; }

    public static final class Builder {
        private final BillingResult result = new BillingResult();
        public Builder setResponseCode(int responseCode) { result.responseCode = responseCode; return this; }
        public Builder setDebugMessage(String debugMessage) { result.debugMessage = debugMessage; return this; }
        public BillingResult build() { return result; }
    }
}
