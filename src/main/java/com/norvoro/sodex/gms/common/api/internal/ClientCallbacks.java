/*
 * Callback contract with one method that receives a connection error and one that receives an
 * account accessor and a set of scopes.
 */
package com.norvoro.sodex.gms.common.api.internal;

import com.norvoro.sodex.gms.common.api.Scope;
import com.norvoro.sodex.gms.common.internal.IAccountAccessor;

import java.util.Set;

public interface ClientCallbacks {
    void onError(com.google.android.gms.common.ConnectionResult connectionResult);

    void onScopesChecked(
        IAccountAccessor accountAccessor,
        Set<Scope> scopes
    );
}
