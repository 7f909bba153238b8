/*
 * Abstract call that runs against a client of type A and reports an outcome of type ResultT
 * through a TaskCompletionSource; subclasses supply the body and whether the call is enabled.
 */
package com.norvoro.sodex.gms.common.api.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class ApiMethod<A extends Api.AnyClient, ResultT> {

    /**
     * The method to be executed.
     */
    protected abstract void doExecute(
        A client,
        TaskCompletionSource<ResultT> taskCompletionSource
    ) throws RemoteException;

    public abstract boolean isEnabled();

    public final com.google.android.gms.common.Feature[] getRequiredFeatures() {
        throw null;
    }
}
