/*
 * Base for clients bound to a remote service through ConnectionManager, adding an account, a
 * checked scope set and client settings. The public constructor supplies the shared
 * ServiceConnector and GoogleApiAvailability singletons and null-checks both listeners. It then
 * calls the second constructor, which wraps the listeners into ConnectionManager's callback types.
 * Scopes are read from the settings and narrowed once, during construction, by the overridable
 * filterScopes.
 */
package com.norvoro.sodex.gms.common.internal;

import android.accounts.Account;
import android.content.Context;
import android.os.IInterface;
import android.os.Looper;

import app.dialog.Feature;
import app.dialog.GoogleApiAvailability;

import com.norvoro.sodex.gms.common.api.Api;
import com.norvoro.sodex.gms.common.api.GoogleApiClient;
import com.norvoro.sodex.gms.common.api.Scope;

import java.util.Set;

public abstract class BaseGmsClient<T extends IInterface> extends ConnectionManager<T> implements Api.ClientImpl, ClientEventManager.AccountAccessor {
    private final ClientSettings clientSettings;
    private final Set<Scope> scopes;
    private final Account account;

    protected BaseGmsClient(Context context, Looper looper, int flags, ClientSettings clientSettings, GoogleApiClient.ClientCallbacks callback, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // Null listeners fail here, so the wrappers' null branches are reached only through the
        // other constructor.
        this(context, looper, ServiceConnector.getInstance(context), GoogleApiAvailability.getInstance(), flags, clientSettings, (GoogleApiClient.ClientCallbacks) Preconditions.checkNotNull(callback), (GoogleApiClient.OnConnectionFailedListener) Preconditions.checkNotNull(connectionFailedListener));
    }

    protected BaseGmsClient(Context context, Looper looper, ServiceConnector serviceConnector, GoogleApiAvailability apiAvailability, int flags, ClientSettings clientSettings, GoogleApiClient.ClientCallbacks callback, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // Settings must be non-null, and their client class name is handed on to
        // ConnectionManager.
        super(context, looper, serviceConnector, apiAvailability, flags, wrapConnectionCallbacks(callback), wrapConnectionFailedListener(connectionFailedListener), clientSettings.getRealClientClassName());
        this.clientSettings = clientSettings;
        this.account = clientSettings.getAccount();
        // filterScopes runs from this constructor, so an override executes before the subclass's
        // own fields are initialized.
        this.scopes = checkScopes(clientSettings.getAllRequiredScopes());
    }

    private static ConnectionCallbacks wrapConnectionCallbacks(GoogleApiClient.ClientCallbacks callback) {
        if (callback == null) {
            return null;
        }
        return new ConnectionCallbacksForwarder(callback);
    }

    private static ConnectionFailedListener wrapConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        if (connectionFailedListener == null) {
            return null;
        }
        return new ConnectionFailedAdapter(connectionFailedListener);
    }

    /**
     * Subclasses may drop scopes but must not add any; the default keeps the set as given.
     */
    protected Set<Scope> filterScopes(Set<Scope> scopes) {
        return scopes;
    }

    private final Set<Scope> checkScopes(Set<Scope> scopes) {
        // Every filtered scope must be in the input: from {a, b}, returning {a} passes while
        // returning {a, c} throws.
        Set<Scope> filteredScopes = filterScopes(scopes);
        for (Scope scope : filteredScopes) {
            if (!scopes.contains(scope)) {
                throw new IllegalStateException("Expanding scopes is not permitted, use implied scopes instead");
            }
        }
        return filteredScopes;
    }

    @Override
    public final Account getAccount() {
        return this.account;
    }

    @Override
    public Feature[] getRequiredFeatures() {
        // No features are required unless a subclass overrides this.
        return new Feature[0];
    }

    @Override
    protected final Set<Scope> getScopes() {
        return this.scopes;
    }

    @Override
    public int getMinApkVersion() {
        return super.getMinApkVersion();
    }

    protected final ClientSettings getClientSettings() {
        return this.clientSettings;
    }
}
