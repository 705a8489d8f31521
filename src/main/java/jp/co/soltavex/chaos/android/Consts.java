package jp.co.soltavex.chaos.android;

import jp.co.soltavex.chaos.util.Logger;

/**
 * App-wide settings. DEBUG is set from isDebugMode() when chaos is loaded.
 */
public class Consts {
	public static boolean DEBUG = false;

	/** Host of the local environment (env 3): this machine. */
	public static final String LOCAL_HOST = "127.0.0.1";

	public static boolean isDebugMode() {
		return Logger.DEBUG;
	}
}
