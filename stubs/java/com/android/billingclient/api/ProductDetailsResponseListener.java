/* Stand-in for Play Billing's ProductDetailsResponseListener (not served by any registry here): receives the details of the products on sale among those asked for. */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
