/* Stand-in for the LINE Free Coins SDK's install referrer receiver: the referrer it would send is logged. */
package jp.naver.line.freecoins.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LineFreeCoinsReceiver extends BroadcastReceiver {
    private static final String TAG = "LineFreeCoins";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "install referrer package=" + context.getPackageName()
                + " referrer=" + intent.getStringExtra("referrer"));
    }
}
