/* Stand-in for the GrowthPush SDK: what handles a received push. */
package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;

public interface ReceiveHandler {
    void onReceive(Context context, Intent intent);
}
