/*
 * Runnable that passes the captured boolean to o0 on the captured c3 when run.
 */
package c.h.a.b.e.f;

final class r3 implements Runnable {

    private final c3 L;
    private final boolean K;

    r3(c3 owner, boolean enabled) {
        this.L = owner;
        this.K = enabled;
    }

    @Override
    public final void run() {
        L.o0(K);
    }
}
