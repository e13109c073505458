/*
 * A stand-in for Play Billing's ProductDetails: one product of the catalogue (catalogue.json
 * beside this file), read from its JSON entry. A subscription has offers, each with a base plan,
 * an offer token and its pricing phases; a one-time product has one one-time offer.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductDetails {
    final JSONObject json;

    ProductDetails(JSONObject json) {
        this.json = json;
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getProductType() {
        return json.optString("productType");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        List<OneTimePurchaseOfferDetails> offers = getOneTimePurchaseOfferDetailsList();
        return offers == null ? null : offers.get(0);
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        JSONArray array = json.optJSONArray("oneTimePurchaseOffers");
        if (array == null || array.length() == 0) return null;
        List<OneTimePurchaseOfferDetails> offers = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            offers.add(new OneTimePurchaseOfferDetails(array.optJSONObject(i)));
        }
        return offers;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        JSONArray array = json.optJSONArray("subscriptionOffers");
        if (array == null) return null;
        List<SubscriptionOfferDetails> offers = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            offers.add(new SubscriptionOfferDetails(array.optJSONObject(i)));
        }
        return offers;
    }

    /** The price of a one-time offer or of a pricing phase, read from its JSON entry. */
    static class Price {
        final JSONObject json;

        Price(JSONObject json) {
            this.json = json;
        }

        public String getFormattedPrice() {
            return json.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return json.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return json.optString("priceCurrencyCode");
        }
    }

    /**
     * Here this class and PricingPhase share the package-private Price, while in Play they are
     * separate classes, so code must not rely on that common type.
     */
    public static final class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(JSONObject json) {
            super(json);
        }
    }

    public static final class SubscriptionOfferDetails {
        final JSONObject json;

        SubscriptionOfferDetails(JSONObject json) {
            this.json = json;
        }

        public String getBasePlanId() {
            return json.optString("basePlanId");
        }

        public String getOfferToken() {
            return json.optString("offerToken");
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(json.optJSONArray("pricingPhases"));
        }
    }

    public static final class PricingPhases {
        final JSONArray phases;

        PricingPhases(JSONArray phases) {
            this.phases = phases;
        }

        public List<PricingPhase> getPricingPhaseList() {
            List<PricingPhase> list = new ArrayList<>();
            for (int i = 0; phases != null && i < phases.length(); i++) {
                list.add(new PricingPhase(phases.optJSONObject(i)));
            }
            return list;
        }
    }

    public static final class PricingPhase extends Price {
        PricingPhase(JSONObject json) {
            super(json);
        }

        public String getBillingPeriod() {
            return json.optString("billingPeriod");
        }
    }
}
