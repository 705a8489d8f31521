/* Stand-in for Google Analytics v3's Logger: a level set on it is only logged. */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Logger {
    public enum LogLevel {
        VERBOSE,
        INFO,
        WARNING,
        ERROR
    }

    public void setLogLevel(LogLevel logLevel) {
        Log.d(Tracker.TAG, "setLogLevel " + logLevel);
    }
}
