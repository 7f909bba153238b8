/*
 * Reports a pending result's status to a callback and unlinks itself from a service binder, either
 * when the result is removed or when the binder's process dies. The callback, result and binder
 * are all held weakly, so the relay keeps none of them alive.
 */
package com.norvoro.sodex.gms.common.api.internal;

import android.os.IBinder;

import com.norvoro.sodex.gms.common.api.PendingResult;
import com.norvoro.sodex.gms.common.api.ResultCallbacks;

import java.lang.ref.WeakReference;
import java.util.NoSuchElementException;

final class DeathRelay implements IBinder.DeathRecipient, ResultRemovalListener {
    private final WeakReference<ResultCallbacks> clientRef;
    private final WeakReference<BasePendingResult<?>> resultRef;
    private final WeakReference<IBinder> binderRef;

    private DeathRelay(BasePendingResult<?> result, ResultCallbacks callbacks, IBinder binder) {
        this.clientRef = new WeakReference<>(callbacks);
        this.resultRef = new WeakReference<>(result);
        this.binderRef = new WeakReference<>(binder);
    }

    DeathRelay(BasePendingResult result, ResultCallbacks callbacks, IBinder binder, RegistryRemovalListener listener) {
        this(result, callbacks, binder);
    }

    @Override
    public final void onResultRemoved(BasePendingResult<?> result) {
        notifyAndUnlink();
    }

    @Override
    public final void binderDied() {
        notifyAndUnlink();
    }

    /**
     * Notifies the callback only when both the callback and the result are still reachable, then
     * unlinks whatever binder remains.
     */
    private final void notifyAndUnlink() {
        PendingResult<?> result = resultRef.get();
        ResultCallbacks client = (ResultCallbacks)clientRef.get();
        if (client != null && result != null) {
            client.onResult(result.getStatus());
        }
        IBinder binder = (IBinder)binderRef.get();
        if (binder != null) {
            try {
                // unlinkToDeath throws NoSuchElementException when this relay was never linked, as
                // with relays created for cancelled results, so that case is ignored.
                binder.unlinkToDeath(this, 0);
            } catch (NoSuchElementException e) {
            }
        }
    }
}
