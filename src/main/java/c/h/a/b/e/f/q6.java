/*
 * Client proxy for the binder interface named in the constructor. E0 writes the request Bundle,
 * transacts code 1 through h, reads the reply Bundle and recycles the reply before returning.
 */
package c.h.a.b.e.f;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class q6 extends l6 implements o6 {

    q6(final IBinder iBinder) {
        super(iBinder, "com.norvoro.sodex.finsky.externalreferrer.IGetInstallReferrerService");
    }

    @Override
    public final Bundle E0(final Bundle bundle) throws RemoteException {
        final Parcel parcel = e();
        n6.b(parcel, bundle);
        final Parcel reply = this.h(1, parcel);
        final Bundle result = n6.a(reply, Bundle.CREATOR);
        reply.recycle();
        return result;
    }
}
