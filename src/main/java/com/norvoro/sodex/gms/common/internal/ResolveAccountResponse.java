/*
 * Carries the outcome of an account resolution: a raw binder to a service, a ConnectionResult, and
 * success and remote flags, written as a versioned safe-parcel object. The binder is stored as
 * received and converted to IAccountAccessor only when getService is called.
 */
package com.norvoro.sodex.gms.common.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;

import com.norvoro.sodex.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.norvoro.sodex.gms.common.internal.safeparcel.SafeParcelWriter;

public class ResolveAccountResponse extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ResolveAccountResponse> CREATOR = new ResolveAccountResponseCreator();
    private final int version;
    private IBinder service;
    private ConnectionResult connectionResult;
    private boolean success;
    private boolean remote;

    /**
     * Package-private, so instances come from ResolveAccountResponseCreator or other code in this
     * package.
     */
    ResolveAccountResponse(int version, IBinder service, ConnectionResult connectionResult, boolean success, boolean remote) {
        this.version = version;
        this.service = service;
        this.connectionResult = connectionResult;
        this.success = success;
        this.remote = remote;
    }

    /**
     * Equality looks only at connectionResult and the converted service; version, success and
     * remote are ignored, and a null connectionResult on this object throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResolveAccountResponse)) return false;

        ResolveAccountResponse that = (ResolveAccountResponse) o;

        if (!connectionResult.equals(that.connectionResult)) return false;
        return getService().equals(that.getService());
    }

    /**
     * Converts the stored binder with asInterface on every call rather than caching the result.
     */
    public IAccountAccessor getService() {
        return IAccountAccessor.GmsCallbacksStub.asInterface(this.service);
    }

    public ConnectionResult getConnectionResult() {
        return connectionResult;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isRemote() {
        return remote;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, version);
        // The raw binder is written, not the IAccountAccessor from getService.
        SafeParcelWriter.writeBinder(parcel, 2, service, false);
        SafeParcelWriter.writeParcelable(parcel, 3, getConnectionResult(), flags, false);
        SafeParcelWriter.writeBoolean(parcel, 4, isSuccess());
        SafeParcelWriter.writeBoolean(parcel, 5, isRemote());
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
