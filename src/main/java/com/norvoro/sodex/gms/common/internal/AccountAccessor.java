package com.norvoro.sodex.gms.common.internal;

import android.accounts.Account;
import android.os.Binder;
import android.os.RemoteException;
import android.util.Log;

/**
 * Asks a (possibly remote) IAccountAccessor for its account under this process's identity.
 */
public final class AccountAccessor {

    private AccountAccessor() {
    }

    /**
     * Null for a null accessor or when the remote side has died.
     */
    public static Account getAccount(IAccountAccessor accessor) {
        if (accessor == null) {
            return null;
        }
        long identity = Binder.clearCallingIdentity();
        try {
            return accessor.getAccount();
        } catch (RemoteException e) {
            Log.w("AccountAccessor", "Remote account accessor probably died");
            return null;
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }
}
