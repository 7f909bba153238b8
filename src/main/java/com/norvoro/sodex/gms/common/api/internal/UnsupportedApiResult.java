/*
 * Client whose every overridden operation, including connect, disconnect, reconnect, dump,
 * isConnecting and result access, throws UnsupportedOperationException with the message given at
 * construction. Methods not overridden here keep GoogleApiClient's own behavior.
 */
package com.norvoro.sodex.gms.common.api.internal;

import app.dialog.ConnectionResult;
import com.norvoro.sodex.gms.common.api.GoogleApiClient;
import com.norvoro.sodex.gms.common.api.PendingResult;
import com.norvoro.sodex.gms.common.api.Status;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class UnsupportedApiResult extends GoogleApiClient {
    private final String message;

    /**
     * The message is stored unchanged and reused for every thrown exception; a null message yields
     * exceptions with no detail message.
     */
    public UnsupportedApiResult(String message) {
        this.message = message;
    }

    @Override
    public ConnectionResult getConnectionResult() {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public PendingResult<Status> getResultFuture() {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public void connect() {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public void disconnect() {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public boolean isConnecting() {
        throw new UnsupportedOperationException(message);
    }

    @Override
    public void reconnect() {
        throw new UnsupportedOperationException(message);
    }
}
