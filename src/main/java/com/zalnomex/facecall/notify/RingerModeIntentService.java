/*
 * Sends the device's current ringer mode to the app server for each intent it receives. It reads
 * the mode from AudioManager, wraps it in a VolleyGson command and posts it as JSON with a Google
 * ID token fetched for the stored user name. The token is saved to shared preferences only after
 * an HTTP 200 reply, and the wake lock tied to the intent is released at the end.
 */
package com.zalnomex.facecall.notify;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zalnomex.facecall.i2conSyncAdapter.HTTPAuthPost;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.zalnomex.facecall.i2conSyncAdapter.VolleyGson;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * This {@link android.app.IntentService} runs in the background and sends out message to the chosen listening client
 * when the ringer mode is changed.
 *
 */
public class RingerModeIntentService extends IntentService {

	/**
	 * One HTTPAuthPost per service instance, reused for every intent this service handles.
	 */
	private HTTPAuthPost httpPost = new HTTPAuthPost();

	public RingerModeIntentService() {
		super("RingerModeIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();

		// Empty extras skip the send, but the wake lock is still released below.
		if (!extras.isEmpty()) {
			
			AudioManager am =(AudioManager)getSystemService(Context.AUDIO_SERVICE);
			int ringerMode = am.getRingerMode();

			VolleyGson volleyGson = new VolleyGson();
			// Command type 1 and the name ringMode are sent along with the mode value taken from
			// AudioManager.
			volleyGson.setCommandType(1);
			volleyGson.setCommandName("ringMode");
			volleyGson.setRingerMode(ringerMode);
			
			// Can be null when no user name is stored or the token request fails. The request is
			// still sent with whatever this returns.
			String authToken = fetchToken();

			VolleyGson response = NetworkUtilities.volleyServer(this.getApplicationContext(), httpPost, authToken, new Gson().toJson(volleyGson));

			int resultCode = response.getSyncResultCode();

			// The token is kept only after a successful reply, so a rejected token is never saved.
			if(resultCode == HttpURLConnection.HTTP_OK) {
				SharedPreferences settings = getSharedPreferences("facecallshared", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("auth.token", authToken);
                editor.apply();
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);

	}

    /**
     * GoogleAuthUtil.getToken blocks, so this must run off the main thread. It is called only from
     * onHandleIntent, which runs on the worker thread.
     */
    private String fetchToken() {
        String authToken = null;
        
        SharedPreferences settings = getApplicationContext().getSharedPreferences("facecallshared", Context.MODE_PRIVATE);
        // The user name is read from the same preferences file that later stores auth.token.
        String userName = settings.getString("usernamekey", null);
        
        // Only fetch a token if username is found.
        if (!TextUtils.isEmpty(userName)) {
            try {
                authToken = GoogleAuthUtil.getToken(getApplicationContext(), userName,
                        "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com");
            } catch (UserRecoverableAuthException userRecoverableException) {
                Log.d("Auth", "Server auth error: " + userRecoverableException.getMessage());
            } catch (GoogleAuthException fatalException) {
                Log.d("Auth", "Server auth error: " + fatalException.getMessage());
            } catch (IOException ioe) {
                Log.d("Auth", "Server auth IOException: " + ioe.getMessage());
            }
        }
        return authToken;
    }

}
