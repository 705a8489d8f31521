package jp.co.soltavex.chaos.util;

import android.util.Log;

/**
 * Log wrapper. d and v write only while DEBUG is true; e always writes.
 */
public class Logger {
	public static final boolean DEBUG = true;

	public static void d(String tag, String msg) {
		if (DEBUG) Log.d(tag, "" + msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (DEBUG) Log.d(tag, "" + msg, tr);
	}

	public static void v(String tag, String msg) {
		if (DEBUG) Log.v(tag, "" + msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, "" + msg, tr);
	}
}
