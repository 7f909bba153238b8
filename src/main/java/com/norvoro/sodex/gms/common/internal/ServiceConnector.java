/*
 * Process-wide entry point for binding and unbinding services, shared through a lazily created
 * ServiceConnectorImpl singleton. Each public method turns its arguments into a ServiceIdentity
 * and forwards to the subclass's bindServiceInternal or unbindServiceInternal. A bind and its
 * unbind must therefore supply matching arguments so that they yield equal identities. Services
 * are named either by ComponentName, with fixed flags, or by action plus package, with flags given
 * by the caller.
 */
package com.norvoro.sodex.gms.common.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public abstract class ServiceConnector {
    private static final Object lock = new Object();
    private static ServiceConnector instance;

    public static ServiceConnector getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                // The application context is kept, so the singleton never holds an Activity or
                // other short-lived context; later calls ignore their context argument.
                instance = new ServiceConnectorImpl(context.getApplicationContext());
            }
        }
        return instance;
    }

    public boolean bindService(ComponentName name, ServiceConnection connection, String flags) {
        // Component binds always use BIND_AUTO_CREATE with BIND_ADJUST_WITH_ACTIVITY, the same
        // flags unbindService uses, so the two identities compare equal.
        return bindServiceInternal(new ServiceIdentity(name, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY), connection, flags);
    }

    protected abstract boolean bindServiceInternal(ServiceIdentity identity, ServiceConnection connection, String flags);

    public boolean bindServiceByPackage(String action, String packageName, int flags, ServiceConnection connection, String otherFlags) {
        return bindServiceInternal(new ServiceIdentity(action, packageName, flags), connection, otherFlags);
    }

    public void unbindService(ComponentName name, ServiceConnection connection, String flags) {
        unbindServiceInternal(new ServiceIdentity(name, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY), connection, flags);
    }

    protected abstract void unbindServiceInternal(ServiceIdentity identity, ServiceConnection connection, String flags);

    public void unbindServiceByPackage(String action, String packageName, int flags, ServiceConnection connection, String otherFlags) {
        unbindServiceInternal(new ServiceIdentity(action, packageName, flags), connection, otherFlags);
    }

    /**
     * Key for one service binding: either a component name, or an action with a package, plus bind
     * flags; the unused form is left null.
     */
    protected static final class ServiceIdentity {
        private final String action;
        private final ComponentName componentName;
        private final int flags;
        private final String packageName;

        public ServiceIdentity(ComponentName componentName, int flags) {
            this.action = null;
            this.packageName = null;
            this.componentName = (ComponentName) Preconditions.checkNotNull(componentName);
            this.flags = flags;
        }

        public ServiceIdentity(String action, String packageName, int flags) {
            // Both action and package must be non-empty, so an implicit intent is always limited
            // to one package.
            this.action = Preconditions.checkNotEmpty(action);
            this.packageName = Preconditions.checkNotEmpty(packageName);
            this.componentName = null;
            this.flags = flags;
        }

        public final int getFlags() {
            return this.flags;
        }

        public final ComponentName getComponentName() {
            return this.componentName;
        }

        public final String getPackageName() {
            return this.packageName;
        }

        public final Intent toIntent(Context context) {
            // A non-null action selects the action form, an implicit intent scoped to the package;
            // otherwise the result is an explicit intent for the component.
            if (this.action != null) {
                return new Intent(this.action).setPackage(this.packageName);
            }
            return new Intent().setComponent(this.componentName);
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ServiceIdentity)) {
                return false;
            }
            ServiceIdentity identity = (ServiceIdentity) other;
            // All four fields take part, so the same component with different flags is a distinct
            // identity.
            return Objects2.equal(this.action, identity.action) && Objects2.equal(this.packageName, identity.packageName) && Objects2.equal(this.componentName, identity.componentName) && this.flags == identity.flags;
        }

        @Override
        public final int hashCode() {
            return Objects2.hash(this.action, this.packageName, this.componentName, this.flags);
        }

        @Override
        public final String toString() {
            String str = this.action;
            // Shows the action, or the flattened component name when there is no action.
            return str == null ? this.componentName.flattenToString() : str;
        }
    }
}
