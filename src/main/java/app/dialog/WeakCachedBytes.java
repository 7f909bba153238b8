/*
 * Lazily computes a blob's bytes and holds them only through a weak reference, so the garbage
 * collector may drop them and a later call recomputes them.
 */
package app.dialog;

import java.lang.ref.WeakReference;

abstract class WeakCachedBytes extends Blobs.Blob {
    /**
     * A shared reference to null, so the first getBytes call always computes.
     */
    private static final WeakReference<byte[]> EMPTY_REF = new WeakReference<>(null);
    private WeakReference<byte[]> cachedBytes = EMPTY_REF;

    WeakCachedBytes(byte[] bArr) {
        super(bArr);
    }

    @Override
    final byte[] getBytes() {
        // Locking on the instance stops concurrent callers from computing twice while a cached
        // value is still held.
        synchronized (this) {
            byte[] bytes = cachedBytes.get();
            if (bytes == null) {
                bytes = computeBytes();
                cachedBytes = new WeakReference<>(bytes);
            }
            return bytes;
        }
    }

    protected abstract byte[] computeBytes();
}
