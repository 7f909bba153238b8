/*
 * Binder interface for fetching an Account across processes. GmsCallbacksStub provides
 * asInterface, which returns a same-process implementation directly or wraps a remote binder in
 * Proxy. Proxy sends transaction code 2 and reads the Account from the reply. Both sides use the
 * same descriptor string.
 */
package com.norvoro.sodex.gms.common.internal;

import android.accounts.Account;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import vendor.platform.mobile.services.internal.binder.RemoteServiceProxy;
import remote.rpc.model.RemoteStub;
import vendor.platform.mobile.services.internal.binder.SafeParcelUtils;

public interface IAccountAccessor extends IInterface {
    Account getAccount() throws RemoteException;

    abstract class GmsCallbacksStub extends RemoteStub implements IAccountAccessor {
        /**
         * A null binder gives null rather than a Proxy, so callers must check the result.
         */
        public static IAccountAccessor asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.norvoro.sodex.gms.common.internal.IAccountAccessor");
            if ((localInterface instanceof IAccountAccessor)) {
                return (IAccountAccessor) localInterface;
            }
            return new Proxy(binder);
        }

        protected GmsCallbacksStub() {
            super("com.norvoro.sodex.gms.common.internal.IAccountAccessor");
        }

        public static class Proxy extends RemoteServiceProxy implements IAccountAccessor {
            Proxy(IBinder binder) {
                super(binder, "com.norvoro.sodex.gms.common.internal.IAccountAccessor");
            }

            @Override // com.norvoro.sodex.gms.common.internal.IAccountAccessor
            public Account getAccount() throws RemoteException {
                // Code 2 is the account request, and a receiving side must use the same code.
                Parcel parcel = transactForReply(2, obtainData());
                // The reply's Account is read with Account.CREATOR, and the parcel is recycled
                // before returning.
                Account account = SafeParcelUtils.readTypedObject(parcel, Account.CREATOR);
                parcel.recycle();
                return account;
            }
        }
    }
}
