/*
 * Runnable that holds the o4's lock and calls access$6100 with false. Unless M.B() returns true,
 * it then logs the connection and hands the r0 service to M.G.
 */
package c.h.a.b.e.f;

final class r4 implements Runnable {

    private final r0 K;
    private final o4 L;

    r4(o4 connection, r0 service) {
        this.L = connection;
        this.K = service;
    }

    @Override
    public final void run() {
        final o4 connection = this.L;
        synchronized (connection) {
            o4.access$6100(this.L, false);
            if (!this.L.M.B()) {
                this.L.M.c().R().a("Connected to remote service");
                this.L.M.G(this.K);
            }
        }
    }
}
