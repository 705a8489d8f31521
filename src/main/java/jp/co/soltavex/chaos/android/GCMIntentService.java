package jp.co.soltavex.chaos.android;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles the GCM intents passed on by GcmBroadcastReceiver. As an IntentService, it runs each
 * intent on a worker thread, one at a time.
 */
public class GCMIntentService extends IntentService {
	public static final String TAG = GCMIntentService.class.getSimpleName();
	public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GCMIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        
        Log.d("onHandleIntent", "gcm!!!!");

        // Send-error and deleted-message types post a notification, and a normal message is
        // posted through sendMessage. Unknown types are dropped. Empty extras skip all of this,
        // but the wake lock is still released below.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendMessage(intent.getStringExtra("message"));
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    

    // Put the message into a notification and post it.
    private void sendNotification(String msg) {

		// Every post uses NOTIFICATION_ID, so a new notification replaces the previous one instead
		// of stacking.
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent contentIntent = PendingIntent.getActivity(
				this, 0,
				new Intent(this, chaos.class), 0);
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.small_ic_notify)
		        .setContentTitle("GCM Notification")
		        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
		        .setContentText(msg);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
    
    /**
     * Keeps one visible notification under a changing id stored as "notification_id". With a
     * stored 4, it cancels 4, posts 5 and stores 5. On first run it cancels 0 and posts 1.
     */
    private void sendMessage(String message) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());  
        int nmId = pref.getInt("notification_id", 0);
        int lastNmId = nmId;
        nmId++;
        Log.d(TAG, "gcm.nmId:" + nmId);
    
        // 通知マネージャーの取得
        NotificationManager nmManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    
        // 通知タップ時に起動するアクティビティをIntentで作成します
        Intent intent = new Intent(this, chaos.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        String appName = getApplicationContext().getString(R.string.app_name);
        // 通知を作成します
        Notification notification = new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_launcher)
            .setTicker(appName)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(appName)
            .setContentText(message)
            .setContentIntent(contentIntent)
            .build();
    
        // 通知音やバイブレーションをデフォルトに設定する
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // FLAG_AUTO_CANCEL removes the notification when it is tapped.
        notification.defaults = Notification.DEFAULT_ALL;

        // 古い通知をキャンセルしてから新しい通知を発行する
        nmManager.cancel(lastNmId);
        nmManager.notify(nmId, notification);
    
        // The counter is saved only after the post. If the process dies before this, the same id
        // is reused next time.
        pref.edit().putInt("notification_id", nmId).commit();
    }

}
