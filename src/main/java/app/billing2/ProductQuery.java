/*
 * Runs after the billing client reports whether it is usable, and moves one purchase request
 * forward. If billing is available it either buys from cached product details or asks Play Billing
 * for them first. If not, it sends an error object to the page through the parent's emitPurchase.
 */
package app.billing2;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.Objects;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ProductQuery implements Function1<Boolean, Unit> {
  public final BillingManager parent;
  public final String pid;
  public final String type;
  public final String extra;

  public ProductQuery(BillingManager parent, String pid, String type, String extra) {
    this.parent = parent;
    this.pid = pid;
    this.type = type;
    this.extra = extra;
  }

  @Override
  public final Unit invoke(Boolean available) {
    try {
      if (available) {
          ProductDetails cached = (ProductDetails) parent.cache.get(pid);
          // A cached entry stored under a different product type is treated as missing and queried
          // again.
          if (cached == null || !Objects.equals(cached.getProductType(), type)) {
              QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                      .setProductId(pid).setProductType(type).build();
              QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                      .setProductList(Collections.singletonList(product)).build();
              // The reply goes to EventStoreTask with the same product id and extra, so the
              // purchase continues once details arrive.
              parent.billingClient.queryProductDetailsAsync(params,
                      new EventStoreTask(parent, pid, extra, 0));
          } else {
              parent.launchPurchaseFlow(cached, extra);
          }
      } else {
          // The JSON carries status, ok and productId, so the page can match the failure to the
          // product it asked for.
          JSONObject error = new JSONObject().put("status", "ERROR").put("ok", false).put("productId", pid)
                  .put("error", "Google Play Billing is unavailable on this device.");
          parent.emitPurchase(error);
      }
      return Unit.INSTANCE;
    } catch (Throwable thrown) {
      // JSONObject.put declares JSONException, which invoke cannot declare, so the original
      // throwable is passed upward unwrapped.
      throw rethrow(thrown);
    }
  }

  // Rethrows checked exceptions unchanged.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast lets any throwable leave the method without wrapping; it never returns,
    // and the RuntimeException return type lets callers write throw.
    throw (T) thrown;
  }
}
