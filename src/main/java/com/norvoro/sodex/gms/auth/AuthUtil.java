/*
 * Fetches OAuth tokens for an account and scope through Play services and clears cached ones,
 * turning the library's auth exceptions into this package's own.
 */
package com.norvoro.sodex.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

/**
 * Base of LegacyAuthUtil: asks the Play services token service (GoogleAuthUtil) and reports its
 * failures as this package's exception types.
 */
public class AuthUtil {

    AuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, RecoverableAuthException, AuthException {
        try {
            return GoogleAuthUtil.getToken(context, accountName, scope);
        } catch (GooglePlayServicesAvailabilityException e) {
            throw new CodedRecoverableAuthException(e.getConnectionStatusCode(), e.getMessage(), e.getIntent());
        } catch (UserRecoverableAuthException e) {
            throw new RecoverableAuthException(e.getMessage(), e.getIntent());
        } catch (GoogleAuthException e) {
            throw new AuthException(e.getMessage());
        }
    }

    /**
     * Invalidating drops the token from the cache, so the next getToken call for that account
     * fetches a fresh one.
     */
    public static void clearToken(Context context, String token) {
        GoogleAuthUtil.invalidateToken(context, token);
    }
}
