/*
 * Wraps one BillingClient for an activity and turns each billing outcome into a JSON payload sent
 * through emit on the main thread. Callers go through whenReady, which runs a callback at once
 * when connected or queues it and starts at most one connection; ConnectionNotifier later drains
 * that queue. Purchases come either from the purchase flow through BillingListener's
 * onPurchasesUpdated or from restorePurchases. Both paths lead into handlePurchase, which
 * acknowledges new purchases before reporting them. The disposed flag makes the entry points stop
 * early.
 */
package app.billing2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrobex.app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import a2.ClientListener;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import t0.LogTags;

public final class BillingManager {

    public static final Object lock = new Object();

    /**
     * True while a startConnection call is outstanding; stops a second connection attempt while
     * callbacks are queued.
     */
    public boolean connecting;

    /**
     * Once true, whenReady answers false, and launchPurchaseFlow and restorePurchases return
     * without doing anything.
     */
    public boolean disposed;

    /** Cleared by BillingActionTask type 3. */
    public boolean refreshing;

    /**
     * Set from setup results by ConnectionNotifier: true after BILLING_UNAVAILABLE or
     * FEATURE_NOT_SUPPORTED, false after OK.
     */
    public volatile boolean billingUnavailable;
    /**
     * Callbacks waiting for the connection outcome; ConnectionNotifier copies, clears and runs
     * them.
     */
    public final ArrayList<Function1> pendingCallbacks = new ArrayList<>();
    /**
     * Bound to the main looper; runOnMainThread posts work here when called from other threads.
     */
    public final Handler handler;
    public final ConcurrentHashMap cache = new ConcurrentHashMap<>();
    public final BillingClient billingClient;
    public final Function0 bridge;
    public final MainActivity activity;

    public BillingManager(MainActivity activity, Function0 bridge) {
        this.activity = activity;
        this.bridge = bridge;

        this.handler = new Handler(Looper.getMainLooper());

        // Kind 0 matters only to execute(); the client calls this listener's onPurchasesUpdated,
        // which casts its owner back to this manager.
        BillingListener listener = new BillingListener(0, this);

        // Auto reconnection is on, and pending purchases are accepted for one-time products and
        // prepaid plans, which is why handlePurchase must deal with the PENDING state.
        BillingClient client = BillingClient.newBuilder(activity)
                .setListener(listener)
                .enableAutoServiceReconnection()
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .enablePrepaidPlans()
                                .build()
                )
                .build();

        this.billingClient = client;
    }

    /**
     * Answers false at once after dispose and true at once when the client is ready; otherwise the
     * callback waits in pendingCallbacks. Example: three calls before setup completes queue three
     * callbacks but start only one connection, and all three get the same result.
     */
    public final void whenReady(final Function1 callback) {
        if (disposed) {
            callback.invoke(false);
            return;
        }

        BillingClient client = this.billingClient;

        if (client.isReady()) {
            callback.invoke(true);
            return;
        }

        // Queued before the connecting check, so later callers join the attempt already in
        // progress.
        pendingCallbacks.add(callback);

        if (connecting) {
            return;
        }

        connecting = true;

        client.startConnection(new ClientListener(4, this));
    }

    /**
     * Payloads always reach ScriptDispatch on the main thread, together with the named callback
     * and event.
     */
    public final void emit(String callback, String event, JSONObject payload) {
        runOnMainThread(new ScriptDispatch(this, payload, callback, event));
    }

    public final void emitPurchase(JSONObject payload) {
        emit("onPelroBexPlayPurchase", "pelrobex:play-purchase", payload);
    }

    /**
     * Launches the Play purchase sheet for one product. Problems found before or during launch are
     * reported as ERROR payloads, while the final purchase outcome arrives later through
     * onPurchasesUpdated.
     */
    public final void launchPurchaseFlow(ProductDetails details, String obfuscatedProfileId) {
        try {
            if (disposed) return;

            Activity activity = this.activity;
            // No flow is launched from an activity that is finishing or destroyed, and nothing is
            // emitted in that case.
            if (activity.isFinishing() || activity.isDestroyed()) return;

            BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);

            // Subscriptions need an offer token, taken from the first offer; a missing or blank
            // token emits an ERROR and stops before launch.
            boolean isSubs = Intrinsics.areEqual(details.getProductType(), "subs");
            if (isSubs) {
                List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
                ProductDetails.SubscriptionOfferDetails offer = offers != null
                        ? (ProductDetails.SubscriptionOfferDetails) CollectionsKt.firstOrNull(offers)
                        : null;
                String token = offer != null ? offer.getOfferToken() : null;

                if (token != null && !StringsKt.isBlank(token)) {
                    builder.setOfferToken(offer.getOfferToken());
                } else {
                    JSONObject result = (new JSONObject())
                            .put("status", "ERROR")
                            .put("ok", false)
                            .put("productId", details.getProductId())
                            .put("error", "No active subscription offer found for '" + details.getProductId() + "'.");

                    emitPurchase(result);
                    return;
                }
            }

            String accountId = null;

            BillingFlowParams.Builder launchBuilder = BillingFlowParams.newBuilder().setProductDetailsParamsList(CollectionsKt.listOf(builder.build()));

            if (obfuscatedProfileId != null) {
                CharSequence trimmed = StringsKt.trim(obfuscatedProfileId);
                String normalized = trimmed.toString();

                if (normalized != null && normalized.length() > 0 && normalized.length() <= 64) {
                    accountId = normalized;
                }
            }

            if (accountId != null) {
                launchBuilder.setObfuscatedAccountId(accountId);
            }

            BillingResult result = this.billingClient.launchBillingFlow(activity, launchBuilder.build());
            int code = result.getResponseCode();

            // ITEM_ALREADY_OWNED (7) re-queries owned purchases with emitting on instead of
            // reporting an error.
            if (code == 7) {
                restorePurchases(true);
                return;
            }

            // An OK code emits nothing here.
            if (code != 0) {
                String message = result.getDebugMessage();
                if (message == null || StringsKt.isBlank(message)) {
                    message = "Unable to open Google Play purchase sheet.";
                }

                JSONObject payload = (new JSONObject())
                        .put("status", "ERROR")
                        .put("ok", false)
                        .put("productId", details.getProductId())
                        .put("responseCode", result.getResponseCode())
                        .put("debugMessage", message)
                        .put("error", message);

                emitPurchase(payload);
            }
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * Queries owned subscriptions and one-time purchases as two independent async calls, each with
     * its own PurchasesListener. When the client is not ready it returns without connecting, so
     * callers that need a connection go through whenReady first, as RestoreOnConnect does.
     */
    public final void restorePurchases(boolean emitForUi) {
        if (disposed) return;

        BillingClient client = this.billingClient;
        if (!client.isReady()) return;

        List<String> types = (List<String>) CollectionsKt.listOf(new String[]{"subs", "inapp"});

        for (String productType : types) {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(productType)
                    .build();

            PurchasesListener listener = new PurchasesListener(emitForUi, this, productType);

            client.queryPurchasesAsync(params, listener);
        }
    }

    /**
     * On the main thread the task runs synchronously before this returns; from any other thread it
     * is posted and runs later.
     */
    public final void runOnMainThread(Function0 task) {
        if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            task.invoke();
            return;
        }

        handler.post(task::invoke);
    }

    /**
     * Reports one purchase: PURCHASED (1) purchases are acknowledged first when needed, PENDING
     * (2) ones emit a PENDING payload, and every other state is ignored.
     */
    public final void handlePurchase(Purchase purchase, boolean emit, String productTypeHint) {
        try {
            List<String> products = purchase.getProducts();

            // Only the first product of a multi-product purchase is used, and a purchase with no
            // products gets an empty id.
            String productId = (String) CollectionsKt.firstOrNull(products);
            if (productId == null) productId = "";

            // The hint wins when given; onPurchasesUpdated passes none, so the type is resolved
            // from the cached product details of the id.
            String productType = productTypeHint != null
                    ? productTypeHint
                    : LogTags.resolveType(cache, productId);

            int state = purchase.getPurchaseState();
            if (state != 1) {
                if (state == 2) {
                    JSONObject payload = (new JSONObject())
                            .put("status", "PENDING")
                            .put("ok", false)
                            .put("productId", productId)
                            .put("product_id", productId)
                            .put("productType", productType)
                            .put("product_type", productType)
                            .put("purchaseToken", purchase.getPurchaseToken())
                            .put("purchase_token", purchase.getPurchaseToken())
                            .put("debugMessage", "Payment is pending confirmation in Google Play.");

                    emitPurchase(payload);
                }
                return;
            }

            // An unacknowledged purchase is always reported by AcknowledgeCallback once the call
            // completes, even when emit is false.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                BillingClient client = this.billingClient;
                AcknowledgeCallback callback = new AcknowledgeCallback(this, purchase, productId, productType);
                client.acknowledgePurchase(params, callback);
                return;
            }

            // An already acknowledged purchase is emitted only when asked, so silent restores
            // produce no payload for it.
            if (emit) {
                emitPurchase(purchaseToJson(purchase, productId, productType, true));
            }
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * Builds the PURCHASED payload with each main field under both camelCase and snake_case keys;
     * a null order id is sent as an empty string, and responseCode is always 0.
     */
    public static JSONObject purchaseToJson(Purchase purchase, String productId, String productType, boolean acknowledged) {
        try {
            String orderId = purchase.getOrderId();
            if (orderId == null) orderId = "";

            JSONObject payload = (new JSONObject())
                    .put("status", "PURCHASED")
                    .put("ok", true)
                    .put("responseCode", 0)
                    .put("productId", productId)
                    .put("product_id", productId)
                    .put("productType", productType)
                    .put("product_type", productType)
                    .put("purchaseToken", purchase.getPurchaseToken())
                    .put("purchase_token", purchase.getPurchaseToken())
                    .put("orderId", orderId)
                    .put("order_id", orderId)
                    .put("packageName", purchase.getPackageName())
                    .put("package_name", purchase.getPackageName())
                    .put("isAcknowledged", acknowledged)
                    .put("acknowledged", acknowledged)
                    .put("isAutoRenewing", purchase.isAutoRenewing())
                    .put("purchaseTime", purchase.getPurchaseTime())
                    .put("signature", purchase.getSignature())
                    .put("originalJson", purchase.getOriginalJson());

            return payload;
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
