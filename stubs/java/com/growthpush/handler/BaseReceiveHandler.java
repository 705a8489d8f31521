/* Stand-in for the GrowthPush SDK: a push handler that does nothing itself but offers an alert and a notification. */
package com.growthpush.handler;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

/**
 * Both helpers read the push text from the "message" extra, and addNotification always posts under
 * fixed id 1000, so a newer push replaces the previous notification.
 */
public class BaseReceiveHandler implements ReceiveHandler {
    private static final int NOTIFICATION_ID = 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void showAlert(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        if (message != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public void addNotification(Context context, Intent intent) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence title = context.getPackageManager().getApplicationLabel(info);
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(info.icon)
                .setContentTitle(title)
                .setContentText(intent.getStringExtra("message"))
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
    }
}
