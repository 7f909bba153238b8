/*
 * Runnable that passes the captured duration to b on s().s of the c3, then logs it through
 * c().R().
 */
package c.h.a.b.e.f;

final class s3 implements Runnable {

    private final c3 L;
    private final long K;

    s3(c3 owner, long durationMillis) {
        this.L = owner;
        this.K = durationMillis;
    }

    @Override
    public final void run() {
        L.s().s.b(K);
        L.c().R().d("Minimum session duration set", K);
    }
}
