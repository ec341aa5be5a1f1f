package com.zalnomex.facecall.i2conSyncAdapter;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

/**
 * Subclasses get the token, or null, through fetchTokenCallBack. The email is kept so a recovery
 * flow can retry with it.
 */
public abstract class AuthActivity extends FragmentActivity {
    /*
     * Store auth email to retry in usual conditions
     */
    protected String mEmail;
    
    /*
     * Callback method should be implemented by all subclasses and it
     * will be used by AuthInBackground class.
     */
	protected abstract void fetchTokenCallBack(String authTokenString);
	
	/*
	 * return task to be executed. Task has to call fetchTokenCallBack in
	 * OnPostExecute
	 */
	public AuthInBackground getTask(String email) {
		// Remembered for onActivityResult, which rebuilds the task from this field.
		mEmail = email;
		return new AuthInBackground(this, email);
	}
	
    /*
     * This callback method is triggered incase of any exception
     * UserRecoverableAuthException listed in fetchToken method 
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the recovery screen retries. A cancelled recovery goes to
        // super and starts no new task.
        if (requestCode == Constants.REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR && resultCode == RESULT_OK) {
            /**
             * This is a progress async task which continues
             * to get access token from google.
             */
            getTask(mEmail).execute();
        } else {
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
