/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Cloud Messaging push, a
 * Google service not available here). It only reads the type of a received push intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging sInstance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /**
     * The intent's "message_type" extra, or MESSAGE_TYPE_MESSAGE when it has none.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
