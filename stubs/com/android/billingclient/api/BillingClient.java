/*
 * A stand-in for Play Billing's BillingClient. No Google Play service runs here, so it works on
 * data instead: startConnection makes it ready and reports OK; queryProductDetailsAsync looks the
 * asked ids up in catalogue.json beside this file, keeping those of the asked type and leaving
 * unknown ids out. It answers unpaid: the account owns only what test code put into owned, so
 * launchBillingFlow returns OK and then reports USER_CANCELED to the purchases listener
 * (ITEM_ALREADY_OWNED when the product is owned). queryPurchasesAsync returns the owned purchases
 * of one type, and acknowledgePurchase marks an owned purchase acknowledged. Like Play's, the
 * asynchronous results reach their listeners later, on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingClient {
    /**
     * The purchases the account owns, shared by every client as Play's account is. Only test code
     * adds to it.
     */
    static final List<Purchase> owned = new ArrayList<>();
    private static JSONArray catalogue;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;
    private boolean connecting;
    /** The parameters of the last purchase flow launched. */
    BillingFlowParams lastFlow;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connecting = true;
        BillingResult ok = result(BillingResponseCode.OK, "");
        handler.post(() -> {
            // As with Play, the client is ready only once the setup result is delivered.
            ready = connecting;
            stateListener.onBillingSetupFinished(ok);
        });
    }

    public void endConnection() {
        ready = connecting = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            JSONObject entry = catalogueEntry(product.productId);
            if (ready && entry != null && entry.optString("productType").equals(product.productType)) {
                found.add(new ProductDetails(entry));
            }
        }
        BillingResult outcome = ready ? result(BillingResponseCode.OK, "") : disconnected();
        handler.post(() -> detailsListener.onProductDetailsResponse(outcome, new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            JSONObject entry = catalogueEntry(purchase.getProducts().get(0));
            if (ready && entry != null && entry.optString("productType").equals(params.productType)) {
                found.add(copy(purchase));
            }
        }
        BillingResult outcome = ready ? result(BillingResponseCode.OK, "") : disconnected();
        handler.post(() -> purchasesListener.onQueryPurchasesResponse(outcome, found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return disconnected();
        lastFlow = params;
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        BillingResult outcome = result(BillingResponseCode.USER_CANCELED, "User canceled.");
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId)) {
                outcome = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
            }
        }
        BillingResult flowOutcome = outcome;
        handler.post(() -> listener.onPurchasesUpdated(flowOutcome, null));
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        BillingResult outcome = ready ? result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.") : disconnected();
        for (int i = 0; ready && i < owned.size(); i++) {
            if (owned.get(i).getPurchaseToken().equals(params.purchaseToken)) {
                try {
                    owned.get(i).json.put("acknowledged", true);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                outcome = result(BillingResponseCode.OK, "");
            }
        }
        BillingResult ackOutcome = outcome;
        handler.post(() -> ackListener.onAcknowledgePurchaseResponse(ackOutcome));
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    /** The app gets its own copy, as from Play, so a later acknowledgement does not change it. */
    private static Purchase copy(Purchase purchase) {
        try {
            return new Purchase(purchase.getOriginalJson(), purchase.getSignature());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The catalogue entry of a product id, or null when the catalogue has no such product. */
    static synchronized JSONObject catalogueEntry(String productId) {
        if (catalogue == null) {
            try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
                catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("products");
            } catch (Exception e) {
                throw new IllegalStateException("catalogue.json could not be read", e);
            }
        }
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject entry = catalogue.optJSONObject(i);
            if (entry.optString("productId").equals(productId)) return entry;
        }
        return null;
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** The stand-in's connection never drops, so there is nothing to reconnect. */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
