/*
 * A stand-in for Play Billing's PendingPurchasesParams: which kinds of purchase may stay pending.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    final boolean oneTimeProducts;
    final boolean prepaidPlans;

    PendingPurchasesParams(boolean oneTimeProducts, boolean prepaidPlans) {
        this.oneTimeProducts = oneTimeProducts;
        this.prepaidPlans = prepaidPlans;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean oneTimeProducts;
        private boolean prepaidPlans;

        public Builder enableOneTimeProducts() {
            this.oneTimeProducts = true;
            return this;
        }

        public Builder enablePrepaidPlans() {
            this.prepaidPlans = true;
            return this;
        }

        /**
         * build accepts params without enableOneTimeProducts here, while Play's throws unless
         * one-time products are enabled.
         */
        public PendingPurchasesParams build() {
            return new PendingPurchasesParams(oneTimeProducts, prepaidPlans);
        }
    }
}
