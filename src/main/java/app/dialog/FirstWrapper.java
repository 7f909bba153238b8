package app.dialog;

/**
 * The first entry of WrapperTable: hands back the bytes it was made with.
 */
final class FirstWrapper extends WeakCachedBytes {
    private final byte[] bytes;

    FirstWrapper(byte[] bytes) {
        super(bytes);
        this.bytes = bytes;
    }

    @Override
    protected byte[] computeBytes() {
        return bytes;
    }
}
