/*
 * Handler that runs doExecute on a connection holder and routes the outcome into its completion
 * source: RemoteExceptions are turned by toStatus into a Status wrapped in an ApiException, and
 * RuntimeExceptions are set as they are.
 */
package com.norvoro.sodex.gms.common.api.internal;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.norvoro.sodex.gms.common.api.ApiException;
import com.norvoro.sodex.gms.common.api.Status;

abstract class TaskApiCall<T> extends ResultHandler {
    protected final c.h.a.b.h.h_2<T> completionSource;

    public TaskApiCall(int requestCode, c.h.a.b.h.h_2<T> completionSource) {
        super(requestCode);
        this.completionSource = completionSource;
    }

    @Override
    public void setFailure(Status status) {
        this.completionSource.d(new ApiException(status));
    }

    @Override
    public final void execute(ApiManager.ConnectionHolder<?> holder) throws DeadObjectException {
        try {
            doExecute(holder);
        } catch (DeadObjectException e) {
            setFailure(toStatus(e));
            throw e;
        } catch (RemoteException e) {
            setFailure(toStatus(e));
        } catch (RuntimeException e) {
            setException(e);
        }
    }

    @Override
    public void setException(RuntimeException e) {
        this.completionSource.d(e);
    }

    protected abstract void doExecute(ApiManager.ConnectionHolder<?> holder) throws RemoteException;
}
