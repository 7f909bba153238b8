/*
 * Converts a remote IBinder into a typed result, and the conversion may throw checked errors.
 */
package com.norvoro.sodex.gms.auth;

import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;

interface BinderConverter<T> {
    T fromBinder(IBinder binder) throws RemoteException, IOException, AuthException;
}
