/*
 * Pushes the local user's phone number and country ISO to a nearby device over Android Beam, and
 * turns a number received the same way into a local contact. onCreate builds the payload once and
 * registers the push callbacks. onResume passes each NDEF intent through processIntent and
 * onReciveNFCData to fetchContactInBackground. That task looks the number up in the contacts
 * provider, searches the server for it, then adds, updates or converts the local contact. On
 * success it broadcasts the contact locally and finishes. The static group id and account name
 * feed the task, and the static progress dialog is built by MyDialogFragment and dismissed by the
 * task.
 */
package com.zalnomex.facecall.nfc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcAdapter.CreateNdefMessageCallback;
import android.nfc.NfcAdapter.OnNdefPushCompleteCallback;
import android.nfc.NfcEvent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.zalnomex.facecall.R;
import com.zalnomex.facecall.bitmap.util.HTTPContactEntry;
import com.zalnomex.facecall.bitmap.util.ImageInfo;
import com.zalnomex.facecall.controller.ContactsQuery;
import com.zalnomex.facecall.controller.GlobalContext;
import com.zalnomex.facecall.i2conSyncAdapter.BatchOperation;
import com.zalnomex.facecall.i2conSyncAdapter.Constants;
import com.zalnomex.facecall.i2conSyncAdapter.ContactManager;
import com.zalnomex.facecall.i2conSyncAdapter.FaceCallContact;
import com.zalnomex.facecall.i2conSyncAdapter.HTTPAuthPost;
import com.zalnomex.facecall.i2conSyncAdapter.I2conContact;
import com.zalnomex.facecall.i2conSyncAdapter.NetworkUtilities;
import com.zalnomex.facecall.i2conSyncAdapter.User;
import com.zalnomex.facecall.model.FCCDataCache;
import com.zalnomex.facecall.model.PhoneNumberUtils;
import com.zalnomex.facecall.model.PhotoContactManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves both roles at once: as the Beam message source through createNdefMessage, and as the
 * receiver of NDEF_DISCOVERED intents.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class FacecallBeamActivity extends Activity implements CreateNdefMessageCallback, OnNdefPushCompleteCallback {

	/**
	 * Extra keys of the local broadcast sent from onPostExecute when a contact was resolved.
	 */
	public final static String BEAM_RESULT_CONTACT_NAME = "contact.name";
	public final static String BEAM_RESULT_CONTACT_ID = "contact.id";
	public final static String BEAM_RESULT_LOOKUP_KEY = "lookup.key";
	public final static String BEAM_RESULT_PHOTO_URI = "photo.uri";
	/**
	 * Extra keys read in onCreate, used when the launching intent carries the account name.
	 */
	public final static String DATA_PHONE_SIM_ISO = "user.sim.iso";
	public final static String DATA_USER_PHONE_E164 = "user.E164";
	public final static String DATA_FCC_GROUPID = "fcc.group.id";
	public final static String DATA_FCC_ACCOUNT_NAME = "account.name";

	/**
	 * Contact type codes set on the searched contact and on the returned entry. Only
	 * TYPE_FACECALL_CONTACT leads to a broadcast, and TYPE_SERVER_ERR marks a failed search
	 * request.
	 */
	public final static int TYPE_SERVER_ERR = -1;
	public final static int TYPE_FACECALL_CONTACT = 2;
	public final static int TYPE_CONTACT_PROVIDER_ICON = 4;
	public final static int TYPE_CONTACT_PROVIDER_NO_ICON = 5;
	public final static int TYPE_UNKNOWN = 6;

	/**
	 * Finds the raw contacts of this app's account type that belong to one aggregate contact. The
	 * COLUMN_ indexes follow the order of PROJECTION.
	 */
	public static final class UserGroupQuery {

		public static final String[] PROJECTION = new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SOURCE_ID,
				ContactsContract.RawContacts.SYNC2, ContactsContract.RawContacts.SYNC3, ContactsContract.RawContacts.SYNC4 };

		public static final int COLUMN_RAW_ID = 0;
		public static final int COLUMN_SOURCE_ID = 1;
		/**
		 * Read as an int and used as the contact's sync version.
		 */
		public static final int COLUMN_WATER_MARK = 2;
		/**
		 * Parsed in doInBackground as "latitude;longitude@time", while COLUMN_LOCATION_DESC holds
		 * the location text as is.
		 */
		public static final int COLUMN_LOCATION_AT_TIME = 3;
		public static final int COLUMN_LOCATION_DESC = 4;

		public static final Uri CONTENT_URI = ContactsContract.RawContacts.CONTENT_URI;

		/**
		 * The single placeholder is bound to the aggregate contact id.
		 */
		public static final String SELECTION = RawContacts.ACCOUNT_TYPE + "='com.zalnomex.facecall'" + " AND "
				+ RawContacts.CONTACT_ID + "=?";

		private UserGroupQuery() {
		}
	}

	/**
	 * MIME type of the one record createNdefMessage pushes.
	 */
	private static final String MIME_TYPE = "application/com.zalnomex.facecall";
	/**
	 * Dialog kinds passed through MyDialogFragment's arguments to pick which dialog onCreateDialog
	 * builds.
	 */
	private final static int PROGRESS_DIALOG = 1;
	private final static int NETWORK_DIALOG = 2;
	private final static int NFC_ENABLE_DIALOG = 3;
	private final static int NFCSHARING_ENABLE_DIALOG = 4;

	private NfcAdapter mNfcAdapter;
	/**
	 * Becomes true once the user opens NFC settings from the menu, after which onResume stops
	 * prompting about NFC or Beam.
	 */
	private boolean settingRequest = false;
	/**
	 * Built once in onCreate and pushed unchanged on every beam.
	 */
	private String userPhoneAndmCountryIso = null;
	/**
	 * Static so the background task can read them, and overwritten by each onCreate.
	 */
	private static long mFCCGroupId = 0;
	private static String mFCCAcountName = null;

	/**
	 * Written by MyDialogFragment when it builds the progress dialog, then dismissed and cleared
	 * by onPostExecute.
	 */
	static ProgressDialog mPDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nfc);

		Intent i = getIntent();
		// A launch by the system's NDEF intent carries no extras; the account, group and SIM ISO
		// then come from the manager the launcher set up.
		PhotoContactManager manager = ((GlobalContext) getApplication()).getManager();
		// The manager is used only when the intent lacks the account-name extra and the user is
		// registered. Otherwise the extras are read, and a missing group id becomes 0.
		boolean fromManager = !i.hasExtra(DATA_FCC_ACCOUNT_NAME) && manager != null && manager.isUserRegistered();
		mFCCGroupId = fromManager ? manager.getAccountGroupId() : i.getLongExtra(DATA_FCC_GROUPID, 0);
		mFCCAcountName = fromManager ? manager.getAccountName() : i.getStringExtra(DATA_FCC_ACCOUNT_NAME);
		String simIso = fromManager ? manager.getUserCountryIso() : i.getStringExtra(DATA_PHONE_SIM_ISO);
		SharedPreferences i2conPref = this.getSharedPreferences("facecallshared", Context.MODE_PRIVATE);

		// Beamed payload is "<phone number>@<country iso>"
		if (!TextUtils.isEmpty(simIso)) {
			// For example, a stored value "5551234" with simIso "us" gives "5551234@us". Without a
			// SIM ISO, the E.164 extra is sent with an empty country part, such as "+15551234@".
			userPhoneAndmCountryIso = i2conPref.getString("mobilenational", "0") + "@" + simIso;
		} else
			userPhoneAndmCountryIso = i.getStringExtra(DATA_USER_PHONE_E164) + "@";

		// Returns null on devices without NFC. No callbacks are then registered, and no menu or
		// prompts appear.
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (mNfcAdapter != null) {
			mNfcAdapter.setNdefPushMessageCallback(this, this);
			mNfcAdapter.setOnNdefPushCompleteCallback(this, this);
		}
	}

	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		// Invoked by the system when a peer comes in range. The bytes use the platform default
		// charset, the same one processIntent decodes with.
		return new NdefMessage(NdefRecord.createMime(MIME_TYPE, userPhoneAndmCountryIso.getBytes()));
	}

	@Override
	public void onNdefPushComplete(NfcEvent event) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// NFC being off is checked before Beam being off, so at most one prompt appears per
		// resume.
		if (!settingRequest && mNfcAdapter != null) {
			if (!mNfcAdapter.isEnabled()) {
				showDialog(getString(R.string.nfc_not_set), NFC_ENABLE_DIALOG);
			} else if (!mNfcAdapter.isNdefPushEnabled()) {
				showDialog(getString(R.string.nfc_beam_not_set), NFCSHARING_ENABLE_DIALOG);
			}
		}
		// onNewIntent only stores the intent. Because onResume follows it, every beamed intent is
		// processed here, once: its action is then cleared, so a later resume does not run it again.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
			processIntent(getIntent());
			getIntent().setAction(null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sendInBackground != null)
			sendInBackground.cancel(true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
	}

	/**
	 * Reads only the first record of the first message, and does not check its MIME type.
	 */
	private void processIntent(Intent intent) {
		Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		NdefMessage msg = (NdefMessage) rawMsgs[0];
		String msgData = new String(msg.getRecords()[0].getPayload());
		onReciveNFCData(msgData);
	}

	/**
	 * An empty payload is ignored.
	 */
	protected void onReciveNFCData(String data) {
		if (data.length() == 0)
			return;
		// The limit of 2 splits only at the first "@". "5551234@us" gives ["5551234", "us"], and
		// "+15551234@" gives ["+15551234", ""]. Data with no "@" gives one element and is dropped.
		String[] splitData = data.split("@", 2);
		if (splitData.length == 2) {
			fetchContactInBackground(splitData[0], splitData[1]);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without an adapter the Beam settings menu is not inflated.
		if (mNfcAdapter == null) {
			return super.onCreateOptionsMenu(menu);
		}
		getMenuInflater().inflate(R.menu.menu_beam, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_beam_settings:
			// Set before leaving, so that coming back from settings does not show the enable
			// prompts again.
			settingRequest = true;
			Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
			startActivity(intent);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Non-null while a lookup runs. It is cleared in onPostExecute and cancelled in onDestroy.
	 */
	private AsyncTask<String, Void, HTTPContactEntry> sendInBackground = null;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void fetchContactInBackground(String phoneNumber, String countryIso) {
		// A beam received while a lookup is still running is dropped, not queued.
		if (sendInBackground != null)
			return;
		showDialog(getString(R.string.progress_bar_beaming), PROGRESS_DIALOG);
		sendInBackground = new AsyncTask<String, Void, HTTPContactEntry>() {

			// Kept as a field so that onCancelled can abort the request the search is running.
			private final HTTPAuthPost post = new HTTPAuthPost();

			@Override
			protected HTTPContactEntry doInBackground(String... params) {
				String phoneNumber = params[0];
				String simCountryIso = params[1];
				Context appContext = getApplicationContext();
				String phoneNumberE164 = phoneNumber;
				FaceCallContact toSync = null;
				HTTPContactEntry contactToReturn = null;
				Cursor c;
				long contactId = 0;
				long rawContactId = 0;
				FCCDataCache fccDataCache = null;

				// Numbers already starting with "+" are used as they are. Others are formatted to
				// E.164 with the sender's country ISO, and the raw number is kept if formatting
				// returns null.
				if (!phoneNumberE164.startsWith("+")) {
					phoneNumberE164 = PhoneNumberUtils.formatNumberToE164(phoneNumber, simCountryIso);

					if (phoneNumberE164 == null) {
						phoneNumberE164 = phoneNumber;
					}
				}

				Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumberE164));
				// Only contacts with a non-empty display name and a phone number match, and the
				// first matching row wins.
				c = appContext.getContentResolver().query(uri, ContactsQuery.PROJECTION,
						PhoneLookup.DISPLAY_NAME + "<>''" + " AND " + PhoneLookup.HAS_PHONE_NUMBER + "=1", null, null);

				try {
					if (c != null && c.moveToFirst()) {
						contactId = c.getLong(ContactsQuery.ID);
						toSync = new FaceCallContact(phoneNumber, phoneNumberE164, c.getString(ContactsQuery.DISPLAY_NAME_PRIMARY), c.getString(ContactsQuery.PHOTO_URI));
						// A provider contact gets type 4 with a photo URI and type 5 without one.
						if (c.getString(ContactsQuery.PHOTO_URI) == null)
							toSync.setContactType(TYPE_CONTACT_PROVIDER_NO_ICON);
						else
							toSync.setContactType(TYPE_CONTACT_PROVIDER_ICON);
					}
				} finally {
					if (c != null)
						c.close();
				}

				// A matched contact that also has a raw contact in this app's account becomes
				// TYPE_FACECALL_CONTACT. Its server id, sync version and cached location then come
				// from that raw row.
				if (contactId != 0) {
					c = appContext.getContentResolver().query(UserGroupQuery.CONTENT_URI, UserGroupQuery.PROJECTION,
							UserGroupQuery.SELECTION, new String[] { String.valueOf(contactId) }, null);
					try {
						if (c != null && c.moveToFirst()) {
							rawContactId = c.getLong(UserGroupQuery.COLUMN_RAW_ID);
							toSync.setContactType(TYPE_FACECALL_CONTACT);
							toSync.setServerId(c.getLong(UserGroupQuery.COLUMN_SOURCE_ID));
							toSync.setSyncVersion(c.getInt(UserGroupQuery.COLUMN_WATER_MARK));
							String latRow = c.getString(UserGroupQuery.COLUMN_LOCATION_AT_TIME);
							if (!TextUtils.isEmpty(latRow)) {
								// For example, "12.5;34.7@1400" gives a time part of "1400", with
								// latitude "12.5" and longitude "34.7". An empty time part, as in
								// "12.5;34.7@", is replaced by "100" before parsing.
								String[] locAtTimeArr = latRow.split("@", 2);
								if (locAtTimeArr.length == 2 && !TextUtils.isEmpty(locAtTimeArr[0])) {
									String[] latLongArr = locAtTimeArr[0].split(";", 2);

									if (TextUtils.isEmpty(locAtTimeArr[1])) {
										locAtTimeArr[1] = "100";
									}
									fccDataCache = new FCCDataCache(c.getLong(UserGroupQuery.COLUMN_SOURCE_ID), latLongArr[0], latLongArr[1], c.getString(UserGroupQuery.COLUMN_LOCATION_DESC),
											Long.valueOf(locAtTimeArr[1]));
								}
							}

						}
					} finally {
						if (c != null)
							c.close();
					}

				} else {
					// With no local match, the contact is sent with only its two number forms and
					// type TYPE_UNKNOWN.
					toSync = new FaceCallContact(phoneNumber, phoneNumberE164, null, null);
					toSync.setContactType(TYPE_UNKNOWN);
				}

				// Cancellation is checked before and after the network call, so a cancelled task
				// writes nothing to the contacts provider.
				if (isCancelled())
					return null;

				Gson gson = new Gson();
				// The local contact, including its type and server fields, is serialized as the
				// search request body.
				String json = gson.toJson(toSync);

				SharedPreferences pref = appContext.getSharedPreferences("facecallshared", Context.MODE_PRIVATE);
				String username = pref.getString("usernamekey", "");
				// A stored value of 0 means no country code was saved, so it is derived from the
				// country ISO received in the beam. It is used to format the server's mobile
				// number.
				Long profileContryCode = pref.getLong("usercoutrycode", 0);
				if (profileContryCode == 0) {
					profileContryCode = PhoneNumberUtils.getCountryCodeForCountryIso(simCountryIso);
				}

				List<FaceCallContact> result = null;
				try {
					// Credentials are the stored username and a password hash derived from it. An
					// IOException ends the task with TYPE_SERVER_ERR.
					result = NetworkUtilities.SearchSync(post, appContext, username, User.hashSearchPassword(username), json);
				} catch (IOException e) {
					return new HTTPContactEntry(TYPE_SERVER_ERR);
				}

				if (isCancelled()) {
					return null;
				}

				Uri contactLookupUri;
				ContentResolver resolver = appContext.getContentResolver();
				BatchOperation batchOperation = new BatchOperation(resolver);

				// Local contacts are written only when the server returns exactly one match, and
				// the branch depends on the local type found earlier. Any other result reuses the
				// raw contact found locally.
				if (result != null && result.size() == 1) {
					FaceCallContact syncedFCC = result.get(0);
					// The cache is rebuilt from the server's copy, stamped with the current time
					// as its location sync time.
					fccDataCache = new FCCDataCache(syncedFCC.getServerId(), syncedFCC.getSyncVersion(), syncedFCC.getLatitude(),
							syncedFCC.getLongitude(), syncedFCC.getLocationDescription(), new Date().getTime());
					if (toSync.getContactType() == TYPE_UNKNOWN) {
						// An unknown number is added as a new raw contact in the app account and
						// group. Once the batch runs, the new raw id is found by server id to
						// build the lookup URI.
						if (!ContactManager.addContact(appContext, mFCCAcountName, syncedFCC, syncedFCC.getMobile(profileContryCode),
								null, mFCCGroupId, true, batchOperation)) {
							// onPostExecute shows this type code as the image download failure
							// dialog.
							return new HTTPContactEntry(Constants.DOWNLOAD_ICON_FAILED);
						}

						batchOperation.execute();
						rawContactId = ContactManager.lookupRawContact(resolver, syncedFCC.getServerId());
						contactLookupUri = ContactsContract.RawContacts.getContactLookupUri(resolver, ContentUris.withAppendedId(
								ContactsContract.RawContacts.CONTENT_URI, rawContactId));
					} else if (toSync.getContactType() == TYPE_FACECALL_CONTACT) {
						// An existing account raw contact is updated in place under the raw id
						// found earlier.
						ContactManager.updateContact(appContext, resolver, syncedFCC, syncedFCC.getMobile(profileContryCode), null,
								true, rawContactId, batchOperation);
						batchOperation.execute();
						contactLookupUri = ContactsContract.RawContacts.getContactLookupUri(resolver, ContentUris.withAppendedId(
								ContactsContract.RawContacts.CONTENT_URI, rawContactId));
					} else {
						// A provider-only contact has all of its aggregate's raw contact ids
						// collected, so the conversion can cover each of them.
						Cursor cRowId = resolver.query(RawContacts.CONTENT_URI, new String[] { BaseColumns._ID },
								RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);
						List<Long> rowContactIds = new ArrayList<Long>();
						try {
							while (cRowId.moveToNext())
								rowContactIds.add(cRowId.getLong(0));
						} finally {
							if (cRowId != null)
								cRowId.close();
						}

						I2conContact i2con = new I2conContact(syncedFCC.getDisplayName(), syncedFCC.getMobile(profileContryCode),
								syncedFCC.getImageKey(), syncedFCC.getServerId(), syncedFCC.getSyncVersion());
						i2con.setLocation(syncedFCC.getLatitude(), syncedFCC.getLongitude());
						i2con.setLocationDescription(syncedFCC.getLocationDescription());

						// A null URI from the conversion is reported the same way as a failed add.
						contactLookupUri = ContactManager.convertProviderToFaceCallContact(appContext, resolver, mFCCAcountName, i2con,
								rowContactIds, mFCCGroupId, batchOperation);
						if (contactLookupUri == null) {
							return new HTTPContactEntry(Constants.DOWNLOAD_ICON_FAILED);
						}
					}
				} else {
					// The lookup URI is built from the raw id found locally. If no location could
					// be parsed from that row, the cache keeps only the server id.
					contactLookupUri = ContactsContract.RawContacts.getContactLookupUri(resolver,
							ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId));
					if (fccDataCache == null)
						fccDataCache = new FCCDataCache(toSync.getServerId());
				}

				// The lookup URI resolves to the aggregate contact. If several rows come back, the
				// last one is kept.
				if (contactLookupUri != null) {
					Cursor cProvider = resolver.query(contactLookupUri, ContactsQuery.PROJECTION, null, null, null);
					try {
						while (cProvider.moveToNext()) {
							contactToReturn = new HTTPContactEntry(cProvider.getLong(ContactsQuery.ID), cProvider.getString(ContactsQuery.LOOKUP_KEY),
									cProvider.getString(ContactsQuery.DISPLAY_NAME_PRIMARY), cProvider.getString(ContactsQuery.PHOTO_URI), fccDataCache);
						}

						if (contactToReturn != null) {
							// Forced to TYPE_FACECALL_CONTACT so that onPostExecute broadcasts
							// this entry.
							contactToReturn.setContactType(TYPE_FACECALL_CONTACT);

							if (contactToReturn.photoURI != null) {
								// The contact photo is loaded here, off the main thread, and
								// stored in the image fetcher's cache under its photo URI.
								ImageInfo imageTask = new ImageInfo(ImageInfo.CONTACT_PROVIDER, contactToReturn.photoURI, "null");
								PhotoContactManager manger = ((GlobalContext) getApplication()).getManager();
								Bitmap image = manger.getImageFetcher().processBitmap(imageTask);

								if (image != null)
									manger.getImageFetcher().addBitmapToCatch(contactToReturn.photoURI, image);
							}
						}

					} finally {
						if (cProvider != null)
							cProvider.close();
					}
				}
				// Null when no lookup URI or no provider row was found. onPostExecute then only
				// dismisses the progress dialog.
				return contactToReturn;
			}

			@Override
			protected void onPostExecute(HTTPContactEntry result) {
				// Cleared first, so the next beam can start a new lookup.
				sendInBackground = null;

				if (mPDialog != null) {
					mPDialog.dismiss();
					mPDialog = null;
				}

				if (result != null) {
					if (result.getContactType() == TYPE_FACECALL_CONTACT) {
						// The result goes out as a local broadcast reusing the NDEF_DISCOVERED
						// action. It carries the BEAM_RESULT_ keys plus the server id and cached
						// location fields.
						Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
						intent.putExtra(BEAM_RESULT_CONTACT_ID, result.id);
						intent.putExtra(BEAM_RESULT_LOOKUP_KEY, result.lookup_key);
						intent.putExtra(BEAM_RESULT_CONTACT_NAME, result.displayName);
						intent.putExtra(BEAM_RESULT_PHOTO_URI, result.photoURI);
						intent.putExtra("serverId", result.getFCCData().getServerID());
						intent.putExtra("loc_latitude", result.getFCCData().loc_latitude);
						intent.putExtra("loc_longitude", result.getFCCData().loc_longitude);
						intent.putExtra("location_description",
								result.getFCCData().location_description);
						intent.putExtra("sync_time", result.getFCCData().locationSyncTime);
						LocalBroadcastManager.getInstance(FacecallBeamActivity.this.getApplicationContext()).sendBroadcast(intent);
						finish();
					} else if (result.getContactType() == TYPE_SERVER_ERR) {
						// Both failure types reuse the plain OK dialog, each with its own message.
						showDialog(getString(R.string.network_timeout_toast), NETWORK_DIALOG);
					} else if (result.getContactType() == Constants.DOWNLOAD_ICON_FAILED) {
						showDialog(getString(R.string.download_image_failure), NETWORK_DIALOG);
					}
				}
			}

			@Override
			protected void onCancelled(HTTPContactEntry result) {
				// Aborts the HTTP request of a cancelled task unless it was already aborted.
				if (!post.isAborted())
					post.abort();
			}

		}.execute(phoneNumber, countryIso);
	}

	/**
	 * Every dialog is shown under the same fragment tag, "dialog".
	 */
	private void showDialog(String _message, int type) {
		DialogFragment newFragment = MyDialogFragment.newInstance(_message, type);
		newFragment.show(getFragmentManager(), "dialog");
	}

	/**
	 * Keeps the message and type in its arguments, so the fragment can rebuild its dialog after
	 * re-creation.
	 */
	public static class MyDialogFragment extends DialogFragment {
		public static MyDialogFragment newInstance(String _message, int _type) {
			MyDialogFragment frag = new MyDialogFragment();
			Bundle args = new Bundle();
			args.putString("message", _message);
			args.putInt("type", _type);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String message = getArguments().getString("message");
			int type = getArguments().getInt("type");
			AlertDialog dialog;

			switch (type) {
			// Stored in the activity's static field so the background task can dismiss it. It is
			// indeterminate and can be cancelled with back.
			case PROGRESS_DIALOG:
				FacecallBeamActivity.mPDialog = new ProgressDialog(getActivity());
				FacecallBeamActivity.mPDialog.setMessage(message);
				FacecallBeamActivity.mPDialog.setIndeterminate(true);
				FacecallBeamActivity.mPDialog.setCancelable(true);
				dialog = FacecallBeamActivity.mPDialog;
				break;
			// OK only dismisses the dialog.
			case NETWORK_DIALOG:
				dialog = new AlertDialog.Builder(getActivity()).setTitle("").setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {

							}
						}).create();
				break;
			// OK opens the NFC settings. This path does not set settingRequest, so onResume
			// prompts again while NFC stays off.
			case NFC_ENABLE_DIALOG:
				dialog = new AlertDialog.Builder(getActivity()).setTitle("").setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {

								Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
								startActivity(intent);
							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();
				break;
			// OK opens the Beam sharing settings, and onResume prompts again if Beam stays off.
			case NFCSHARING_ENABLE_DIALOG:
				dialog = new AlertDialog.Builder(getActivity()).setTitle("").setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {

								Intent intent = new Intent(Settings.ACTION_NFCSHARING_SETTINGS);
								startActivity(intent);
							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();
				break;
			default:
				dialog = null;
				break;
			}

			return dialog;
		}
	}
}
