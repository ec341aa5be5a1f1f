package com.zalnomex.facecall.notify;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * This broadcast receiver listens to the intents emitted out by the system when an user toggles the ringer mode and starts a intent service which will then propagate this change remotely to listening clients.
 */
public class RingerModeBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Re-targets the received broadcast intent at RingerModeIntentService. startWakefulService
		// holds a wake lock until the service calls completeWakefulIntent.
		ComponentName comp = new ComponentName(context.getPackageName(), 
        		RingerModeIntentService.class.getName());
        startWakefulService(context, (intent.setComponent(comp)));
        try {
            // Any exception from setResultCode is caught, so onReceive always returns normally.
            setResultCode(Activity.RESULT_OK);
        } catch(Exception re) {
            re.printStackTrace();
        }
	}
}
