/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Cloud Messaging push, a
 * Google service not available here). It reads the type of a received push intent and makes
 * registration ids locally.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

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

    /**
     * A new registration id for the senders, made here rather than by Google's servers:
     * "gcm:" + the sender ids (joined with ',') + ":" + a random UUID. The real call fails with an
     * IOException when the service cannot be reached; this one never does.
     */
    public String register(String... senderIds) throws IOException {
        return "gcm:" + TextUtils.join(",", senderIds) + ":" + UUID.randomUUID();
    }
}
