/*
 * Callable that calls c0 on the owner's a, then returns the bytes from o for the captured event
 * and app id.
 */
package c.h.a.b.e.f;

import java.util.concurrent.Callable;

final class s2 implements Callable<byte[]> {

    private final f2 c_4;
    private final n0 a;
    private final String b;

    s2(f2 owner, n0 event, String appId) {
        this.c_4 = owner;
        this.a = event;
        this.b = appId;
    }

    @Override
    public final byte[] call() throws Exception {
        c_4.a.c0();
        return c_4.a.o(a, b);
    }
}
