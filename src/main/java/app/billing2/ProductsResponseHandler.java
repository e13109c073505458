/*
 * Implements three unrelated callbacks in one class, and what target and value hold depends on the
 * entry point. execute works on an EventStoreHolder, apply reads a batch of stored events from a
 * SqlEventStore, and onProductDetailsResponse turns a product query made for BillingManager into a
 * JSON event. Only execute reads type; apply and the billing callback cast the fields directly, so
 * the constructor arguments must match the interface through which the instance is called. apply
 * returns StoredEvent objects whose events carry their metadata rows, and the billing path caches
 * each ProductDetails in the manager's cache map before reporting.
 */
package app.billing2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import metrics.DropReason;
import persistence.DatabaseCallback;
import persistence.MetadataEntry;
import persistence.SqlEventStore;
import persistence.StoreConfig;
import persistence.StoredEvent;
import runtime.Errors;
import runtime.EventBuilder;
import runtime.PersistedEvent;
import runtime.TransportContext;
import runtime.TransportContextBuilder;
import sync.Task;
import transport.Priority;
import upload.EventStoreHolder;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ProductsResponseHandler implements ProductDetailsResponseListener, Task, DatabaseCallback {

    /**
     * Selects the execute branch: 1 deletes events and any other value records dropped-event
     * counts; apply and onProductDetailsResponse ignore it.
     */
    public final int type;

    /**
     * Cast per entry point: an EventStoreHolder in execute, a SqlEventStore in apply, a
     * BillingManager in the billing callback.
     */
    public final Object target;
    /**
     * Also cast per entry point: an Iterable of event ids or a HashMap of log source to Integer
     * count in execute, the TransportContext in apply, the product type string in the billing
     * callback.
     */
    public final Object value;

    public ProductsResponseHandler(int type, Object target, Object value) {
        this.type = type;
        this.target = target;
        this.value = value;
    }

    @Override
    public Object execute() {
        switch (this.type) {
            case 1: {
                EventStoreHolder holder = (EventStoreHolder) this.target;
                Iterable ids = (Iterable) this.value;
                SqlEventStore eventStore = holder.eventStore;
                // The DELETE is skipped for an empty id collection, so no statement with an empty
                // IN list is compiled; the method returns null either way.
                if (ids.iterator().hasNext()) {
                    // SqlEventStore.toIdList turns the ids into the IN clause, and the statement
                    // runs directly on the store's database.
                    String sql = "DELETE FROM events WHERE _id in ".concat(SqlEventStore.toIdList(ids));
                    eventStore.getDatabase().compileStatement(sql).execute();
                }
                return null;
            }
            default: {
                EventStoreHolder holder = (EventStoreHolder) this.target;
                // Each entry maps a log source to an Integer count, and every count is recorded in
                // the metrics store under INVALID_PAYLOD; for example, an entry a=3 records 3
                // drops for source a.
                for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) this.value).entrySet()) {
                    SqlEventStore metricsStore = holder.metricsStore;
                    long count = ((Integer) entry.getValue()).intValue();
                    String logSource = (String) entry.getKey();
                    metricsStore.recordDroppedEvent(count, DropReason.INVALID_PAYLOD, logSource);
                }
                return null;
            }
        }
    }

    // Loads events for the context, fills the batch with events of other priorities, then attaches their metadata.
    @Override
    public Object apply(Object obj) {
        SqlEventStore eventStore = (SqlEventStore) this.target;
        TransportContext transportContext = (TransportContext) this.value;
        SQLiteDatabase database = (SQLiteDatabase) obj;
        StoreConfig config = eventStore.config;
        // The first load uses the requested context at the full loadBatchSize, so events of its
        // own priority fill the batch before any other priority.
        ArrayList list = eventStore.loadEvents(database, transportContext, config.loadBatchSize);
        // Leftover capacity goes to the other priorities in Priority.values() order. For example,
        // with a batch size of 200 and 150 events loaded, the next priority may add at most 50,
        // and once the list holds 200 the loop stops.
        for (Priority priority : Priority.values()) {
            if (priority != transportContext.priority) {
                int remaining = config.loadBatchSize - list.size();
                if (remaining <= 0) {
                    break;
                }
                // Each extra load uses a context equal to the original except for its priority, so
                // only events for the same backend and extras are added.
                TransportContextBuilder contextBuilder = TransportContext.builder();
                contextBuilder.setBackendName(transportContext.backendName);
                // If a null priority were reached, Errors.nullValue is called and the method
                // returns null instead of a list.
                if (priority == null) {
                    Errors.nullValue("Null priority");
                    return null;
                }
                contextBuilder.priority = priority;
                contextBuilder.extras = transportContext.extras;
                list.addAll(eventStore.loadEvents(database, contextBuilder.build(), remaining));
            }
        }
        HashMap metadataById = new HashMap<>();
        // Builds a literal IN list from the collected ids; for example, ids 4, 7 and 9 give
        // event_id IN (4,7,9), with no comma after the last id.
        StringBuilder selection = new StringBuilder("event_id IN (");
        for (int i = 0; i < list.size(); i++) {
            selection.append(((StoredEvent) list.get(i)).id);
            if (i < list.size() - 1) {
                selection.append(',');
            }
        }
        StringBuilder fullSelection = selection.append(')');
        // One query fetches the metadata for the whole batch instead of one query per event.
        Cursor cursor = database.query("event_metadata", new String[]{"event_id", "name", "value"}, fullSelection.toString(),
                null, null, null, null);
        try {
            // Rows are grouped by event id into sets of MetadataEntry, and each set is created the
            // first time its id appears.
            while (cursor.moveToNext()) {
                long eventId = cursor.getLong(0);
                Set set = (Set) metadataById.get(eventId);
                if (set == null) {
                    set = new HashSet<>();
                    metadataById.put(eventId, set);
                }
                set.add(new MetadataEntry(cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            cursor.close();
        }
        // An event that has metadata is rebuilt through toBuilder and replaced in place through
        // the list iterator, which keeps the batch order. Events without metadata rows stay as
        // loaded.
        ListIterator iterator = list.listIterator();
        while (iterator.hasNext()) {
            StoredEvent storedEvent = (StoredEvent) iterator.next();
            long id = storedEvent.id;
            if (!metadataById.containsKey(id)) {
                continue;
            }
            EventBuilder eventBuilder = storedEvent.event.toBuilder();
            for (MetadataEntry entry : (Set<MetadataEntry>) metadataById.get(id)) {
                eventBuilder.addMetadata(entry.name, entry.value);
            }
            TransportContext eventContext = storedEvent.transportContext;
            PersistedEvent persistedEvent = eventBuilder.build();
            // The replacement keeps the original id and transport context; only the event gains
            // the metadata.
            iterator.set(new StoredEvent(id, eventContext, persistedEvent));
        }
        return list;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
        try {
            BillingManager billingManager = (BillingManager) this.target;
            String productType = (String) this.value;
            List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
            JSONArray products = new JSONArray();
            // Response code 0 is the billing library's OK. Only then are products cached and
            // described; any other code goes to the error report below.
            if (billingResult.getResponseCode() == 0) {
                for (ProductDetails productDetails : productDetailsList) {
                    // Each product is cached in cache under its product id, replacing any
                    // earlier entry with the same id.
                    billingManager.cache.put(productDetails.getProductId(), productDetails);
                    // The common fields are written first; the price fields added next depend on
                    // whether the product is a subscription.
                    JSONObject product = new JSONObject().put("productId", productDetails.getProductId()).put("productType", productDetails.getProductType()).put("title", productDetails.getTitle()).put("name", productDetails.getName()).put("description", productDetails.getDescription());
                    // "subs" is the billing library's subscription product type; every other type
                    // takes the one-time purchase path.
                    if (Intrinsics.areEqual(productDetails.getProductType(), "subs")) {
                        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
                        // Only the first subscription offer is reported; a null or empty offer
                        // list leaves offerDetails null.
                        ProductDetails.SubscriptionOfferDetails offerDetails = subscriptionOfferDetails != null ? (ProductDetails.SubscriptionOfferDetails) CollectionsKt.firstOrNull(subscriptionOfferDetails) : null;
                        ProductDetails.PricingPhases pricingPhases;
                        List<ProductDetails.PricingPhase> pricingPhaseList;
                        ProductDetails.PricingPhase pricingPhase;
                        if (offerDetails != null && (pricingPhases = offerDetails.getPricingPhases()) != null
                                && (pricingPhaseList = pricingPhases.getPricingPhaseList()) != null) {
                            // The last pricing phase of that offer supplies the price. For phases
                            // [trial, regular] the regular phase is used; an empty list gives no
                            // phase.
                            pricingPhase = pricingPhaseList.isEmpty() ? null : pricingPhaseList.get(pricingPhaseList.size() - 1);
                        } else {
                            pricingPhase = null;
                        }
                        // Missing strings become empty strings and a missing price becomes 0
                        // micros, so every subscription entry has the same keys.
                        String offerToken = offerDetails != null ? offerDetails.getOfferToken() : null;
                        if (offerToken == null) {
                            offerToken = "";
                        }
                        product.put("offerToken", offerToken);
                        String basePlanId = offerDetails != null ? offerDetails.getBasePlanId() : null;
                        if (basePlanId == null) {
                            basePlanId = "";
                        }
                        product.put("basePlanId", basePlanId);
                        String formattedPrice = pricingPhase != null ? pricingPhase.getFormattedPrice() : null;
                        if (formattedPrice == null) {
                            formattedPrice = "";
                        }
                        product.put("formattedPrice", formattedPrice);
                        product.put("priceAmountMicros", pricingPhase != null ? pricingPhase.getPriceAmountMicros() : 0L);
                        String priceCurrencyCode = pricingPhase != null ? pricingPhase.getPriceCurrencyCode() : null;
                        if (priceCurrencyCode == null) {
                            priceCurrencyCode = "";
                        }
                        product.put("priceCurrencyCode", priceCurrencyCode);
                        String billingPeriod = pricingPhase != null ? pricingPhase.getBillingPeriod() : null;
                        if (billingPeriod == null) {
                            billingPeriod = "";
                        }
                        product.put("billingPeriod", billingPeriod);
                    } else {
                        // The single one-time offer is preferred; when it is null, the first entry
                        // of the offer list is used instead.
                        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                        if (oneTimePurchaseOfferDetails == null) {
                            List<ProductDetails.OneTimePurchaseOfferDetails> oneTimePurchaseOfferDetailsList = productDetails.getOneTimePurchaseOfferDetailsList();
                            oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetailsList != null ? (ProductDetails.OneTimePurchaseOfferDetails) CollectionsKt.firstOrNull(oneTimePurchaseOfferDetailsList) : null;
                        }
                        String formattedPrice = oneTimePurchaseOfferDetails != null ? oneTimePurchaseOfferDetails.getFormattedPrice() : null;
                        if (formattedPrice == null) {
                            formattedPrice = "";
                        }
                        product.put("formattedPrice", formattedPrice);
                        product.put("priceAmountMicros", oneTimePurchaseOfferDetails != null ? oneTimePurchaseOfferDetails.getPriceAmountMicros() : 0L);
                        String priceCurrencyCode = oneTimePurchaseOfferDetails != null ? oneTimePurchaseOfferDetails.getPriceCurrencyCode() : null;
                        if (priceCurrencyCode == null) {
                            priceCurrencyCode = "";
                        }
                        product.put("priceCurrencyCode", priceCurrencyCode);
                    }
                    products.put(product);
                }
                // The success event carries the queried product type and every product. The method
                // then returns, so the error event is not also sent.
                JSONObject response = new JSONObject().put("status", "OK").put("ok", true).put("productType", productType).put("products", products);
                billingManager.emit("onPelroBexPlayProducts", "pelrobex:play-products", response);
                return;
            }
            String debugMessage = billingResult.getDebugMessage();
            // A blank debug message is replaced by a fixed text, so the error field is never
            // blank.
            String message = StringsKt.isBlank(debugMessage) ? "Failed to query Google Play products." : debugMessage;
            // The error event carries the response code and an empty products array, so listeners
            // find a products key on both paths.
            JSONObject response = new JSONObject().put("status", "ERROR").put("ok", false).put("responseCode", billingResult.getResponseCode()).put("products", products).put("error", message);
            billingManager.emit("onPelroBexPlayProducts", "pelrobex:play-products", response);
        } catch (Throwable thrown) {
            // Any throwable, including a JSONException from put, is rethrown unchanged rather than
            // wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
