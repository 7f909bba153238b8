/*
 * Binder interface whose single call cancels a remote operation.
 */
package com.norvoro.sodex.gms.common.internal;

import android.os.IInterface;
import android.os.RemoteException;

public interface Cancelable extends IInterface {
    void cancel() throws RemoteException;
}
