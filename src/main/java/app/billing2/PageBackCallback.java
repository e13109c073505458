/*
 * The activity's back callback. A back press asks the page first: it evaluates
 * window.onPelroBexBack() when the page defines it and answers its result as true or false (false
 * when the page has no handler or it throws). BackPressCallback then acts on that answer.
 */
package app.billing2;

import androidx.activity.OnBackPressedCallback;

import net.pelrobex.app.MainActivity;

public final class PageBackCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public PageBackCallback(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        activity.webView.evaluateJavascript("(function(){try{if(typeof window.onPelroBexBack==='function'){return !!window.onPelroBexBack();}}catch(e){}return false;})();",
                new BackPressCallback(this, activity));
    }
}
