/*
 * A profile editing screen. It loads the stored profile values from the "facecallshared"
 * preferences into a single Bundle and hands that Bundle to a tabbed fragment. Edits reach the
 * same Bundle through three routes: updateTabData, the crop result and the map marker result.
 * Tapping the sync menu item calls attemptSyncProfile, which builds a change record from that
 * Bundle and a set of change flags and uploads it in SyncProfileTask. On HTTP OK, saveProfile
 * writes the server's values back into the Bundle and the preferences. The mSyncTask field keeps
 * only one sync running at a time, and a missing token is fetched before any upload.
 */
package com.zalnomex.facecall.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalnomex.facecall.R;
import com.zalnomex.facecall.bitmap.camera.BrowseAndCrop;
import com.zalnomex.facecall.controller.FaceCallContactsQuery;
import com.zalnomex.facecall.i2conSyncAdapter.AuthActivity;
import com.zalnomex.facecall.i2conSyncAdapter.Constants;
import com.zalnomex.facecall.i2conSyncAdapter.GsonUserRegistrationInfo;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

/**
 * Serves as the fragment's callback target: the tabs call browsePicture, photographPicture,
 * isPictureChanged and updateTabData, and all of these act on the activity's shared mBundle.
 */
public class ProfileSlidingTabsActivity extends AuthActivity implements
		ProfileTabsActivityCallBack {
	public static final String TAG = "ProfileSlidingTabsActivity";

	/**
	 * Inflated once in onCreate and reused as the sync item's spinning action view while a sync
	 * runs.
	 */
	private ImageView			mProgressIcon;

	/**
	 * Working copy of the profile, shared with the fragment, using the same keys as the
	 * preferences. attemptSyncProfile compares it against the originals to decide what to upload.
	 */
	private Bundle 				mBundle ;
	
	/**
	 * Non-null while a sync is running, and attemptSyncProfile does nothing while it is set.
	 * onPostExecute clears it.
	 */
	private SyncProfileTask		mSyncTask=null;
	private String				mAuthToken=null;
	/**
	 * Set after a successful crop and cleared only once doInBackground has downloaded the server's
	 * newer icon.
	 */
	private boolean				isImageProfileChanged = false;
	/**
	 * Together with newLocalImageVersion this reports a new picture once. For example, after two
	 * crops new=2 and current=0, so the next isPictureChanged returns the bundle and sets current
	 * to 2; the call after that returns null.
	 */
	private int					currentLocalImageVersion = 0;
	private int					newLocalImageVersion = 0;
	private String				mOrginalDisplayName;
	private String				mUserEmail;
	/**
	 * Icon version last saved locally. doInBackground downloads the server icon only when the
	 * reply carries a higher version.
	 */
	private int					mOrginalIconVersion;
	private boolean				isProfileAddressChanged = false;
	private BrowseAndCrop		mBrowseAndCrop=null;
	/**
	 * Set when the sync item is tapped; refresh does nothing while it is null.
	 */
	private MenuItem 			mRefreshItem = null;

	/**
	 * Bundle key holding the picture size as a string; attemptSyncProfile parses it and checks it
	 * against Constants.IMAGE_MAX_SIZE.
	 */
	public static final String KEY_PROFILE_IMAGE_SIZE = "profile.image.size";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_sliding_tabs);
        
        // Progress ImageView
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because it is later attached as a menu item's action view.
		mProgressIcon = (ImageView) inflater.inflate(R.layout.ab_sync_animation_view, null);
		mBrowseAndCrop = new BrowseAndCrop(this);
		
		// Rebuilt from preferences on every creation. Edits held only in this bundle are therefore
		// not carried over when the activity is recreated.
		mBundle = new Bundle();
			// fetching bundle data
		SharedPreferences pref = getSharedPreferences("facecallshared" , Context.MODE_PRIVATE);
              
        // Token parameter
        mAuthToken = pref.getString("auth.token", null);
        
        // User Name
        mUserEmail = pref.getString("usernamekey", null);
        
        // Icon version
        mOrginalIconVersion = pref.getInt("iconversion",0);
        
        // Display name
        mOrginalDisplayName = pref.getString("displaynamekey", null);
        // The display name is kept both as the original and in the bundle so that a later edit can
        // be detected by comparing the two.
        mBundle.putString("displaynamekey",mOrginalDisplayName);
       
        // Photo path
        mBundle.putString("avatar.path", pref.getString("avatar.path", null));
        
        // Position
        mBundle.putString("gps.latitude", pref.getString("gps.latitude", null));
        mBundle.putString("gps.longitude", pref.getString("gps.longitude", null));
        mBundle.putString("gps.address", pref.getString("gps.address", null));
		// The fragment is added only on first creation. After recreation the fragment manager
		// restores it under the same tag, which every later lookup relies on.
		if (savedInstanceState == null) {
			
		FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
		tx.replace(R.id.profile_content_fragment, ProfileSlidingTabsFragment.newInstance(mBundle),
			"ProfileSlidingTabsFragment");
		tx.commit();
		}
    }
 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_my_profile, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;

		case R.id.menu_profile_sync:
			// The item is remembered so that refresh can swap its action view, and so the spinner
			// can later be stopped from onPostExecute or fetchTokenCallBack.
			mRefreshItem = item;
			refresh(true);
			attemptSyncProfile();
			break;

		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	/**
	 * With true, replaces the sync item with the rotating icon; with false, stops the animation
	 * and restores the item's normal view.
	 */
	public void refresh(boolean refreshing) {
		if(mRefreshItem!=null){
			if (refreshing) {
				Animation rotation = AnimationUtils.loadAnimation(this,
						R.anim.sync_rotating);
				// Repeats forever, so the icon keeps spinning until refresh(false) is called.
				rotation.setRepeatCount(Animation.INFINITE);
				mProgressIcon.startAnimation(rotation);
				mRefreshItem.setActionView(mProgressIcon);
			} else {
				View view = mRefreshItem.getActionView();
				if (view != null) {
					view.clearAnimation();
				}
				mRefreshItem.setActionView(null);
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Picker, camera and crop results count only with RESULT_OK. The marker result is matched
		// by its result code alone, whatever the request code was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case BrowseAndCrop.ACTION_BROWSE_PICTURE:
				mBrowseAndCrop.browsePictureActivityResult(data);
				break;
			case BrowseAndCrop.ACTION_TAKE_PHOTO:
				mBrowseAndCrop.cameraPhotographActivityResult();
				break;
			case BrowseAndCrop.ACTION_CROP_PICTURE:
				// An empty path means the crop produced nothing, so the bundle and flags stay
				// unchanged.
				String cropedUrl = mBrowseAndCrop.cropPictureActivityResult();
				if (!TextUtils.isEmpty(cropedUrl)) {
					mBundle.putString("avatar.path", cropedUrl);
					isImageProfileChanged = true;
					// The version bump lets the fragment pick up the new picture exactly once
					// through isPictureChanged.
					newLocalImageVersion++;
					ProfileSlidingTabsFragment fr = (ProfileSlidingTabsFragment) getSupportFragmentManager()
							.findFragmentByTag(
									"ProfileSlidingTabsFragment");
					if (fr != null) {
						fr.invalidateView(ProfileSlidingTabsFragment.CARD_POSITION, mBundle);
					}
					Toast.makeText(this, getString(R.string.profile_sync_needed),Toast.LENGTH_SHORT).show(); 
				}
				break;
			default:
				break;
			}
		} else if(resultCode == ProfileMapSildeFragment.RESULT_NEW_MARKER){
			ProfileSlidingTabsFragment fr = (ProfileSlidingTabsFragment) getSupportFragmentManager()
					.findFragmentByTag(
							"ProfileSlidingTabsFragment");
			if (fr != null) {
				mBundle.putString("gps.latitude", data.getStringExtra("gps.latitude"));
				mBundle.putString("gps.longitude", data.getStringExtra("gps.longitude"));
				if(!TextUtils.isEmpty(data.getStringExtra("gps.address"))){
					mBundle.putString("gps.address", data.getStringExtra("gps.address"));
				}
				fr.invalidateView(ProfileSlidingTabsFragment.MAP_POSITION, mBundle);
				// The flag is raised only when the fragment was found, so without the fragment the
				// location is neither stored nor uploaded.
				isProfileAddressChanged = true;
				Toast.makeText(this, getString(R.string.profile_sync_needed),Toast.LENGTH_SHORT).show(); 
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) can interrupt the upload. doInBackground also checks isCancelled after the
		// download and drops its result.
		mBrowseAndCrop.close();
		if(mSyncTask!=null)
			mSyncTask.cancel(true);
	}

	@Override
	public void onBackPressed() {
		ProfileSlidingTabsFragment fr = (ProfileSlidingTabsFragment) getSupportFragmentManager()
				.findFragmentByTag("ProfileSlidingTabsFragment");
		// The fragment gets the back press first; when it returns true the activity stays open.
		if (fr == null || !fr.onBackPressedListener()) {
			super.onBackPressed();
		}
	}

	/**
	 * Auth token receiving return point.
	 * 
	 * @param token
	 *            Auth token, null indicates authentication problem.
	 * 
	 */
	@Override
	protected void fetchTokenCallBack(String token) {
		// A non-null token resumes the pending sync; a null token ends the attempt with a network
		// dialog and stops the spinner.
		mAuthToken = token;
		if (mAuthToken != null){
			attemptSyncProfile();
		} else { 
			showDialog(getString(R.string.profile_sync_dialog_title),getString(R.string.no_network_connection_toast));
			refresh(false);
		}
	}
	
	@Override
	public void browsePicture() {
		mBrowseAndCrop.browsePicture();
	}

	@Override
	public void photographPicture() {
		mBrowseAndCrop.photographPicture();
	}

	@Override
	public Bundle isPictureChanged() {
		if (currentLocalImageVersion != newLocalImageVersion) {
			currentLocalImageVersion = newLocalImageVersion;
			return mBundle;
		} else
			return null;
	}

	@Override
	public void updateTabData(int tabPosition,String key, String value){
		// The tab position is ignored, so every tab writes into the one shared bundle.
		mBundle.putString(key, value);	
	}
	
	// Utility methods
	
	private void showDialog(String title,String message){
			// Create the dialog with alert and show
			DialogFragment newFragment= MyDialogFragment.newInstance(title,message);
		    // Uses the platform fragment manager because MyDialogFragment extends
		    // android.app.DialogFragment, not the support one.
		    newFragment.show(getFragmentManager(), "dialog");
	}
 
	// Async task to sync to server

	private void attemptSyncProfile() {
		GsonUserRegistrationInfo target = null;
		
		// A running task blocks new attempts. Without a token, the token task is started first,
		// and fetchTokenCallBack re-enters this method when a token arrives.
		if (mSyncTask == null){
			if(mAuthToken == null){
				getTask(mUserEmail).execute();
			} else {
				boolean isAttemptOnChange = false;
				target = new GsonUserRegistrationInfo();
				String currentDisplayName = mBundle.getString("displaynamekey");
				// Check the display name
				if(!TextUtils.isEmpty(currentDisplayName)&&(!currentDisplayName.equals(mOrginalDisplayName))){
					target.setDispalyname(StringUtils.newStringUtf8(
									Base64.encodeBase64(StringUtils.getBytesUtf8(currentDisplayName), false)));
					isAttemptOnChange=true;
				}
				
				// Check the icon
				if(isImageProfileChanged){
						isAttemptOnChange=true;
						int imageSize = Integer.valueOf(mBundle.getString(KEY_PROFILE_IMAGE_SIZE,"0"));
						// A missing size defaults to "0" and passes. The early return happens
						// before a task is created, so later syncs are not blocked.
						if(imageSize > Constants.IMAGE_MAX_SIZE){
							refresh(false);
							showDialog(getString(R.string.profile_sync_dialog_title),getString(R.string.user_invalid_profile_image_size));
							return;
						}
						// The icon key here is the local cropped file path; doInBackground also
						// passes it to the upload as the file to send.
						target.setIconKey(mBundle.getString("avatar.path", null));
				}
				
				// Check location
				if(isProfileAddressChanged){
					isAttemptOnChange=true;
					target.setLocation(mBundle.getString("gps.latitude"), mBundle.getString("gps.longitude"));
					String locDesc = mBundle.getString("gps.address");
					if(!TextUtils.isEmpty(locDesc))
						target.setLocationDescription(StringUtils.newStringUtf8(
							Base64.encodeBase64(StringUtils.getBytesUtf8(locDesc), false)));
				}
				
				// The second argument serves only as a marker: non-null means something changed
				// and the contact list should be attached. Its contents are never read.
				mSyncTask = new SyncProfileTask();
				if(isAttemptOnChange)
					mSyncTask.execute(target,new GsonUserRegistrationInfo());
				else
					mSyncTask.execute(target,null);
			}
		}
	}

	private class SyncProfileTask extends AsyncTask<GsonUserRegistrationInfo, Void, GsonUserRegistrationInfo>{
		@Override
		protected GsonUserRegistrationInfo doInBackground(GsonUserRegistrationInfo... userInfo) {
			// Both indexes exist because execute is always called with two arguments, even when
			// the second is null.
			GsonUserRegistrationInfo gUserIn = userInfo[0];
			GsonUserRegistrationInfo attemptOnChange = userInfo[1]; 
			
			GsonUserRegistrationInfo gUserResult = null;
			
			// If there is a change look for all active FaceCall contacts
			if(attemptOnChange!=null){
				// Only contacts of FaceCall accounts
				Cursor cursor = getApplicationContext().getContentResolver().query(FaceCallContactsQuery.CONTENT_URI,
						FaceCallContactsQuery.PROJECTION, "account_type='com.zalnomex.facecall'",null, null);
				if (cursor != null) {
					List<Long> toUpdateFCContacts = new ArrayList<Long>();
					try {
						while (cursor.moveToNext()) {
							// The list is attached only when at least one row matched.
							if(cursor
									.getInt(FaceCallContactsQuery.SYNC_VERSION) < Constants.COMPANY_START_SYNC_NUMBER){
								toUpdateFCContacts
										.add(cursor
												.getLong(FaceCallContactsQuery.SERVER_ID));
							}
						}
						if(toUpdateFCContacts.size()>0)
							gUserIn.setupdateFCCList(toUpdateFCContacts);
					} finally {
						cursor.close();
					}
				}
			}
			// The record goes up as JSON together with its icon key. The reply is then
			// dereferenced at once, so this relies on uploadNewProfile returning an object.
			gUserResult=NetworkUtilities.uploadNewProfile(getApplicationContext(),mAuthToken,new Gson().toJson(gUserIn),gUserIn.getIconKey());
			
			// A download happens only when the upload succeeded and the server's icon version is
			// newer than the saved one.
			if ((gUserResult.getSyncCode() == HttpURLConnection.HTTP_OK)
					&& (gUserResult.getIconVersion() > mOrginalIconVersion)) {
				FilterOutputStream imageFile = null;
				// Downloading server image
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
						Locale.US).format(new Date());
				String uniqueName = "IMG_" + timeStamp + "_.jpg";
				String cachePath = getApplicationContext().getCacheDir()
						.getPath();
				File file = new File(cachePath + File.separator + uniqueName);
				try {
					imageFile = new FilterOutputStream(
							new FileOutputStream(file.getAbsolutePath(), false));
					if (NetworkUtilities.downloadUrlToStream(
							gUserResult.getIconKey(),
							imageFile)) {
						// Make sure list will be updated with local file path.
						gUserResult.setLocalIconKey(file.getAbsolutePath());
						mOrginalIconVersion = gUserResult.getIconVersion();
						isImageProfileChanged = false;
					}
					if (isCancelled())
						gUserResult=null;

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					if (imageFile != null) {
						try {
							imageFile.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}		
			return gUserResult;
		}
		
		@Override
		protected void onPostExecute(final GsonUserRegistrationInfo userInfo) {
			// Cleared first so that the 401 branch below can start a new sync through
			// attemptSyncProfile.
			mSyncTask = null;
			if(userInfo != null){
				refresh(false);
				// Any code not listed ends the attempt silently apart from stopping the spinner.
				switch(userInfo.getSyncCode()){
				case HttpURLConnection.HTTP_OK:
					saveProfile(userInfo);
					isProfileAddressChanged = false;
					// The profile is saved either way; a reply without an icon key shows the
					// save-icon error instead of the success toast.
					if(userInfo.getIconKey() == null)
					{
						showDialog(getString(R.string.profile_sync_dialog_title),getString(R.string.profile_err_save_icon));
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.profile_sync_succes), Toast.LENGTH_SHORT).show();
					}
					break;
				case 417:
					showDialog(getString(R.string.profile_sync_dialog_title),getString(R.string.user_not_exist_toast));
					break;
				case HttpURLConnection.HTTP_BAD_GATEWAY:
					showDialog(getString(R.string.profile_sync_dialog_title),getString(R.string.no_network_connection_toast));
					break;
				// With the token cleared, attemptSyncProfile takes the token-fetch path, and
				// fetchTokenCallBack then retries the upload.
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					// Token no longer valid
					mAuthToken = null;
					attemptSyncProfile();
					break;
				case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
					showDialog(getString(R.string.profile_sync_dialog_title),getString(R.string.network_timeout_toast));
					break;
				}
			}
		}
		
		/**
		 * Mirrors the server's reply into both the bundle and the preferences so that the next
		 * comparison in attemptSyncProfile starts from the saved values. The avatar path and icon
		 * version change only when an icon was downloaded.
		 */
		private void saveProfile(GsonUserRegistrationInfo userInfo){
			// Save on bundle
			mOrginalDisplayName = userInfo.getDispalyname(false);
			mBundle.putString("displaynamekey",mOrginalDisplayName);
			if(userInfo.getLocalIconKey() != null)
				mBundle.putString("avatar.path",userInfo.getLocalIconKey());
			mBundle.putString("gps.latitude",userInfo.getLatitude());
			mBundle.putString("gps.longitude",userInfo.getLongitude());
			mBundle.putString("gps.address",userInfo.getLocationDescription(false));
			// Shared preference. 
			SharedPreferences sPrefs = getSharedPreferences(
					"facecallshared", Context.MODE_PRIVATE);
			SharedPreferences.Editor spEditor = sPrefs.edit();
			// Persisting the token lets the next onCreate reuse it without another fetch.
			spEditor.putString("auth.token", mAuthToken);
			
			spEditor.putString("gps.latitude",userInfo.getLatitude());
			spEditor.putString("gps.longitude",userInfo.getLongitude());
			spEditor.putString("gps.address",userInfo.getLocationDescription(false));
			spEditor.putString("displaynamekey",userInfo.getDispalyname(false));
			if(userInfo.getLocalIconKey() != null){
				spEditor.putString("avatar.path",userInfo.getLocalIconKey());
				spEditor.putInt("iconversion", userInfo.getIconVersion());
			}	
			// apply writes to disk asynchronously; the in-memory preferences are updated straight
			// away.
			spEditor.apply();
		}
	}
	
	/**
	 * Title and message travel in the arguments bundle, which is kept when the dialog is
	 * recreated.
	 */
	public static class MyDialogFragment extends DialogFragment {
        public static MyDialogFragment newInstance(String title, String message) {
            MyDialogFragment frag = new MyDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                // The empty listener just lets the OK button close the dialog,
                                // which AlertDialog does by default on a button click.
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {                                }
                            }
                    )
                    .create();
        }
    }
}
