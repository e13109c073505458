/*
 * A small object with two roles. For the splash screen (made with the activity), e() installs it
 * over the activity's content view and f(condition) holds the first frame while
 * condition.isAllowed() is true. For transport backends (made with a Context), c(name) gives the
 * factory that serves the named backend.
 */
package androidx.activity;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.datatransport.cct.CctBackendFactory;

import conditions.BooleanCondition;

public class h0_2 {
    public Object a;
    public View content;

    public h0_2(Context context) {
        this.a = context;
    }

    public final void e() {
        // The splash covers the window's content view; the decor is made here if not yet there.
        this.content = ((Activity) this.a).findViewById(android.R.id.content);
    }

    public final void f(final BooleanCondition condition) {
        final View view = this.content;
        // A pre-draw listener that answers false cancels the frame, so the splash stays until the
        // condition turns false; then the listener removes itself and drawing goes on.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (condition.isAllowed()) {
                    return false;
                }
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    public final CctBackendFactory c(String name) {
        // Only the "cct" backend is known; any other name has no factory.
        return "cct".equals(name) ? new CctBackendFactory() : null;
    }
}
