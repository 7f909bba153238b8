/*
 * Message base that keeps the fields it does not parse as raw bytes, grouped by field number in a
 * SparseFieldArray, and writes and sizes them back out. parseUnknownField fills the array during
 * parsing; writeTo and getSerializedSize then walk it by index, which is ascending field number.
 */
package remote.rpc.model;

import java.io.IOException;

public abstract class ExtendableMessage<M extends ExtendableMessage<M>> extends MessageBase {
    protected SparseFieldArray extensions;

    @Override
    public void writeTo(OutputStreamWriter ow) throws IOException {
        if (this.extensions != null) {
            for (int i = 0; i < this.extensions.size(); ++i) {
                extensions.valueAt(i).writeTo(ow);
            }
        }
    }

    @Override
    public final MessageBase copyMessage() throws CloneNotSupportedException {
        return (ExtendableMessage<M>) this.clone();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Calls the superclass copyMessage, not this class's, because copyMessage here calls clone
        // and would recurse without end.
        ExtendableMessage<M> copy = (ExtendableMessage<M>) super.copyMessage();
        FieldUtils.copyInto(this, copy);
        return copy;
    }

    @Override
    protected int getSerializedSize() {
        int size = 0;

        if (this.extensions != null) {
            for (int i = 0; i < this.extensions.size(); ++i) {
                size += extensions.valueAt(i).getSerializedSize();
            }
        }

        return size;
    }

    protected final boolean parseUnknownField(InputStreamReader2 ir, int value) throws IOException {
        // The start position is kept so the bytes the reader moves over while skipping can be
        // copied into the stored entry; a false result from skipField stores nothing.
        int position = ir.getPosition();
        if (!ir.skipField(value)) {
            return false;
        } else {
            // Drops the low three bits of the wire tag to get the field number, so tag 42 gives
            // field 5, and repeated occurrences of one field share a single FieldStorage.
            int tag = value >>> 3;
            byte[] data = ir.readRawBytes(position, ir.getPosition() - position);
            TagValue found = new TagValue(value, data);
            FieldStorage fs = null;
            if (this.extensions == null) {
                this.extensions = new SparseFieldArray();
            } else {
                fs = this.extensions.get(tag);
            }

            if (fs == null) {
                fs = new FieldStorage();
                this.extensions.put(tag, fs);
            }

            fs.addEntry(found);
            return true;
        }
    }
}
