/*
 * Abstract call that runs against a client of type A and reports a Boolean outcome through a
 * TaskCompletionSource.
 */
package com.norvoro.sodex.gms.common.api.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class ListenerCall<A extends Api.AnyClient, L> {
    protected abstract void execute(
        A client,
        TaskCompletionSource<Boolean> taskCompletionSource
    ) throws RemoteException;
}
