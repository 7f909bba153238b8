/*
 * Runnable that calls c0 on the owner's a, then passes the captured n0 event and app id to A.
 */
package c.h.a.b.e.f;

final class r2 implements Runnable {

    private final f2 M;
    private final n0 K;
    private final String L;

    r2(f2 owner, n0 event, String appId) {
        this.M = owner;
        this.K = event;
        this.L = appId;
    }

    @Override
    public final void run() {
        M.a.c0();
        M.a.A(K, L);
    }
}
