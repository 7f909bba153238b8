/*
 * Writes an interface into a parcel as its binder, or a null binder when the interface is null.
 */
package play.services.sdk.base.common.binder;

import android.os.IInterface;
import android.os.Parcel;

/**
 * Binder values as the interfaces write them.
 */
public final class SafeParcelUtils {

    private SafeParcelUtils() {
    }

    public static void writeStrongInterface(Parcel parcel, IInterface value) {
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }
}
