package app.dialog;

/**
 * The second entry of WrapperTable: hands back the bytes it was made with.
 */
final class SecondWrapper extends WeakCachedBytes {
    private final byte[] bytes;

    SecondWrapper(byte[] bytes) {
        super(bytes);
        this.bytes = bytes;
    }

    @Override
    protected byte[] computeBytes() {
        return bytes;
    }
}
