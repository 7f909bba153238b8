/*
 * Parcelable.Creator that rebuilds a p5 from a tagged-field parcel. It reads field headers until
 * the end bound and stores each known field number in a local. It skips any other number, then
 * passes the locals to the p5 constructor.
 */
package c.h.a.b.e.f;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvoro.sodex.gms.common.internal.safeparcel.b_2;

public final class q5 implements Parcelable.Creator {

    public q5() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The returned position bounds the field loop below, and reading stops once the parcel
        // position reaches it.
        int end = b_2.v(parcel);
        String name = null;
        Long longValue = null;
        Float floatValue = null;
        String stringValue = null;
        String origin = null;
        Double doubleValue = null;
        // Fields missing from the parcel keep these defaults: null for the boxed values and
        // strings, and 0 for timestamp and version.
        long timestamp = 0L;
        int version = 0;
        while(parcel.dataPosition() < end) {
            int header = b_2.o(parcel);
            // Field numbers 1 to 8 map onto the constructor arguments in the same order, and any
            // other number goes to u together with its header.
            switch(b_2.k(header)) {
                case 1: {
                    version = b_2.q(parcel, header);
                    break;
                }
                case 2: {
                    name = b_2.e(parcel, header);
                    break;
                }
                case 3: {
                    timestamp = b_2.r(parcel, header);
                    break;
                }
                case 4: {
                    longValue = b_2.s(parcel, header);
                    break;
                }
                case 5: {
                    floatValue = b_2.n(parcel, header);
                    break;
                }
                case 6: {
                    stringValue = b_2.e(parcel, header);
                    break;
                }
                case 7: {
                    origin = b_2.e(parcel, header);
                    break;
                }
                case 8: {
                    doubleValue = b_2.m(parcel, header);
                    break;
                }
                default: {
                    b_2.u(parcel, header);
                    break;
                }
            }
        }

        b_2.j(parcel, end);
        return new p5(version, name, timestamp, longValue, floatValue, stringValue, origin, doubleValue);
    }

    @Override
    public final Object[] newArray(int size) {
        return new p5[size];
    }
}
