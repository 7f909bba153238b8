/*
 * Declares a checked exception for authentication failures, with an optional message.
 */
package com.norvoro.sodex.gms.auth;

public class AuthException extends Exception {
    public AuthException() {
    }

    public AuthException(String msg) {
        super(msg);
    }
}
