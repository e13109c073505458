/*
 * Function reference of arity 0 bound to the MainActivity: a() (and invoke()) answer its
 * activeFrameUrl(), the URL of the page the WebView shows. The bridge reads it off the main thread.
 */
package androidx.activity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

import net.pelrobex.app.MainActivity;

public final class i0_2 extends FunctionReferenceImpl implements Function0 {
    public i0_2(int arity, MainActivity receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }

    public final Object a() {
        return ((MainActivity) this.receiver).activeFrameUrl();
    }

    @Override
    public final Object invoke() {
        return a();
    }
}
