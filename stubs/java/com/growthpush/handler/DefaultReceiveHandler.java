/* Stand-in for the GrowthPush SDK: the handler that shows an alert and posts a notification. */
package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;

public class DefaultReceiveHandler extends BaseReceiveHandler {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        showAlert(context, intent);
        addNotification(context, intent);
    }
}
