/* Stand-in for the AppAdForce (F.O.X) SDK's install referrer receiver: the referrer it would send is logged. */
package jp.appAdForce.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {
    private static final String TAG = "AppAdForce";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "install referrer package=" + context.getPackageName()
                + " referrer=" + intent.getStringExtra("referrer"));
    }
}
