/*
 * Robolectric tests that start the chaos activity through GameTestSupport.startChaos and check
 * what startup leaves behind. The first test checks the content view, the device info getters, an
 * open dialog and back-key handling. The other two set the versioncode_cash preference before
 * startup: a stored 20 must clear the cache directory but keep files and preferences, and a stored
 * 21 must keep the cache. The last test also checks the GrowthPush log with push turned off.
 */
package jp.co.soltavex.chaos.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ChaosStartTest {
	@Test
	public void startsWithoutPlayServicesAndShowsTheErrorDialog() {
		chaos activity = GameTestSupport.startChaos();

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof RelativeLayout);
		assertNotNull(chaos.getUserAgent());
		assertEquals("02:00:00:00:00:00", chaos.getMacAddress());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// An empty log for this tag shows that startup logged no registration id.
		assertTrue(ShadowLog.getLogsForTag("----GCMRegID----").isEmpty());
		// dispatchKeyEvent returning true means the key was handled, and isFinishing being false
		// shows that it did not close the activity.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());

		// Printed for inspection only; nothing here is asserted.
		System.out.println("chaos started: userAgent=" + chaos.getUserAgent() + " mac=" + chaos.getMacAddress()
				+ " imei=" + chaos.getDeviceIMEI() + " gcm=" + chaos.getGCMRegistrationId());
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GrowthPush")) {
			System.out.println("GrowthPush: " + item.msg);
		}
	}

	@Test
	public void newVersionClearsTheCacheButKeepsFilesAndPrefs() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File dataDir = app.getCacheDir().getParentFile();
		File cached = new File(app.getCacheDir(), "old.tmp");
		File kept = new File(app.getFilesDir(), "save.dat");
		// && stops at the first false, so both files must be newly created for the test to go on.
		assertTrue(cached.createNewFile() && kept.createNewFile());
		// A stored 20 differs from the 21 that startup writes, which the test treats as a new
		// version.
		app.getSharedPreferences("versioncode_cash", Context.MODE_PRIVATE).edit().putInt("version", 20).commit();

		GameTestSupport.startChaos();

		assertFalse(cached.exists());
		assertTrue(kept.exists());
		assertEquals(21, app.getSharedPreferences("versioncode_cash", Context.MODE_PRIVATE).getInt("version", 0));
		// The shared_prefs directory under the data directory survives the cache wipe.
		assertTrue(new File(dataDir, "shared_prefs").exists());
	}

	@Test
	public void sameVersionKeepsTheCacheAndPushOffIsTagged() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File cached = new File(app.getCacheDir(), "old.tmp");
		assertTrue(cached.createNewFile());
		// Storing 21, the value startup writes, makes this the same-version case, so the cache
		// file must survive.
		app.getSharedPreferences("versioncode_cash", Context.MODE_PRIVATE).edit().putInt("version", 21).commit();
		app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit().putBoolean("isPushOn", false).commit();

		GameTestSupport.startChaos();

		assertTrue(cached.exists());
		// Takes the message of the last GrowthPush log entry. The message is also the assertion's
		// failure text.
		String last = ShadowLog.getLogsForTag("GrowthPush").get(ShadowLog.getLogsForTag("GrowthPush").size() - 1).msg;
		assertTrue(last, last.startsWith("setTag name=PushNotification value=OFF"));
	}
}
