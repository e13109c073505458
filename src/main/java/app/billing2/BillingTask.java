/*
 * A deferred billing step whose action code decides both the call and how data is read. Action 0
 * waits for the client through whenReady with a product-details callback; any other code launches
 * a purchase at once.
 */
package app.billing2;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BillingTask implements Function0<Unit> {
  public final int action;
  public final BillingManager owner;
  public final Object data;
  public final String extra;

  public BillingTask(BillingManager owner, Object data, String extra, int action) {
    this.action = action;
    this.owner = owner;
    this.data = data;
    this.extra = extra;
  }

  @Override
  public final Unit invoke() {
    switch (this.action) {
      case 0:
        // For action 0, data must be a List.
        this.owner.whenReady(new ProductQueryCallback(this.owner, (List) this.data, this.extra));
        break;
      default:
        // Any action other than 0 needs data to be ProductDetails, or the cast throws
        // ClassCastException.
        this.owner.launchPurchaseFlow((ProductDetails) this.data, this.extra);
        break;
    }
    return Unit.INSTANCE;
  }
}
