/*
 * Rebuilds a DataBundle from a Parcel by reading numbered fields in whatever order they appear,
 * then calling the eleven-argument constructor. Field numbers 2 to 12 each map to one constructor
 * argument, the same numbering DataBundle.writeToParcel uses.
 */
package remote.rpc.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvoro.sodex.gms.common.data.DataHolder;

import java.util.ArrayList;

public final class DataBundleCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int header = com.norvoro.sodex.gms.common.internal.h0.b_2.v(parcel);
        // Every value starts as null or zero, so a field that is absent from the Parcel reaches
        // the DataBundle as null or 0 instead of causing a failure.
        String id = null;
        DataHolder dataHolder = null;
        String type = null;
        String title = null;
        String subtitle = null;
        ArrayList<String> tags = null;
        ArrayList<ItemData> items = null;
        long timestamp = 0;
        int priority = 0;
        int flagA = 0;
        int flagB = 0;

        // The value read at the start serves as the end position: reading continues while the
        // Parcel's position is below it, so fields can arrive in any order, and a repeated number
        // overwrites the earlier value.
        while(parcel.dataPosition() < header) {
            int currentHeader = com.norvoro.sodex.gms.common.internal.h0.b_2.o(parcel);
            // The switch keys on the number taken from each field header; for example, a header
            // numbered 9 fills priority, and one numbered 10 fills items through ItemData.CREATOR.
            switch(com.norvoro.sodex.gms.common.internal.h0.b_2.k(currentHeader)) {
                case 2:
                    id = com.norvoro.sodex.gms.common.internal.h0.b_2.e(parcel, currentHeader);
                    break;
                case 3:
                    timestamp = com.norvoro.sodex.gms.common.internal.h0.b_2.r(parcel, currentHeader);
                    break;
                case 4:
                    dataHolder = com.norvoro.sodex.gms.common.internal.h0.b_2.d(parcel, currentHeader, DataHolder.CREATOR);
                    break;
                case 5:
                    type = com.norvoro.sodex.gms.common.internal.h0.b_2.e(parcel, currentHeader);
                    break;
                case 6:
                    title = com.norvoro.sodex.gms.common.internal.h0.b_2.e(parcel, currentHeader);
                    break;
                case 7:
                    subtitle = com.norvoro.sodex.gms.common.internal.h0.b_2.e(parcel, currentHeader);
                    break;
                case 8:
                    tags = com.norvoro.sodex.gms.common.internal.h0.b_2.g(parcel, currentHeader);
                    break;
                case 9:
                    priority = com.norvoro.sodex.gms.common.internal.h0.b_2.q(parcel, currentHeader);
                    break;
                case 10:
                    items = com.norvoro.sodex.gms.common.internal.h0.b_2.i(parcel, currentHeader, ItemData.CREATOR);
                    break;
                case 11:
                    flagA = com.norvoro.sodex.gms.common.internal.h0.b_2.q(parcel, currentHeader);
                    break;
                case 12:
                    flagB = com.norvoro.sodex.gms.common.internal.h0.b_2.q(parcel, currentHeader);
                    break;
                default:
                    // Numbers with no case land here and assign nothing, so a Parcel that carries
                    // extra fields still yields a DataBundle built from the known ones.
                    com.norvoro.sodex.gms.common.internal.h0.b_2.u(parcel, currentHeader);
            }
        }

        com.norvoro.sodex.gms.common.internal.h0.b_2.j(parcel, header);
        return new DataBundle(id, timestamp, dataHolder, type, title, subtitle, tags, priority, items, flagA, flagB);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DataBundle[size];
    }
}
