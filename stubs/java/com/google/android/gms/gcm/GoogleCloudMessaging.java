/* Stand-in for Google Cloud Messaging: registration ids are made locally and logged, nothing is sent. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String TAG = "GCM";
    private static GoogleCloudMessaging instance;

    private final Context context;
    private final Map<String, String> registrationIds = new HashMap<String, String>();

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new GoogleCloudMessaging(appContext != null ? appContext : context);
        }
        return instance;
    }

    /**
     * The real client gets the id from Google's servers over the network; this stub returns a
     * random UUID, reused for the same joined sender list for the life of the process.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("No sender id given");
        }
        String senders = String.join(",", senderIds);
        String registrationId = registrationIds.get(senders);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString();
            registrationIds.put(senders, registrationId);
        }
        Log.i(TAG, "register package=" + context.getPackageName() + " senderIds=" + senders
                + " registrationId=" + registrationId);
        return registrationId;
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
