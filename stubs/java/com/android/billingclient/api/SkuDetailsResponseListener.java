/* Stand-in for Play Billing's SkuDetailsResponseListener (not served by any registry here): receives the details of the skus on sale among those asked for. */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
