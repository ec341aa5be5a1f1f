/*
 * Handles incoming Google Cloud Messaging intents by their message type. A location message
 * becomes a notification that opens LMListActivity with the sender and location details. Profile
 * and registration messages are forwarded to GcmContactInfoService. Whatever the type, the handler
 * ends by calling completeWakefulIntent on the intent.
 */
package com.zalnomex.facecall.notify;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalnomex.facecall.R;
import com.zalnomex.facecall.facemap.LMListActivity;
import com.zalnomex.facecall.i2conSyncAdapter.Base64Wrapper;
import com.zalnomex.facecall.i2conSyncAdapter.MapLocationMessage;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@link android.app.IntentService} runs in the background and listens for incoming 
 * Google Cloud Messaging. 
 *
 */
public class GcmIntentService extends IntentService {
	/**
	 * A fixed ID, so each new location notification replaces the one shown before it.
	 */
	public static final int LM_NOTIFICATION_ID = R.layout.activity_location_message;
	
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time.
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {

			// sync_time must be a decimal number string for Long.valueOf to accept it.
			if ("map.location".equals(messageType)){
                MapLocationMessage lMessage = new MapLocationMessage(extras.getString("loc_latitude"),
						extras.getString("loc_longitude"), extras.getString("location_description"),
						Long.valueOf(extras.getString("sync_time")));
				lMessage.setFromName(extras.getString("sender_name"));
				lMessage.setSenderNumberE164(extras.getString("sender_mobile_e164"));
                sendLMNotification(lMessage);
			} else if("profile.info".equals(messageType)) {
                //new contact
				Intent iService = new Intent(getApplicationContext(), GcmContactInfoService.class);
                iService.putExtra("new_contact_info", extras.getString("new_contact_info"));
		        getApplicationContext().startService(iService);
		    } else if("registered.info".equals(messageType)) {
                Intent iServiceReg = new Intent(getApplicationContext(), GcmContactInfoService.class);
                iServiceReg.putExtra("new_contact_info", extras.getString("new_contact_info"));
                getApplicationContext().startService(iServiceReg);
            }

			// these message types are not handled
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			}
		}

		// Reached whether or not extras were empty, so the wake lock tied to this intent is
		// released.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Packs the sender and location into the intent for LMListActivity and posts the notification
	 * that launches it.
	 */
	private void sendLMNotification(MapLocationMessage msg) {
		NotificationManager mNotificationManager = (NotificationManager)
	            getSystemService(Context.NOTIFICATION_SERVICE);
		Intent viewMeesageIntent = new Intent(GcmIntentService.this,
				LMListActivity.class);
		viewMeesageIntent.setAction("new.lm.notify");
		// -1 is passed as the sender row ID.
		viewMeesageIntent.putExtra("sender_row_id", -1);
		viewMeesageIntent.putExtra("sender_mobile_e164", msg.getSenderNumberE164());
		viewMeesageIntent.putExtra("loc_latitude", msg.getLatitude());
		viewMeesageIntent.putExtra("loc_longitude", msg.getLongitude());
        StringBuilder locdescBuilder = new StringBuilder(64);
        locdescBuilder.append(msg.getLocationDescription(false));
        boolean isBase64Format = false;

        // An empty description skips the Base64 check and is passed on as it is.
        if(!TextUtils.isEmpty(locdescBuilder.toString())) {
            isBase64Format = Base64Wrapper.isBase64(locdescBuilder.toString());
        }

        //a Base64 encoded description is replaced by its decoded form
        if(isBase64Format) {
            locdescBuilder.delete(0, locdescBuilder.toString().length());
            locdescBuilder.append(msg.getLocationDescription(true));

            if(!TextUtils.isEmpty(locdescBuilder.toString())) {
                isBase64Format = Base64Wrapper.isBase64(locdescBuilder.toString());
            }

            //checked once more in case the decoded text is still Base64
            if(isBase64Format) {
                locdescBuilder.delete(0, locdescBuilder.toString().length());
                locdescBuilder.append(msg.getLocationDescription(true));
            }
        }

		viewMeesageIntent.putExtra("location_description", locdescBuilder.toString());
		viewMeesageIntent.putExtra("sync_time", msg.getSentTimeUTC());
        // Starts LMListActivity in a new task and clears any existing task, so the back stack
        // holds only this activity.
        viewMeesageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// FLAG_CANCEL_CURRENT with request code 0 replaces the extras of any earlier pending
		// intent. Only the newest location can be opened.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, viewMeesageIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notif = new Notification.Builder(this)
                .setSmallIcon(R.drawable.location_notif)
                .setAutoCancel(true)
                .setTicker(msg.getSenderNumberE164())
                .setContentIntent(contentIntent)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(msg.getFromName(true))
                .build();
        notif.defaults = Notification.DEFAULT_ALL;
		mNotificationManager.notify(LM_NOTIFICATION_ID, notif);
	}

}
