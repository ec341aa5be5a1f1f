/*
 * Receives a contact payload in an intent extra and handles it on a new thread for each start. The
 * thread turns the payload into JSON, parses it into a FaceCallContact and decodes its Base64 name
 * and location description. If a raw contact already carries the server ID, that contact is
 * updated. Otherwise the raw contacts whose phone number matches are collected, the contact is
 * added under the app account, and a notification opens the new contact. onCreate must load the
 * account name and group ID first; without a registered user, onStartCommand ignores every intent.
 */
package com.zalnomex.facecall.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.zalnomex.facecall.R;
import com.zalnomex.facecall.controller.ContactsQuery;
import com.zalnomex.facecall.i2conSyncAdapter.BatchOperation;
import com.zalnomex.facecall.i2conSyncAdapter.ContactManager;
import com.zalnomex.facecall.i2conSyncAdapter.FaceCallContact;
import com.zalnomex.facecall.i2conSyncAdapter.I2conContact;
import com.zalnomex.facecall.model.PhotoContactManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.Charsets;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

/**
 * This service parses and processes the JSON of the contact details of a FaceCall user. The processes performed are either:
 * - new contact is added
 * - existing contact is updated
 */
public class GcmContactInfoService extends Service {

    /**
     * Static, so these values are shared with every runnable and keep their last values across
     * service instances in the same process. Both are set only in onCreate.
     */
    private static long mGroupId = 0;

	private static String mAccountName;
	
	/**
	 * Set to true only when onCreate finds a registered user. Every intent is ignored while it is
	 * false.
	 */
	private boolean isRegistered = false;
	
	/**
	 * Local binder that hands this same service instance to clients in the same process.
	 */
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Handles one payload on its own thread. The payload is converted to JSON in the constructor,
	 * and parsing, contact writes and the notification all happen in run.
	 */
	class ContactInfoMessageRunnable implements Runnable {

		private String jsonContactInfo;

		public ContactInfoMessageRunnable(String parsableJsonFCC){
			this.jsonContactInfo = parseToJson(parsableJsonFCC);
		}

		@Override
		public void run() {
			FaceCallContact fcc = null;
            try {
                // Gson returns null for an empty string, so the null check below covers both an
                // empty payload and a malformed one.
                fcc = new Gson().fromJson(jsonContactInfo, FaceCallContact.class);
            }catch(JsonSyntaxException js){
                // a malformed payload is ignored
            }
			if(fcc != null) {
                // The display name and the location description arrive Base64-encoded. They are
                // decoded to UTF-8 text before both branches use them, so updates, inserts and the
                // notification all see plain text.
                fcc.setDisplayName(
                        new String(
                                Base64.decodeBase64(
                                        StringUtils.getBytesUtf8(fcc.getDisplayName())), Charsets.UTF_8)
                );
                fcc.setLocationDescription(
                        new String(
                                Base64.decodeBase64(
                                        StringUtils.getBytesUtf8(fcc.getLocationDescription())), Charsets.UTF_8)
                );
                ContentResolver contentResolver = getApplicationContext().getContentResolver();
                BatchOperation batchOperation = new BatchOperation(contentResolver);
                // A result of zero is taken to mean that no raw contact holds this server ID,
                // which leads to the add branch.
                long rawContactId = ContactManager.lookupRawContact(contentResolver, fcc.getServerId());
                SharedPreferences pref = getApplicationContext().getSharedPreferences("facecallshared", Context.MODE_PRIVATE);
                // Falls back to 0 when no country code has been stored. The value is passed to
                // getMobile in both branches.
                Long profileContryCode = pref.getLong("usercoutrycode", 0);

				if (rawContactId != 0) {
                    ContactManager.updateContact(getApplicationContext(), contentResolver,
                            fcc, fcc.getMobile(profileContryCode), null, true,
                            rawContactId, batchOperation);
                    // The update is only queued in batchOperation until this call applies it.
                    batchOperation.execute();
				} else {
                    I2conContact i2conContact = new I2conContact(fcc.getDisplayName(), //contactName
                            fcc.getMobile(profileContryCode), //mobile
                            fcc.getImageKey(), //image key
					        fcc.getServerId(),
					        fcc.getSyncVersion());
                    i2conContact.setLocation(fcc.getLatitude(), fcc.getLongitude());
                    i2conContact.setLocationDescription(fcc.getLocationDescription());
                    //check if the number portion exists in the contacts already
                    Uri contactWithMobileUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(i2conContact.getMobile()));
                    Cursor c = contentResolver.query(contactWithMobileUri, new String[] {ContactsContract.Contacts._ID}, "deleted=?", new String[]{"0"}, null);
                    // These are the raw contacts of the existing contacts whose number matches the
                    // mobile. The cursor is closed in finally, even if reading fails.
                    List<Long> rawContactIds = new ArrayList<Long>();
                    if (c != null) {
                        try {
                            while (c.moveToNext()) {
                                // For each matching contact, its raw contact IDs are read. The
                                // whole list goes to convertProviderToFaceCallContact, which can
                                // use them to link the new entry with those contacts.
                                Cursor r = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts._ID},
                                        ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] {String.valueOf(c.getLong(0))}, null);
                                while (r.moveToNext()) {
                                    rawContactIds.add(r.getLong(0));
                                }
                                r.close();
                            }
                        } finally{
                            c.close();
                        }
                    }
                    //add the FaceCall contact information to the current addressbook
                    Uri rawContactUri = ContactManager.convertProviderToFaceCallContact(getApplicationContext(), contentResolver, mAccountName, i2conContact, rawContactIds, mGroupId, batchOperation);
                    if(rawContactUri!=null){
                        long contactId = 0;
                        // The ID of the last row wins. contactId stays 0 when no row
                        // comes back, and then no notification is shown.
                        Cursor cursor = contentResolver.query(rawContactUri, ContactsQuery.PROJECTION, null, null, null);
                        try {
                            while (cursor != null && cursor.moveToNext()) {
                                contactId = cursor.getLong(ContactsQuery.ID);
                            }
                        } finally{
                            if(cursor != null) {
                                cursor.close();
                            }
                        }
                        if(contactId != 0) {
                            sendNewUserNotification(fcc.getDisplayName(), fcc.getMobileNational(), contactId);
                        }
                    }
                }
			}

		}

        /**
         * Builds the notification that opens the contact with this ID in the contacts viewer when
         * tapped. The ticker shows the number and the text shows the name.
         */
        private void sendNewUserNotification(String fromUserDisplayName, String fc_number, long contactID){
            NotificationManager mNotificationManager = (NotificationManager)
                    getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                    String.valueOf(contactID));
            viewIntent.setData(contactUri);

            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for the
            // same target. A tap on an older notification then does nothing, and only the newest
            // one opens a contact.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, viewIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Notification notif = new Notification.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.add_person_dark)
                    .setAutoCancel(true)
                    .setTicker(fc_number)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(fromUserDisplayName)
                    .setContentIntent(contentIntent)
                    .build();
            notif.defaults = Notification.DEFAULT_ALL;
            // The layout resource ID is used as a fixed notification ID, so each new-user
            // notification replaces the previous one.
            mNotificationManager.notify(R.layout.activity_recommend_card_back, notif);
        }

        private String parseToJson(String parsableJsonFCC) {
            StringBuilder replacerBuilder = new StringBuilder(parsableJsonFCC);
            int LEN = replacerBuilder.length();

            for(int i = 0; i < LEN; i++){
                if(replacerBuilder.charAt(i) == '@'){
                    replacerBuilder.setCharAt(i, '"');
                }
            }

            // The capacity covers the payload plus the two braces.
            StringBuilder jsonBuilder = new StringBuilder(LEN + 4);

            jsonBuilder.append("{").append(replacerBuilder.toString()).append("}");
            return jsonBuilder.toString();
        }
	}	
	
	@Override
	public void onCreate() {
		// Runs before any onStartCommand, so the account name and group ID are ready when a
		// runnable needs them.
		PhotoContactManager FCManager = new PhotoContactManager(getApplicationContext());
		if (FCManager.isUserRegistered()) {
			isRegistered = true;
			mGroupId = FCManager.getAccountGroupId();
			mAccountName = FCManager.getAccountName();
		}
	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A null intent or missing extras fall through to START_NOT_STICKY.
		if(isRegistered && intent != null) {
			Bundle extras = intent.getExtras();
			
			if(extras != null) {
				// Each non-empty payload gets its own thread, so several payloads can be processed
				// at the same time.
				if (!TextUtils.isEmpty(extras.getString("new_contact_info"))){
					Thread notifyingThread =
						new Thread(null,
							new ContactInfoMessageRunnable(extras.getString("new_contact_info")),
							"GcmContactInfoService");
					notifyingThread.start();
				}
				// Returned whenever extras are present, even if the payload was empty and no
				// thread was started.
				return Service.START_STICKY;
			}
		}
		
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Only the flag is cleared. Threads that are already running carry on, and the static
		// account fields keep their values.
		isRegistered = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Lets a client in the same process get the service instance directly from the binder.
	 */
	public class LocalBinder extends Binder {
		GcmContactInfoService getService() {
			return GcmContactInfoService.this;
		}
	}
}
