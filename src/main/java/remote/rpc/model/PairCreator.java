package remote.rpc.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class PairCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int header = com.norvoro.sodex.gms.common.internal.h0.b_2.v(parcel);
        String valueA = null;
        String valueB = null;
        // header marks where this object's fields end, and reading stops there.
        while(parcel.dataPosition() < header) {
            int currentHeader = com.norvoro.sodex.gms.common.internal.h0.b_2.o(parcel);
            // Field 2 fills valueA and field 3 fills valueB. Any other id is skipped, an absent
            // field stays null, and a repeated id keeps the last value.
            switch(com.norvoro.sodex.gms.common.internal.h0.b_2.k(currentHeader)) {
                case 2:
                    valueA = com.norvoro.sodex.gms.common.internal.h0.b_2.e(parcel, currentHeader);
                    break;
                case 3:
                    valueB = com.norvoro.sodex.gms.common.internal.h0.b_2.e(parcel, currentHeader);
                    break;
                default:
                    com.norvoro.sodex.gms.common.internal.h0.b_2.u(parcel, currentHeader);
            }
        }

        com.norvoro.sodex.gms.common.internal.h0.b_2.j(parcel, header);
        return new PairResult(valueA, valueB);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PairResult[size];
    }
}
