/*
 * Builds the intent that opens a link in a custom tab: an ACTION_VIEW intent carrying the
 * custom-tabs session extra (no session), so a browser that supports custom tabs shows it as one.
 * build() hands it on as an h0_2 whose b is the intent and c the start options (none).
 */
package tabs;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.h0_2;

public final class TabsIntentBuilder {
    public final Intent intent = new Intent(Intent.ACTION_VIEW);

    public TabsIntentBuilder() {
        Bundle extras = new Bundle();
        extras.putBinder("android.support.customtabs.extra.SESSION", null);
        intent.putExtras(extras);
    }

    public final h0_2 build() {
        return new h0_2(intent, null);
    }
}
