/*
 * Base for work run against an ApiManager.ConnectionHolder. Subclasses report failure either as a
 * Status or as a RuntimeException, and are notified of completion with the PendingResultRegistry.
 */
package com.norvoro.sodex.gms.common.api.internal;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import com.norvoro.sodex.gms.common.api.Status;
import com.norvoro.sodex.gms.common.util.PlatformVersion;

public abstract class ResultHandler {
    public ResultHandler(int requestCode) {
    }

    static Status toStatus(RemoteException remoteException) {
        StringBuilder errorBuilder = new StringBuilder();
        // The prefix is added only when the platform check passes and the exception is a
        // TransactionTooLargeException; a plain RemoteException with message "boom" gives
        // Status(8, "boom").
        errorBuilder.append(
            PlatformVersion.isTransactionTooLargeSupported() ? (remoteException instanceof TransactionTooLargeException) ? "TransactionTooLargeException: " : "" : "");
        errorBuilder.append(remoteException.getLocalizedMessage());
        return new Status(8, errorBuilder.toString());
    }

    public abstract void setFailure(Status status);

    public abstract void execute(ApiManager.ConnectionHolder<?> holder) throws DeadObjectException;

    public abstract void notifyCompletion(
        PendingResultRegistry pendingResultRegistry,
        boolean z
    );

    public abstract void setException(RuntimeException runtimeException);
}
