/*
 * Function reference of arity 0 bound to the MainActivity: invoke() answers its activeFrameUrl(),
 * the URL of the page the WebView shows. The bridge reads it off the main thread.
 */
package app.billing2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

import net.pelrobex.app.MainActivity;

public final class FrameUrlReference extends FunctionReferenceImpl implements Function0 {
    public FrameUrlReference(int arity, MainActivity receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override
    public final Object invoke() {
        return ((MainActivity) this.receiver).activeFrameUrl();
    }
}
