/*
 * A RecoverableAuthException subtype whose constructor passes only the message and the recovery
 * intent upward.
 */
package com.norvoro.sodex.gms.auth;

import android.content.Intent;

public class CodedRecoverableAuthException extends RecoverableAuthException {
    CodedRecoverableAuthException(int code, String message, Intent intent) {
        super(message, intent);
    }
}
