package app.dialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Holders of certificate bytes (WrapperTable, WeakCachedBytes). Two blobs are equal when their
 * bytes are equal.
 */
final class Blobs {

    private Blobs() {
    }

    abstract static class Blob {
        private final int hash;

        Blob(byte[] bytes) {
            hash = Arrays.hashCode(bytes);
        }

        abstract byte[] getBytes();

        /**
         * Each char of the string is one byte (ISO-8859-1).
         */
        static byte[] toBytes(String value) {
            return value.getBytes(StandardCharsets.ISO_8859_1);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Blob)) {
                return false;
            }
            Blob blob = (Blob) other;
            return blob.hashCode() == hash && Arrays.equals(blob.getBytes(), getBytes());
        }
    }
}
