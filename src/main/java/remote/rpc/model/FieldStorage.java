/*
 * Holds the data for one field number, either as a typed value or as a list of raw tag/bytes
 * entries. Serialization works on the entries only: getSerializedSize and writeTo throw when a
 * value is set, and toByteArray relies on both to fill an exactly sized buffer. Equality compares
 * typed values first, then entry lists, then serialized bytes, while hashCode is computed from the
 * serialized bytes.
 */
package remote.rpc.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class FieldStorage implements Cloneable {
    private TypeKey<?, ?> type;
    private Object value;
    private List<TagValue> entries = new ArrayList<TagValue>();

    /**
     * The array is sized from getSerializedSize before writeTo fills it, so the two methods have
     * to count exactly the same bytes.
     */
    private final byte[] toByteArray() throws IOException {
        byte[] result = new byte[this.getSerializedSize()];
        OutputStreamWriter ow = OutputStreamWriter.newInstance(result);
        this.writeTo(ow);
        return result;
    }

    /**
     * TagValue objects in the entries list are shared with the original, but array values are
     * cloned and message values are cloned through MessageBase.clone, so changing the copy's
     * arrays or messages leaves this one untouched.
     */
    private final FieldStorage copyField() {
        FieldStorage impl;
        impl = new FieldStorage();
        try {
            if (this.entries == null) {
                impl.entries = null;
            } else {
                impl.entries.addAll(this.entries);
            }

            if (this.value == null) {
                return impl;
            } else if (value instanceof MessageBase) {
                MessageBase m = (MessageBase) value;
                impl.value = (MessageBase) m.clone();
                return impl;
            } else if (this.value instanceof byte[]) {
                impl.value = ((byte[]) this.value).clone();

                return impl;
            } else if (this.value instanceof byte[][]) {
                // The outer array is new and each inner byte array is cloned, so neither level is
                // shared with the original.
                byte[][] c = (byte[][]) this.value;
                byte[][] d = new byte[c.length][];
                impl.value = d;

                for (int i = 0; i < c.length; i++) {
                    d[i] = c[i].clone();
                }
            } else if (this.value instanceof boolean[]) {
                impl.value = ((boolean[]) this.value).clone();
               return impl;
            } else if (this.value instanceof int[]) {
                impl.value = ((int[]) this.value).clone();
                return impl;
            } else if (this.value instanceof long[]) {
                impl.value = ((long[]) this.value).clone();
                return impl;
            } else if (this.value instanceof float[]) {
                impl.value = ((float[]) this.value).clone();
                return impl;
            } else if (this.value instanceof double[]) {
                impl.value = ((double[]) this.value).clone();
                return impl;
            } else if (this.value instanceof MessageBase[]) {
                MessageBase[] array = (MessageBase[]) this.value;
                MessageBase[] nfs = new MessageBase[array.length];
                impl.value = nfs;
                for (int i = 0; i < array.length; i++) {
                    nfs[i] = (MessageBase) array[i].clone();
                }
            }

            return impl;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }


    final void writeTo(OutputStreamWriter out) throws IOException {
        // Only raw tag/bytes entries can be written.
        if (this.value != null) {
            throw new NoSuchMethodError();
        }
        for (TagValue entry : this.entries) {
            // Each entry is written as its tag followed by its stored bytes, which is the same
            // per-entry sum that getSerializedSize counts.
            out.writeTag(entry.tag);
            out.writeRawBytes(entry.bytes);
        }

    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return this.copyField();
    }

    /**
     * There are three cases. While an entries list exists, the entry is appended. When entries is
     * null and value is a message, the bytes are merged into it as a length-prefixed message and
     * the list stays null. Any other state throws.
     */
    final void addEntry(TagValue entry) throws IOException {
        if (this.entries != null) {
            this.entries.add(entry);
        } else if (this.value instanceof MessageBase) {
            InputStreamReader2 reader = InputStreamReader2.newInstance(entry.bytes, 0, entry.bytes.length);
            // Checks that the length prefix covers exactly the rest of the bytes: for 6 bytes with
            // a prefix of 5 that occupies one byte, 5 == 6 - 1 passes, while a prefix of 7 throws
            // truncatedMessage.
            int len = reader.readLength();
            if (len != entry.bytes.length
                    - OutputStreamWriter.computeVarintSize(len)) {
                throw ParseErrors.truncatedMessage();
            }

            this.value = ((MessageBase) this.value).mergeFrom(reader);
            this.entries = null;
        } else {
            boolean isMessageArray = this.value instanceof MessageBase[];
            Collections.singletonList(entry);
            if (isMessageArray) {
                throw new NoSuchMethodError();
            }
            throw new NoSuchMethodError();
        }

    }

    @Override
    public final boolean equals(Object val) {
        if (val == this) {
            return true;
        } else {
            if (!(val instanceof FieldStorage)) {
                return false;
            } else {
                FieldStorage fs = (FieldStorage) val;
                // When both sides hold typed values, they need the same TypeKey instance;
                // javaClass then chooses between plain equals and an element-wise Arrays
                // comparison matched to the primitive array type, with deepEquals for object
                // arrays such as message arrays.
                if (this.value != null && fs.value != null) {
                    if (this.type != fs.type) {
                        return false;
                    } else if (!this.type.javaClass.isArray()) {
                        return this.value.equals(fs.value);
                    } else {
                        return this.value instanceof byte[] ? Arrays.equals((byte[]) this.value, (byte[]) fs.value) :
                                (this.value instanceof int[] ? Arrays.equals((int[]) this.value, (int[]) fs.value) :
                                        (this.value instanceof long[] ? Arrays.equals((long[]) this.value, (long[]) fs.value) :
                                                (this.value instanceof float[] ? Arrays.equals((float[]) this.value, (float[]) fs.value) :
                                                        (this.value instanceof double[] ? Arrays.equals((double[]) this.value, (double[]) fs.value) : (this.value instanceof boolean[] ?
                                                                Arrays.equals((boolean[]) this.value, (boolean[]) fs.value) : Arrays.deepEquals((Object[]) ((Object[]) this.value), (Object[]) ((Object[]) fs.value)))))));
                    }
                } else if (this.entries != null && fs.entries != null) {
                    // When both sides have entry lists, the lists compare element by element using
                    // TagValue equality.
                    return this.entries.equals(fs.entries);
                } else {
                    // Otherwise both sides are serialized and compared byte by byte, and an
                    // IOException from serializing becomes an IllegalStateException.
                    try {
                        return Arrays.equals(this.toByteArray(), fs.toByteArray());
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    final int getSerializedSize() {
        if (this.value != null) {
            throw new NoSuchMethodError();
        }
        int size = 0;
        // Each entry adds the encoded size of its tag plus its raw byte count, matching what
        // writeTo emits.
        for (TagValue entry : this.entries) {
            size += OutputStreamWriter.computeTagSize(entry.tag) + 0 + entry.bytes.length;
        }

        return size;
    }
    @Override
    public final int hashCode() {
        // The hash comes from the serialized bytes, so it needs writeTo to succeed, and an
        // IOException is rethrown unchecked.
        int result = 17;
        try {
            byte[] b = this.toByteArray();
            result = Arrays.hashCode(b);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        return 527 + result;
    }
}
