/*
 * Handles a broadcast carrying a message: it always opens DialogActivity in a new task with the
 * message as "body", and when the "status_bar" extra is true also posts a status bar notification
 * that reopens the dialog when tapped. The "notification_id" extra (default 0) and the "flag"
 * extra (default FLAG_UPDATE_CURRENT) choose the notification id and the PendingIntent flags.
 */
package jp.co.soltavex.chaos.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class ReceivedActivity extends BroadcastReceiver {
	public static final int NOTIFICATION_ID = 1;
	public static final String TAG = GCMIntentService.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		int notificationId = intent.getIntExtra("notification_id", 0);
        // Passed straight to PendingIntent.getActivity, so the sender decides how an existing
        // pending intent is treated.
        int flag = intent.getIntExtra("flag", PendingIntent.FLAG_UPDATE_CURRENT);
        boolean status_bar = intent.getBooleanExtra("status_bar", false);
        String message = intent.getStringExtra("message");
        
        Intent dialogIntent = new Intent(context, DialogActivity.class);
        dialogIntent.putExtra("body", message);
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(dialogIntent);

        if (status_bar) {
            // Pending Intentの作成
            Intent pendingDialogIntent = new Intent(context, DialogActivity.class);
            pendingDialogIntent.putExtra("body", message);
            pendingDialogIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Request code 0 is used for every notification, so with FLAG_UPDATE_CURRENT a newer
            // message replaces the body held by earlier pending intents.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, pendingDialogIntent, flag);

            // ステータスバーに表示する
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(message);
            builder.setTicker(message);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setAutoCancel(true);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setContentIntent(pendingIntent);

            // 通知
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Reusing the same notification_id replaces the previous notification instead of
            // adding another.
            notificationManager.notify(notificationId, builder.build());
        }
	}
}
