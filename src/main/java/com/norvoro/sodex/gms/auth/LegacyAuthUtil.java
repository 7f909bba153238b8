/*
 * Keeps deprecated static token helpers that forward unchanged to AuthUtil's getToken and
 * clearToken.
 */
package com.norvoro.sodex.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class LegacyAuthUtil extends AuthUtil {
    @Deprecated
    public static String getToken(Context context, String accountName, String scope) throws IOException, RecoverableAuthException, AuthException {
        // Passes the same arguments through, so results and thrown exceptions match
        // AuthUtil.getToken.
        return AuthUtil.getToken(context ,accountName, scope);
    }

    @Deprecated
    public static void clearToken(Context context, String token) {
        AuthUtil.clearToken(context, token);
    }
}
