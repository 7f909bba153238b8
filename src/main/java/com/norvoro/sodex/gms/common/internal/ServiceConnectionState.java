/*
 * Tracks one bound service for ServiceConnectorImpl, identified by a ServiceIdentity, and passes
 * the platform's connect and disconnect callbacks on to every registered ServiceConnection.
 * startBinding moves the state to 3 and posts a delayed message (what 1, carrying the identity) as
 * a bind timeout. onServiceConnected sets the state to 1, while a failed bind, stopBinding and
 * onServiceDisconnected set it back to 2. Connect, disconnect and stopBinding each remove the
 * pending message. The manager's connectionLock guards the callback paths, and its tracker does
 * the actual registration, binding and unbinding.
 */
package com.norvoro.sodex.gms.common.internal;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;

import java.util.HashSet;
import java.util.Set;

final class ServiceConnectionState implements ServiceConnection {
    private final ServiceConnectorImpl manager;
    private final ServiceConnector.ServiceIdentity identity;
    private final Set<ServiceConnection> connections;
    private int state;
    private boolean bound;
    private IBinder binder;
    private ComponentName componentName;

    public ServiceConnectionState(ServiceConnectorImpl manager, ServiceConnector.ServiceIdentity identity) {
        this.manager = manager;
        this.identity = identity;
        this.connections = new HashSet<ServiceConnection>();
        // 2 is the state while unbound or disconnected.
        this.state = 2;
    }

    public final IBinder getBinder() {
        return this.binder;
    }

    public final ComponentName getComponentName() {
        return this.componentName;
    }

    public final int getState() {
        return this.state;
    }

    public final boolean isBound() {
        return this.bound;
    }

    public final void addConnection(ServiceConnection connection, String flags) {
        this.manager.connectionTracker.registerConnection(this.manager.context, connection, flags, this.identity.toIntent(this.manager.context));
        // The set ignores duplicates, but the tracker is still told of each call.
        this.connections.add(connection);
    }

    public final boolean hasConnection(ServiceConnection connection) {
        return this.connections.contains(connection);
    }

    public final void removeConnection(ServiceConnection connection, String flags) {
        this.manager.connectionTracker.unregisterConnection(this.manager.context, connection);
        this.connections.remove(connection);
    }

    public final boolean isEmpty() {
        return this.connections.isEmpty();
    }

    public final void startBinding(String flags) {
        this.state = 3;
        // bindService passes this object as the platform callback, so results arrive in the
        // overridden methods below.
        this.bound = this.manager.connectionTracker.bindService(this.manager.context, flags, this.identity.toIntent(this.manager.context), this, this.identity.getFlags());
        if (this.bound) {
            Message message = this.manager.handler.obtainMessage(1, this.identity);
            // The timeout is bindTimeoutMillis; removing what 1 for this same identity object
            // cancels it.
            this.manager.handler.sendMessageDelayed(message, this.manager.bindTimeoutMillis);
            return;
        }
        // On failure the state reverts and the connection is unbound anyway; any
        // IllegalArgumentException from that unbind is ignored.
        this.state = 2;
        try {
            this.manager.connectionTracker.unbindService(this.manager.context, this);
        } catch (IllegalArgumentException e) {
        }
    }

    public final void stopBinding(String flags) {
        this.manager.handler.removeMessages(1, this.identity);
        this.manager.connectionTracker.unbindService(this.manager.context, this);
        this.bound = false;
        this.state = 2;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        synchronized (this.manager.connectionLock) {
            this.manager.handler.removeMessages(1, this.identity);
            this.binder = binder;
            this.componentName = name;
            // Listeners are called before the state becomes 1, all while connectionLock is held.
            for (ServiceConnection connection : this.connections) {
                connection.onServiceConnected(name, binder);
            }

            this.state = 1;

        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        synchronized (this.manager.connectionLock) {
            this.manager.handler.removeMessages(1, this.identity);
            this.binder = null;
            // The component name is kept after a disconnect, while the binder is cleared.
            this.componentName = name;
            for (ServiceConnection connection : this.connections) {
                connection.onServiceDisconnected(name);
            }

            this.state = 2;
        }
    }
}
