package com.zalnomex.facecall.i2conSyncAdapter;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

/**
 * Produces a token, or null on any failure, and hands it to the activity on the UI thread.
 */
public class AuthInBackground extends AsyncTask<Void, Void, String> {
	
	protected AuthActivity mActivity;
    protected String mEmail;
    
	AuthInBackground(AuthActivity activity, String email){
        mActivity = activity;
        mEmail = email;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		String authToken = null;
        try {
            // An IOException leaves the token null. The callback still runs with null.
            authToken = fetchToken();
        } catch (IOException e) {
            // The fetchToken() method handles Google-specific exceptions,
            // so this indicates something went wrong at a higher level.
        	e.printStackTrace();
        }
        return authToken;
	}
	
    @Override
    protected void onPostExecute(String authToken) {
    	// Runs after every completed fetch, including failed ones, so implementations must accept
    	// null.
    	mActivity.fetchTokenCallBack(authToken);
    }

    /**
     * Get an authentication token. If the error is recoverable the recovery
     * UI is started on the parent activity, otherwise the error is logged
     * and null is returned.
     */
    private String fetchToken() throws IOException {
        try {
            return GoogleAuthUtil.getToken(mActivity.getApplicationContext(), mEmail, Constants.AUTH_SCOPE);
        } catch (UserRecoverableAuthException userRecoverableException) {
            // show the user some UI in the activity to recover.
            Log.d("Auth","Server auth error: " + userRecoverableException.getMessage());
            Intent recover = userRecoverableException.getIntent();
            // This request code is the one AuthActivity.onActivityResult checks before retrying
            // with the stored email. This task still returns null first.
            mActivity.startActivityForResult(recover, Constants.REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
        } catch (GoogleAuthException fatalException) {
            // Some other type of unrecoverable exception has occurred.
        	Log.d("Auth","Server auth error: " + fatalException.getMessage());
        }
        // Reached after both recoverable and fatal auth errors.
        return null;
    }    
    
}
