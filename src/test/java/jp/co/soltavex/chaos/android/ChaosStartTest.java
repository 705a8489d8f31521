package jp.co.soltavex.chaos.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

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
		assertEquals("", chaos.getGCMRegistrationId());
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());

		System.out.println("chaos started: userAgent=" + chaos.getUserAgent() + " mac=" + chaos.getMacAddress()
				+ " imei=" + chaos.getDeviceIMEI() + " gcm=" + chaos.getGCMRegistrationId());
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GrowthPush")) {
			System.out.println("GrowthPush: " + item.msg);
		}
	}
}
