/*
 * Stand-in for com.google.android.gms.auth.UserRecoverableAuthException (Google Play services
 * sign-in, not available here): a failed token request the user can fix in the activity that
 * getIntent starts.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }
}
