/* Stand-in for the Crashlytics SDK: starting crash reporting is only logged. */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void start(Context context) {
        Log.i(TAG, "start package=" + context.getPackageName());
    }
}
