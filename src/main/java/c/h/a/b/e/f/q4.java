/*
 * Runnable that captures an o4 and a ComponentName and, when run, passes that component to C on
 * the o4's field M.
 */
package c.h.a.b.e.f;

import android.content.ComponentName;

final class q4 implements Runnable {

    private final o4 L;
    private final ComponentName K;

    q4(o4 connection, ComponentName componentName) {
        this.L = connection;
        this.K = componentName;
    }

    @Override
    public final void run() {
        o4 connection = this.L;
        ComponentName componentName = this.K;
        connection.M.C(componentName);
    }
}
