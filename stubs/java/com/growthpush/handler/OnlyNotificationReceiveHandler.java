/* Stand-in for the GrowthPush SDK: the handler that only posts a notification. */
package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;

public class OnlyNotificationReceiveHandler extends BaseReceiveHandler {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        addNotification(context, intent);
    }
}
