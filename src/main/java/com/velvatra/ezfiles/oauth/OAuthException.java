/*
 * Carries an OAuth failure to the callback, keeping only the description as its message.
 */
package com.velvatra.ezfiles.oauth;

public class OAuthException extends Throwable {
    public OAuthException(String description) {
        super(description);
    }

    public OAuthException(String description, int code, String failingUrl) {
        super(description);
    }
}
