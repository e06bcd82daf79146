/* Stand-in for Play Billing's InAppMessageResponseListener (not served by any registry here): receives the outcome of the in-app messages. */
package com.android.billingclient.api;

public interface InAppMessageResponseListener {
    void onInAppMessageResponse(InAppMessageResult inAppMessageResult);
}
