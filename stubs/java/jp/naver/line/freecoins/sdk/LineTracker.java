/* Stand-in for the LINE Free Coins SDK's tracker: the install event it would send is logged under the tag "LineTracker". */
package jp.naver.line.freecoins.sdk;

import android.content.Context;
import android.util.Log;

/**
 * getInstance returns null until startTracker has run, and showLog gates only startTracker's debug
 * line, so it must be set before that call.
 */
public class LineTracker {
    private static final String TAG = "LineTracker";
    private static LineTracker instance;
    private static boolean showLog;

    private final Context context;

    private LineTracker(Context context) {
        this.context = context;
    }

    public static synchronized void startTracker(Context context) {
        Context appContext = context.getApplicationContext();
        instance = new LineTracker(appContext != null ? appContext : context);
        if (showLog) {
            Log.d(TAG, "startTracker package=" + context.getPackageName());
        }
    }

    public static synchronized LineTracker getInstance() {
        return instance;
    }

    public void sendInstallEvent() {
        Log.i(TAG, "sendInstallEvent package=" + context.getPackageName());
    }

    public static void showLog(boolean show) {
        showLog = show;
    }
}
