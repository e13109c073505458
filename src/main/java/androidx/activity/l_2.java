/*
 * Runnable chosen by kind; kind 2 runs the function it holds, so BillingManager.runOnMainThread
 * can post a task to the main looper.
 */
package androidx.activity;

import kotlin.jvm.functions.Function0;

public final class l_2 implements Runnable {
    public final int kind;
    public final Function0 task;

    public l_2(int kind, Function0 task) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public final void run() {
        if (kind == 2) {
            task.invoke();
        }
    }
}
