/*
 * Checks, under Robolectric, how the app turns incoming pushes, scheduled alarms, push SDK calls
 * and install-referrer broadcasts into notifications, dialogs, log lines and started components.
 * Each test drives the real broadcast or activity path, then idles the main looper so queued work
 * runs before it asserts on the shadow NotificationManager, AlarmManager, toasts and log. The gcm
 * helper walks one push through receiver, wake lock and intent service, while growthLog and
 * dialogIntent read back what the app left behind. Tests that flip static flags on chaos or Consts
 * restore them in finally blocks so the change does not leak into later tests.
 */
package jp.co.soltavex.chaos.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.List;

import com.growthpush.GrowthPush;
import com.growthpush.handler.DefaultReceiveHandler;
import com.growthpush.handler.OnlyNotificationReceiveHandler;
import com.growthpush.handler.ReceiveHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Robolectric runner backs framework classes with shadows, and the assertions read state held
 * there: posted notifications, scheduled alarms, started intents and logs.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	/**
	 * Parses the same date strings the tests pass to setLocalNotification into the epoch
	 * milliseconds the alarms are expected to carry, using the JVM default time zone.
	 */
	private static final SimpleDateFormat FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * String.valueOf turns a missing text extra into the string "null" instead of throwing, so a
	 * notification without text fails the equality checks rather than erroring.
	 */
	private static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/**
	 * Sent broadcasts and posted runnables wait on the main looper, so every assert about their
	 * effects must come after this call.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sends a GCM receive broadcast, expects the receiver to start GCMIntentService while holding
	 * a wake lock, then runs that service by hand and expects the lock released once its worker
	 * looper drains. A null type or message leaves that extra off the intent. The service is built
	 * from the exact started intent so it sees the same extras, and mServiceLooper is read by
	 * reflection because IntentService keeps its worker looper private.
	 */
	private PowerManager.WakeLock gcm(String type, String message) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		if (type != null) push.putExtra("message_type", type);
		if (message != null) push.putExtra("message", message);
		app.sendBroadcast(push);
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		assertFalse(lock.isHeld());
		return lock;
	}

	@Test
	public void gcmMessageReachesServiceWhichReplacesThePreviousNotification() {
		// Seeds the stored id with 4 and posts a notification under it. After one push, id 5 is
		// expected to hold the new text, id 4 to be gone and 5 to be saved: the previous id is
		// cancelled, then incremented by one.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("notification_id", 4).commit();
		nm.notify(4, new Notification());
		gcm(null, "hello");
		assertNull(shadowOf(nm).getNotification(4));
		assertEquals("hello", text(shadowOf(nm).getNotification(5)));
		assertEquals(5, PreferenceManager.getDefaultSharedPreferences(app).getInt("notification_id", 0));
	}

	@Test
	public void gcmMessageTypesAndWakeLock() {
		// Each message_type gives a different result: send_error and deleted_messages post a fixed
		// prefix, an unknown type posts nothing, and gcm posts the message extra. cancelAll before
		// the unknown type keeps the null check on id 1 meaningful.
		gcm("send_error", null);
		assertTrue(text(shadowOf(nm).getNotification(GCMIntentService.NOTIFICATION_ID)).startsWith("Send error: "));
		gcm("deleted_messages", null);
		assertTrue(text(shadowOf(nm).getNotification(1)).startsWith("Deleted messages on server: "));
		nm.cancelAll();
		gcm("other", "x");
		assertNull(shadowOf(nm).getNotification(1));
		gcm("gcm", "typed");
		assertEquals("typed", text(shadowOf(nm).getNotification(1)));
	}

	@Test
	public void localNotificationAlarmOpensDialogAndPostsNotification() throws Exception {
		GameTestSupport.startChaos();
		// A one-shot alarm: repeat false is expected to give interval 0, the id 3 becomes the
		// notification id, and the trigger is the parsed date at RTC_WAKEUP.
		chaos.setLocalNotification("2099-01-02 03:04:05", "wake up", 3, false);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(FMT.parse("2099-01-02 03:04:05").getTime(), alarm.getTriggerAtMs());
		assertEquals(0, alarm.getIntervalMs());
		// Sending the alarm's PendingIntent directly delivers what the alarm would; after idling,
		// the receiver is expected both to post notification 3 and to start DialogActivity with
		// the same body.
		alarm.operation.send();
		idle();
		assertEquals("wake up", text(shadowOf(nm).getNotification(3)));
		dialogIntent("wake up");
		// The notification's content intent is replayed into a fresh DialogActivity to check that
		// tapping it shows the body in an alert whose positive button finishes the activity.
		Intent tapped = shadowOf(shadowOf(nm).getNotification(3).contentIntent).getSavedIntent();
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, tapped).setup().get();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("wake up", shadowOf(shown).getMessage());
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void localNotificationRulesAndQuietReceive() throws Exception {
		GameTestSupport.startChaos();
		ShadowAlarmManager am = alarms();
		// A repeating alarm whose date has passed is expected to move forward one day (2000-01-01
		// 10:00 becomes 2000-01-02 10:00) and repeat daily, a future one keeps its time, and an
		// unparsable date schedules nothing, so exactly two alarms exist.
		chaos.setLocalNotification("2000-01-01 10:00:00", "daily", 0, true);
		chaos.setLocalNotification("2099-01-01 10:00:00", "later", 9, true);
		chaos.setLocalNotification("bad date", "x", 5, false);
		List<ShadowAlarmManager.ScheduledAlarm> set = am.getScheduledAlarms();
		assertEquals(2, set.size());
		assertEquals(FMT.parse("2000-01-02 10:00:00").getTime(), set.get(0).getTriggerAtMs());
		assertEquals(FMT.parse("2099-01-01 10:00:00").getTime(), set.get(1).getTriggerAtMs());
		assertEquals(AlarmManager.INTERVAL_DAY, set.get(0).getIntervalMs());
		// delLocalNotification is expected to cancel both alarms set above.
		chaos.delLocalNotification();
		assertTrue(am.getScheduledAlarms().isEmpty());
		// A broadcast aimed straight at ReceivedActivity with notification_id 7 is expected to
		// open the dialog but post no notification, unlike the alarm path.
		app.sendBroadcast(new Intent(app, ReceivedActivity.class).putExtra("message", "quiet").putExtra("notification_id", 7));
		idle();
		dialogIntent("quiet");
		assertNull(shadowOf(nm).getNotification(7));
	}

	/**
	 * Pops the next started activity, so each call consumes one start; it fails unless that start
	 * was DialogActivity carrying the given body.
	 */
	private Intent dialogIntent(String body) {
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(body, started.getStringExtra("body"));
		return started;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Joins every message logged under the GrowthPush tag, one per line, so tests can search the
	 * whole log with contains.
	 */
	private String growthLog() {
		StringBuilder b = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GrowthPush")) b.append(item.msg).append('\n');
		return b.toString();
	}

	/**
	 * A bare GCM receive broadcast with only a message extra; idling lets the receivers run before
	 * the caller asserts.
	 */
	private void push(String message) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("message", message));
		idle();
	}

	@Test
	public void growthPushCallsAndPushShownOnlyWhilePushIsOn() {
		GameTestSupport.startChaos();
		// These calls are expected to log under the GrowthPush tag; idling lets any posted work
		// finish before the log is read.
		chaos.trackEventGrowthpush("ev");
		chaos.trackEventGrowthpush("ev", "v");
		chaos.setTagGrowthpush("tag");
		idle();
		try {
			// Turning Consts.DEBUG off for a second initialize puts both the development and the
			// production line in the log; the finally puts debug back for later code.
			Consts.DEBUG = false;
			chaos.initializeGrowthPush();
		} finally {
			Consts.DEBUG = true;
		}
		String log = growthLog();
		assertTrue(log.contains("initialize applicationId=0 environment=development"));
		assertTrue(log.contains("initialize applicationId=0 environment=production"));
		assertTrue(log.contains("trackEvent name=ev applicationId"));
		assertTrue(log.contains("trackEvent name=ev value=v "));
		assertTrue(log.contains("setTag name=tag applicationId"));
		push("hi");
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
		assertEquals("hi", text(shadowOf(nm).getNotification(1000)));
		nm.cancelAll();
		// With isPushOn false in Cocos2dxPrefsFile, the next push is expected to show neither
		// toast nor notification, so the toast count stays at the single one from the first push.
		app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit().putBoolean("isPushOn", false).commit();
		push("off");
		assertEquals(1, ShadowToast.shownToastCount());
		assertNull(shadowOf(nm).getNotification(1000));
	}

	@Test
	public void changeGrowthPushHandlerSwitchesOnlyWhenTheFlagChanges() {
		GameTestSupport.startChaos();
		// The handler installed at startup is kept: true while already on must leave that same
		// object, false installs an OnlyNotificationReceiveHandler, and a repeated false keeps
		// that instance. The finally switches back on, after which a DefaultReceiveHandler is
		// expected.
		GrowthPush gp = GrowthPush.getInstance();
		ReceiveHandler own = gp.getReceiveHandler();
		chaos.changeGrowthPushHandler(true);
		assertSame(own, gp.getReceiveHandler());
		try {
			chaos.changeGrowthPushHandler(false);
			ReceiveHandler quiet = gp.getReceiveHandler();
			assertTrue(quiet instanceof OnlyNotificationReceiveHandler);
			chaos.changeGrowthPushHandler(false);
			assertSame(quiet, gp.getReceiveHandler());
		} finally {
			chaos.changeGrowthPushHandler(true);
		}
		assertTrue(gp.getReceiveHandler() instanceof DefaultReceiveHandler);
	}

	@Test
	public void installReferrerReachesBothSdkReceiversEachGuarded() {
		// A real INSTALL_REFERRER broadcast is expected to reach two SDK receivers, each logging
		// the referrer under its own tag.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=a"));
		idle();
		assertTrue(ShadowLog.getLogsForTag("AppAdForce").get(0).msg.endsWith(" referrer=utm_source=a"));
		assertTrue(ShadowLog.getLogsForTag("LineFreeCoins").get(0).msg.endsWith(" referrer=utm_source=a"));
		// The receiver is then called directly with a context whose getPackageName throws on the
		// call numbered by fail, as calls counts down from fail. With fail 0 the first forward
		// breaks, so the first tag has no log and the second has one; with fail 1 it is the other
		// way round. Each forward is thus guarded on its own, and one failure does not stop the
		// other.
		for (int fail = 0; fail < 2; fail++) {
			ShadowLog.clear();
			final int[] calls = {fail};
			new InstallReferrersReceiver().onReceive(new ContextWrapper(app) {
				@Override
				public String getPackageName() {
					if (calls[0]-- == 0) throw new IllegalStateException();
					return super.getPackageName();
				}
			}, new Intent("com.android.vending.INSTALL_REFERRER"));
			assertEquals(fail, ShadowLog.getLogsForTag("AppAdForce").size());
			assertEquals(1 - fail, ShadowLog.getLogsForTag("LineFreeCoins").size());
		}
	}
}
