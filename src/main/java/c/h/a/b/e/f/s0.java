/*
 * Receiving-side stub for the remote interface r0, whose superclass gets the interface descriptor.
 * For each call, e reads the arguments from the request parcel in parameter order and calls the
 * matching abstract r0 method. It then writes an exception-free header and any result to the
 * reply.
 */
package c.h.a.b.e.f;

import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public abstract class s0 extends m6 implements r0 {
    public s0() {
        super("com.norvoro.sodex.gms.measurement.internal.IMeasurementService");
    }

    // Unmarshals each binder transaction code into the matching r0 call.
    @Override
    protected final boolean e(final int code, final Parcel parcel, final Parcel reply, final int flags) throws RemoteException {
        // Codes are listed out of numeric order, and 3, 8 and any code not listed fall to default.
        switch (code) {
            default:
                // Unmatched codes return false and leave reply untouched.
                return false;
            case 1:
                // Arguments are read in the order the sender wrote them, here the n0 event before
                // the s record; reordering either side misreads the parcel.
                this.Y(n6.a(parcel, n0.CREATOR), n6.a(parcel, s.CREATOR));
                reply.writeNoException();
                return true;
            case 2:
                this.h0(n6.a(parcel, p5.CREATOR), n6.a(parcel, s.CREATOR));
                reply.writeNoException();
                return true;
            case 17:
                // The three strings arrive as package name, origin and name, matching the
                // parameter order of Z0.
                final List<w> conditionalPropertiesByOrigin = this.Z0(parcel.readString(), parcel.readString(), parcel.readString());
                reply.writeNoException();
                // writeNoException comes before the list so the caller can read the exception
                // header first.
                reply.writeTypedList(conditionalPropertiesByOrigin);
                return true;
            case 16:
                final List<w> conditionalProperties = this.n1(parcel.readString(), parcel.readString(), n6.a(parcel, s.CREATOR));
                reply.writeNoException();
                reply.writeTypedList(conditionalProperties);
                return true;
            case 15:
                // The value from n6.d is passed as includeAll after the three strings.
                final List<p5> userAttributesByOrigin = this.a0(parcel.readString(), parcel.readString(), parcel.readString(), n6.d(parcel));
                reply.writeNoException();
                reply.writeTypedList(userAttributesByOrigin);
                return true;
            case 14:
                final List<p5> userAttributesFiltered = this.a1(parcel.readString(), parcel.readString(), n6.d(parcel), n6.a(parcel, s.CREATOR));
                reply.writeNoException();
                reply.writeTypedList(userAttributesFiltered);
                return true;
            case 13:
                this.v0(n6.a(parcel, w.CREATOR));
                reply.writeNoException();
                return true;
            case 12:
                this.M(n6.a(parcel, w.CREATOR), n6.a(parcel, s.CREATOR));
                reply.writeNoException();
                return true;
            case 11:
                final String appInstanceId = this.f0(n6.a(parcel, s.CREATOR));
                reply.writeNoException();
                reply.writeString(appInstanceId);
                return true;
            case 10:
                // The long is read first, followed by three strings taken as name, origin and
                // package name, matching the parameters of d1.
                this.d1(parcel.readLong(), parcel.readString(), parcel.readString(), parcel.readString());
                reply.writeNoException();
                return true;
            case 9:
                final byte[] eventBytes = this.t0(n6.a(parcel, n0.CREATOR), parcel.readString());
                reply.writeNoException();
                // The byte array returned by t0 is the only result of code 9.
                reply.writeByteArray(eventBytes);
                return true;
            case 7:
                final List<p5> userAttributes = this.U(n6.a(parcel, s.CREATOR), n6.d(parcel));
                reply.writeNoException();
                reply.writeTypedList(userAttributes);
                return true;
            case 6:
                this.L0(n6.a(parcel, s.CREATOR));
                reply.writeNoException();
                return true;
            case 5:
                this.c1(n6.a(parcel, n0.CREATOR), parcel.readString(), parcel.readString());
                reply.writeNoException();
                return true;
            case 4:
                this.X0(n6.a(parcel, s.CREATOR));
                reply.writeNoException();
                return true;
            // Code 18 sits last in the switch but, like codes 4 and 6, takes one s record and
            // returns nothing.
            case 18:
                this.C(n6.a(parcel, s.CREATOR));
                reply.writeNoException();
                return true;
        }
    }
}
