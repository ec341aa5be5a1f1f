/*
 * Stand-in for com.google.android.gms.auth.GoogleAuthUtil (Google Play services sign-in, which
 * needs the Play services app and Google's servers). The token is made locally: the Base64
 * (UTF-8, no line breaks) of "<accountName>:<scope>", so a server stand-in can tell the account
 * and the audience from it.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /**
     * A token for accountName and scope. An empty account name fails with a GoogleAuthException.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (TextUtils.isEmpty(accountName)) {
            throw new GoogleAuthException("BadUsername");
        }
        return Base64.getEncoder().encodeToString(
                (accountName + ":" + scope).getBytes(StandardCharsets.UTF_8));
    }
}
