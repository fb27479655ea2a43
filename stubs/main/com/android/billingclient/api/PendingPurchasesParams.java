/*
 * Stand-in for Play Billing (com.android.billingclient.api), which talks only to the Play Store
 * app. Only the members KJStore calls; BillingClient holds the stand-in store, which answers unpaid.
 */
package com.android.billingclient.api;

public class PendingPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * The setting is not kept.
         */
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
