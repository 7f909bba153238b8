/*
 * Holds eleven final values that are set only by the constructor, writes them to a Parcel under
 * numbered fields, and is rebuilt by DataBundleCreator through the CREATOR field. The lists and
 * the DataHolder are held by reference.
 */
package remote.rpc.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class DataBundle extends com.norvoro.sodex.gms.common.internal.h0.a_2 {
    public static final Parcelable.Creator<DataBundle> CREATOR = new DataBundleCreator();
    private final String id;
    private final long timestamp;
    private final com.norvoro.sodex.gms.common.data.DataHolder data;
    private final String type;
    private final String title;
    private final String subtitle;
    private final List<String> tags;
    private final int priority;
    private final List<ItemData> items;
    private final int flagsA;
    private final int flagsB;

    public DataBundle(String id, long timestamp, com.norvoro.sodex.gms.common.data.DataHolder data, String type, String title, String subtitle, List<String> tags, int priority, List<ItemData> items, int flagsA, int flagsB) {
        this.id = id;
        this.timestamp = timestamp;
        this.data = data;
        this.type = type;
        this.title = title;
        this.subtitle = subtitle;
        this.tags = tags;
        this.priority = priority;
        this.items = items;
        this.flagsA = flagsA;
        this.flagsB = flagsB;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int header = com.norvoro.sodex.gms.common.internal.h0.c_2.a(out);
        // Field numbers 2 to 12 here must match the cases in DataBundleCreator, which assigns
        // values by number rather than by position; renumbering or retyping a field on one side
        // only puts values into the wrong field or mis-reads them.
        com.norvoro.sodex.gms.common.internal.h0.c_2.n(out, 2, this.id, false);
        com.norvoro.sodex.gms.common.internal.h0.c_2.k(out, 3, this.timestamp);
        com.norvoro.sodex.gms.common.internal.h0.c_2.m(out, 4, this.data, flags, false);
        com.norvoro.sodex.gms.common.internal.h0.c_2.n(out, 5, this.type, false);
        com.norvoro.sodex.gms.common.internal.h0.c_2.n(out, 6, this.title, false);
        com.norvoro.sodex.gms.common.internal.h0.c_2.n(out, 7, this.subtitle, false);
        com.norvoro.sodex.gms.common.internal.h0.c_2.p(out, 8, this.tags, false);
        com.norvoro.sodex.gms.common.internal.h0.c_2.i(out, 9, this.priority);
        com.norvoro.sodex.gms.common.internal.h0.c_2.r(out, 10, this.items, false);
        com.norvoro.sodex.gms.common.internal.h0.c_2.i(out, 11, this.flagsA);
        com.norvoro.sodex.gms.common.internal.h0.c_2.i(out, 12, this.flagsB);
        com.norvoro.sodex.gms.common.internal.h0.c_2.b(out, header);
    }
}
