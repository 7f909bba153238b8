/*
 * Runnable that builds a ComponentName from M.a() and the AppMeasurementService class name, then
 * passes it to C on the o4's M.
 */
package c.h.a.b.e.f;

import android.content.ComponentName;

final class s4 implements Runnable {

    private final o4 K;

    s4(o4 connection) {
        this.K = connection;
    }

    @Override
    public final void run() {
        o4 connection = this.K;
        ComponentName componentName = new ComponentName(this.K.M.a(), "com.norvoro.sodex.gms.measurement.AppMeasurementService");
        connection.M.C(componentName);
    }
}
