package com.zalnomex.facecall.notify;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * This broadcast receiver gets the Google Cloud Messaging intents (com.google.android.c2dm.intent.RECEIVE) and hands them to
 * GcmIntentService, which handles the message and then releases the wake lock taken here.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Re-targets the received GCM intent, with its extras, at GcmIntentService. startWakefulService
		// holds a wake lock until the service calls completeWakefulIntent.
		ComponentName comp = new ComponentName(context.getPackageName(),
				GcmIntentService.class.getName());
		startWakefulService(context, (intent.setComponent(comp)));
		try {
			// Any exception from setResultCode is caught, so onReceive always returns normally.
			setResultCode(Activity.RESULT_OK);
		} catch(Exception re) {
			re.printStackTrace();
		}
	}
}
