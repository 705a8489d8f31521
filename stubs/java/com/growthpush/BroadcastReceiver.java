/* Stand-in for the GrowthPush SDK's push receiver: hands each received push to the handler set on GrowthPush. */
package com.growthpush;

import android.content.Context;
import android.content.Intent;

import com.growthpush.handler.ReceiveHandler;

public class BroadcastReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ReceiveHandler handler = GrowthPush.getInstance().getReceiveHandler();
        if (handler != null) {
            handler.onReceive(context, intent);
        }
    }
}
