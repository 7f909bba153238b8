/*
 * An AuthException carrying an Intent that callers can launch to resolve the failure.
 */
package com.norvoro.sodex.gms.auth;

import android.content.Intent;

public class RecoverableAuthException extends AuthException {
    private final Intent recoveryIntent;

    public RecoverableAuthException(String msg, Intent intent) {
        super(msg);
        this.recoveryIntent = intent;
    }

    public Intent getIntent() {
        // Returns a copy, so callers cannot change the stored intent.
        if (recoveryIntent == null) return null;
        return new Intent(this.recoveryIntent);
    }
}
