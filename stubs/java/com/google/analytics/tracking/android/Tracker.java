/* Stand-in for Google Analytics v3's Tracker: each hit is logged under the tag "GAV3" as its Measurement Protocol parameters. */
package com.google.analytics.tracking.android;

import android.net.Uri;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    static final String TAG = "GAV3";

    private final String trackingId;
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void set(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<String, String>(fields);
        hit.put("&tid", trackingId);
        hit.putAll(params);
        StringBuilder payload = new StringBuilder();
        for (Map.Entry<String, String> entry : hit.entrySet()) {
            if (payload.length() > 0) {
                payload.append('&');
            }
            String key = entry.getKey().startsWith("&") ? entry.getKey().substring(1) : entry.getKey();
            payload.append(Uri.encode(key)).append('=').append(Uri.encode(entry.getValue()));
        }
        // Hits are only written to the log in this stub, whereas the real tracker queues them for
        // sending to Google Analytics.
        Log.i(TAG, "hit " + payload);
    }
}
