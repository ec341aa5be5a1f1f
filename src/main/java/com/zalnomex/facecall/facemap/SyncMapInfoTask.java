/*
 * Fetches one contact's map location from the server off the UI thread and saves it in the local
 * contacts database when the reply is OK and has both coordinates. The result then goes to a
 * MapFragmentCallBack on the UI thread. The HTTPAuthPost is kept as a field so that onCancelled
 * can abort the same request that doInBackground is running. An IOException becomes a contact
 * carrying 502 instead of an exception.
 */
package com.zalnomex.facecall.facemap;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.zalnomex.facecall.controller.MapFragmentCallBack;
import com.zalnomex.facecall.i2conSyncAdapter.BatchOperation;
import com.zalnomex.facecall.i2conSyncAdapter.Constants;
import com.zalnomex.facecall.i2conSyncAdapter.ContactManager;
import com.zalnomex.facecall.i2conSyncAdapter.FaceCallContact;
import com.zalnomex.facecall.i2conSyncAdapter.HTTPAuthPost;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.zalnomex.facecall.i2conSyncAdapter.User;

import org.apache.http.HttpStatus;

import java.io.IOException;

public class SyncMapInfoTask extends AsyncTask<Long, Void, FaceCallContact> {	
	
	/**
	 *  the requesting context and the callback receiving the result
	 */
	private Context pContext;
	/**
	 * Called only from onPostExecute, which AsyncTask skips after cancellation, so a cancelled
	 * task never reaches the callback.
	 */
	private MapFragmentCallBack fragmentCallBack;
    
    /**
     * HTTP connection used for the map sync request
     */
    private final HTTPAuthPost post =  new HTTPAuthPost();
    
	public SyncMapInfoTask(Context context, MapFragmentCallBack callback) {

		pContext = context;
		fragmentCallBack = callback;
	} // end constructor
	
	@Override
	protected FaceCallContact doInBackground(Long... params) {
		// execute must be given at least one Long; only the first is used, and calling it with no
		// arguments throws.
		long contactServerId = params[0];
		FaceCallContact fcc;
		SharedPreferences userShared = pContext.getSharedPreferences(Constants.USER_SHARED_FILE_NAME, Context.MODE_PRIVATE);
		// If the key is missing, the empty string is used both as the username and as input to
		// hashSearchPassword.
		String username = userShared.getString("usernamekey", "");
		try {
			fcc = NetworkUtilities.MapSync(post, pContext, username, User.hashSearchPassword(username), String.valueOf(contactServerId));
			// A reply that is not 200, or that lacks either coordinate, is returned to the
			// callback unchanged without touching the database.
			if ((fcc.getSyncCode() == HttpStatus.SC_OK) && (fcc.getLatitude() != null) && (fcc.getLongitude() != null)) {
				/*
			 	* save location in local db
			 	*/
				final ContentResolver resolver = pContext.getContentResolver();
				BatchOperation batchOperation = new BatchOperation(resolver);
				ContactManager.updateContactMapInfo(pContext, fcc, contactServerId, batchOperation);
             	// The contact update is only queued by updateContactMapInfo and is applied here.
             	batchOperation.execute();
             	// The callback receives 4 instead of 200 only when the location was actually
             	// written.
             	fcc.setSyncCode(4);
			} 
		} catch (IOException e) {
			// A failed request becomes 502 (SC_BAD_GATEWAY), so the callback always gets a
			// contact, never a thrown error.
			fcc = new FaceCallContact(HttpStatus.SC_BAD_GATEWAY);
		}
		return fcc;
	} // end doInBackground
	
	@Override 
	protected void onPostExecute(FaceCallContact fcc) {
		fragmentCallBack.onPostExecute(fcc);
	} // end onPostExecute

	/**
	 * 
	 * stop http request as task is cancelled
	 */
	@Override
	protected void onCancelled(FaceCallContact result) {
		// The isAborted check keeps an already aborted request from being aborted a second time.
		if (!post.isAborted()) {
			post.abort();
		}
	}

} // end class
