/*
 * Runs when BillingManager.whenReady reports the connection state for a product-details query.
 * When not connected it emits an ERROR payload with an empty products array on the products
 * callback and event. Otherwise it builds one query entry per id, all with the single productType,
 * and starts queryProductDetailsAsync. ProductsResponseHandler receives the reply, with the same
 * productType passed along.
 */
package app.billing2;

import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class ProductQueryCallback implements Function1<Object, Object> {

    public final BillingManager billing;
    /**
     * Raw list of product ids; each element is cast to String, so any other element type fails
     * with ClassCastException.
     */
    public final List productIds;
    public final String productType;

    public ProductQueryCallback(
            BillingManager billing,
            List productIds,
            String productType
    ) {
        this.billing = billing;
        this.productIds = productIds;
        this.productType = productType;
    }

    @Override
    public final Object invoke(Object ok) {
        try {
            boolean connected = (Boolean) ok;

            // The products key is present even on failure, as an empty array.
            if (!connected) {
                JSONObject payload =
                        new JSONObject()
                                .put("status", "ERROR")
                                .put("ok", false)
                                .put("products", new JSONArray())
                                .put(
                                        "error",
                                        "Google Play Billing is unavailable on this device."
                                );

                payload.getClass();

                billing.emit(
                        "onPelroBexPlayProducts",
                        "pelrobex:play-products",
                        payload
                );

                return Unit.INSTANCE;
            }

            List rawProductIds = productIds;

            ArrayList<QueryProductDetailsParams.Product> products =
                    new ArrayList<>(
                            CollectionsKt.collectionSizeOrDefault(rawProductIds, 10)
                    );

            Iterator iterator = rawProductIds.iterator();

            // Every id gets the same productType, so subscriptions and one-time products need
            // separate queries.
            while (iterator.hasNext()) {
                String productId = (String) iterator.next();

                QueryProductDetailsParams.Product product =
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(productType)
                                .build();

                products.add(product);
            }

            QueryProductDetailsParams params =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(products)
                            .build();

            params.getClass();

            ProductsResponseHandler responseHandler =
                    new ProductsResponseHandler(
                            0,
                            billing,
                            productType
                    );

            billing.billingClient.queryProductDetailsAsync(
                    params,
                    responseHandler
            );

            return Unit.INSTANCE;
        } catch (JSONException e) {
            // JSONException from building the payload is rethrown unchecked, since invoke cannot
            // declare it.
            throw rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
