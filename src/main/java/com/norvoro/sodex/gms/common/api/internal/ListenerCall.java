package com.norvoro.sodex.gms.common.api.internal;

import android.os.RemoteException;

import com.norvoro.sodex.gms.common.api.Api;

/**
 * Subclasses run against the client and complete the Boolean task source.
 */
public abstract class ListenerCall<A extends Api.ClientBase, L> {
    protected abstract void execute(
        A client,
        c.h.a.b.h.h_2<Boolean> taskCompletionSource
    ) throws RemoteException;
}
