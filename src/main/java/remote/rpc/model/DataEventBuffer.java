/*
 * Carries a status code, a timestamp and two DataHolder objects across a Parcel and exposes them
 * through getters. Each holder can be closed on its own through its close method.
 */
package remote.rpc.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvoro.sodex.gms.common.data.DataHolder;

public final class DataEventBuffer extends com.norvoro.sodex.gms.common.internal.h0.a_2 {
    public static final Parcelable.Creator<DataEventBuffer> CREATOR = new DataEventBufferCreator();
    private final int statusCode;

    private final DataHolder dataHolder;
    private final long timestamp;
    private final DataHolder metadataHolder;

    public DataEventBuffer(int statusCode,
                                 DataHolder dataHolder,
                                 long timestamp,
                                 DataHolder metadataHolder) {
        this.statusCode = statusCode;
        this.dataHolder = dataHolder;
        this.timestamp = timestamp;
        this.metadataHolder = metadataHolder;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }
    public final int getStatusCode() {
        return this.statusCode;
    }
    public final DataHolder getDataHolder() {
        return this.dataHolder;
    }
    public final DataHolder getMetadataHolder() {
        return this.metadataHolder;
    }
    /**
     * Does nothing when the holder is null, so it can be called on a buffer that carried no data;
     * otherwise it closes the holder only when p0() returns false.
     */
    public final void closeDataHolder() {
        if (this.dataHolder != null && !this.dataHolder.p0()) {
            this.dataHolder.close();
        }
    }
    public final void closeMetadataHolder() {
        if (this.metadataHolder != null && !this.metadataHolder.p0()) {
            this.metadataHolder.close();
        }
    }
    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int header = com.norvoro.sodex.gms.common.internal.h0.c_2.a(out);
        // Fields 2 to 5 in this order form the wire layout; a reader that assigns by field number
        // needs these same numbers, so changing one breaks decoding of existing data.
        com.norvoro.sodex.gms.common.internal.h0.c_2.i(out, 2, this.statusCode);
        com.norvoro.sodex.gms.common.internal.h0.c_2.m(out, 3, this.dataHolder, flags, false);
        com.norvoro.sodex.gms.common.internal.h0.c_2.k(out, 4, this.timestamp);
        com.norvoro.sodex.gms.common.internal.h0.c_2.m(out, 5, this.metadataHolder, flags, false);
        com.norvoro.sodex.gms.common.internal.h0.c_2.b(out, header);
    }
}
