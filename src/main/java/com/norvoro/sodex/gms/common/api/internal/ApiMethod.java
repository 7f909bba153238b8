package com.norvoro.sodex.gms.common.api.internal;

import android.os.RemoteException;

import com.norvoro.sodex.gms.common.api.Api;

/**
 * Subclasses run the call against a client and complete the given task source.
 */
public abstract class ApiMethod<A extends Api.ClientBase, ResultT> {

    /**
     * The method to be executed.
     */
    protected abstract void doExecute(
        A client,
        c.h.a.b.h.h_2<ResultT> taskCompletionSource
    ) throws RemoteException;

    public abstract boolean isEnabled();

    public final c.h.a.b.c.f_2[] getRequiredFeatures() {
        throw null;
    }
}
