/* Stand-in for Play Billing's InAppMessageParams (not served by any registry here): the message categories to show. */
package com.android.billingclient.api;

import java.util.HashSet;
import java.util.Set;

public final class InAppMessageParams {
    /**
     * The categories are stored but never read, and showInAppMessages here answers the same
     * whatever was asked.
     */
    final Set<Integer> categories = new HashSet<>();

    public @interface InAppMessageCategoryId { int TRANSACTIONAL = 2; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final InAppMessageParams params = new InAppMessageParams();
        public Builder addInAppMessageCategoryToShow(int category) { params.categories.add(category); return this; }
        public InAppMessageParams build() { return params; }
    }
}
