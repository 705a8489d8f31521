/*
 * Checks the static bridge methods chaos offers native game code: device facts, outgoing links,
 * the embedded web view, asset copying, clipboard and screen flags, analytics hits and movie
 * playback. Tests start the activity, call the statics, then inspect shadow views, started
 * intents, logs and files, and lines() captures what native code printed during a call. The files
 * directory under the app's data path is created before each test, and afterwards the outputs and
 * any parent directories created for it are removed.
 */
package jp.co.soltavex.chaos.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ScreenAndDeviceTest {
	/**
	 * The files directory the tests expect copied assets and movies to land in.
	 */
	static final File FILES = new File("/data/data/jp.co.soltavex.chaos.android/files");
	final List<File> made = new ArrayList<>();

	@Before
	public void makeFiles() {
		// Records each missing directory from FILES upward, deepest first, so cleanUp deletes
		// children before parents; the loop stops at the first existing ancestor.
		for (File f = FILES; !f.exists(); f = f.getParentFile()) made.add(f);
		FILES.mkdirs();
	}

	@After
	public void cleanUp() {
		// Known outputs go first because File.delete fails on a non-empty directory; only then are
		// the directories from makeFiles removed.
		for (String n : new String[] {"sj/sj_copy.txt", "sj/missing.txt", "sj", "sj_movie.mp4"}) new File(FILES, n).delete();
		for (File f : made) f.delete();
	}

	static String lines(Runnable r) {
		return GameTestSupport.nativeLines(r, 0).trim();
	}

	static String read(File f) throws Exception {
		return Files.readString(f.toPath());
	}

	/**
	 * Takes the last child of android.R.id.content, which the tests treat as the RelativeLayout
	 * the app adds its views to.
	 */
	static RelativeLayout content(chaos a) {
		ViewGroup root = a.findViewById(android.R.id.content);
		return (RelativeLayout) root.getChildAt(root.getChildCount() - 1);
	}

	static View last(ViewGroup g) {
		return g.getChildAt(g.getChildCount() - 1);
	}

	@Test
	public void deviceFactsForTheGame() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		chaos a = GameTestSupport.startChaos();
		String id = null;
		// Registration finishes in the background, so this polls up to 500 times at 10 ms, taking
		// the text after registrationId= from the latest GCM log entry until it equals
		// getGCMRegistrationId.
		for (int i = 0; i < 500 && (id == null || !id.equals(chaos.getGCMRegistrationId())); i++) {
			Thread.sleep(10);
			for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("GCM")) id = l.msg.replaceAll(".*registrationId=", "");
		}
		assertNotNull(id);
		assertEquals(id, chaos.getGCMRegistrationId());
		assertEquals("356938035643809", chaos.getDeviceIMEI());
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// availMem comes back as an int: 123456789 passes through, while 3L << 30 = 3221225472
		// exceeds Integer.MAX_VALUE and is expected to clamp to it. mi is changed after
		// setMemoryInfo and the new value is seen, so the shadow holds this same object.
		mi.availMem = 123456789;
		shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
		assertEquals(123456789, chaos.getSystemMemory());
		mi.availMem = 3L << 30;
		assertEquals(Integer.MAX_VALUE, chaos.getSystemMemory());
		assertSame(a, chaos.getJavaActivity());
		assertTrue(chaos.getMovieView() instanceof MovieView);
	}

	@Test
	public void linksOpenMailViewAndLine() {
		chaos a = GameTestSupport.startChaos();
		// Mail links are expected to use ACTION_SENDTO and store links ACTION_VIEW, each with the
		// link as data.
		chaos.launchUrl("mailto:info@example.com");
		assertIntent(a, Intent.ACTION_SENDTO, "mailto:info@example.com");
		chaos.openStoreUrl("market://details?id=jp.co.soltavex.chaos.android");
		assertIntent(a, Intent.ACTION_VIEW, "market://details?id=jp.co.soltavex.chaos.android");
		String line = "line://msg/text/hello";
		chaos.feedLine(line);
		assertIntent(a, Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=jp.naver.line.android&hl=ja");
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "jp.naver.line.android";
		ri.activityInfo.name = "jp.naver.line.android.Main";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(line)), ri);
		chaos.feedLine(line);
		assertIntent(a, Intent.ACTION_VIEW, line);
	}

	/**
	 * Consumes the next started activity, so each call checks one start in order.
	 */
	static void assertIntent(chaos a, String action, String data) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(action, i.getAction());
		assertEquals(data, i.getDataString());
	}

	@Test
	public void webViewScalesLoadsAndAsksNativeForLinks() {
		chaos a = GameTestSupport.startChaos();
		RelativeLayout content = content(a);
		// Laying the content out at 640x1200 gives the web view a size to scale against; arguments
		// 10, 20, 100, 50 with 5, 7 are expected to become margins 25 = 10*2+5 and 47 = 20*2+7 and
		// size 200x100.
		content.layout(0, 0, 640, 1200);
		chaos.displayWebView(10, 20, 100, 50, 5, 7);
		WebView w = (WebView) last(content);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) w.getLayoutParams();
		assertArrayEquals(new int[] {25, 47, 200, 100}, new int[] {p.leftMargin, p.topMargin, p.width, p.height});
		// A URL goes to loadUrl, while HTML text is loaded as data with a base URL.
		chaos.updateURL("http://127.0.0.1/news");
		assertEquals("http://127.0.0.1/news", shadowOf(w).getLastLoadedUrl());
		chaos.updateURL("<p>news</p>");
		assertEquals("<p>news</p>", shadowOf(w).getLastLoadDataWithBaseURL().data);

		WebViewClient c = shadowOf(w).getWebViewClient();
		// A link with the action: prefix is handed to native code and consumed (true); an ordinary
		// URL prints nothing and loads in the view.
		assertEquals("WebViewLoadURLHandler action:gacha", lines(() -> assertTrue(c.shouldOverrideUrlLoading(w, "action:gacha"))));
		assertEquals("", lines(() -> assertFalse(c.shouldOverrideUrlLoading(w, "https://127.0.0.1/next"))));
		boolean[] cancelled = {false};
		// An SSL error must cancel the load rather than proceed.
		c.onReceivedSslError(w, new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, null);
		assertTrue(cancelled[0]);
		// A JS alert is shown as a native AlertDialog with the same message and reported as
		// handled.
		assertTrue(shadowOf(w).getWebChromeClient().onJsAlert(w, "http://127.0.0.1/", "hello", new JsResult(r -> {})));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		chaos.setWebViwewVisible(false);
		assertEquals(View.GONE, w.getVisibility());
		chaos.setWebViwewVisible(true);
		assertEquals(View.VISIBLE, w.getVisibility());
		chaos.removeWebView();
		assertEquals(-1, content.indexOfChild(w));
		// Removing twice and toggling visibility after removal must not throw.
		chaos.removeWebView();
		chaos.setWebViwewVisible(true);
	}

	@Test
	public void filesForTheGame() throws Exception {
		GameTestSupport.startChaos();
		// callmkDir makes the sj subdirectory first; a copy with overwrite false leaves an
		// existing file alone, true replaces it, and a missing asset creates nothing.
		chaos.callmkDir("sj");
		File t = new File(FILES, "sj/sj_copy.txt");
		chaos.copyAssetToNative("sj/sj_copy.txt", false, "sj/");
		assertEquals("sj asset\n", read(t));
		Files.writeString(t.toPath(), "old");
		chaos.copyAssetToNative("sj/sj_copy.txt", false, "sj/");
		assertEquals("old", read(t));
		chaos.copyAssetToNative("sj/sj_copy.txt", true, "sj/");
		assertEquals("sj asset\n", read(t));
		chaos.copyAssetToNative("sj/missing.txt", true, "sj/");
		assertFalse(new File(FILES, "sj/missing.txt").exists());
	}

	@Test
	public void clipboardToastAndKeepScreen() {
		chaos a = GameTestSupport.startChaos();
		chaos.inviteIdCopy("AB12");
		assertEquals("AB12", ((android.text.ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("クリップボードに「AB12」をコピーしました", ShadowToast.getTextOfLatestToast());
		// Nulling the static cm makes the copy fail, so the failure toast is shown instead.
		chaos.cm = null;
		chaos.inviteIdCopy("AB12");
		assertEquals("コピーに失敗しました", ShadowToast.getTextOfLatestToast());
		chaos.setKeepScreenFlag(true);
		assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		chaos.setKeepScreenFlag(false);
		assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void analyticsHitsReachTheTracker() {
		GameTestSupport.startChaos();
		// Hits are read from the GAV3 log; each carries the session and screen set before it, so
		// the appview and the event both start with sc=start&cd=Top.
		chaos.gaInitialize("UA-SJ-1");
		chaos.gaSetSessionName("start");
		chaos.gaSetScreenName("Top");
		chaos.gaTrackEvent("quest", "clear", "stage1", 5, false);
		List<String> hits = new ArrayList<>();
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("GAV3")) if (l.msg.startsWith("hit")) hits.add(l.msg);
		assertEquals(List.of("hit sc=start&cd=Top&tid=UA-SJ-1&t=appview",
				"hit sc=start&cd=Top&tid=UA-SJ-1&t=event&ec=quest&ea=clear&el=stage1&ev=5"), hits);
	}

	@Test
	public void movieReportsPreparedEndSkipAndError() throws Exception {
		// The controller is kept so the activity can be paused and resumed while a movie plays.
		ActivityController<chaos> ac = Robolectric.buildActivity(chaos.class).setup();
		RelativeLayout content = content(ac.get());
		MovieView m = (MovieView) chaos.getMovieView();
		// Skipping is static and starts off so a tap can be checked both ways; it is turned off
		// again at the end.
		MovieView.setSkipEnable(false);
		m.showMovieView("sj_movie", "mp4");
		VideoView v = (VideoView) last(content);
		ShadowVideoView sv = shadowOf(v);
		// The movie asset is expected to be copied into FILES as name.ext and played from there at
		// full height.
		assertEquals(FILES + "/sj_movie.mp4", sv.getVideoPath());
		assertEquals("sj movie\n", read(new File(FILES, "sj_movie.mp4")));
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, v.getLayoutParams().height);
		// Preparation prints SetStatusPrepared and starts playback; pause and resume of the
		// activity are passed on to the video.
		assertEquals("SetStatusPrepared", lines(() -> sv.getOnPreparedListener().onPrepared(null)));
		assertTrue(v.isPlaying());
		ac.pause();
		assertEquals(ShadowVideoView.PAUSE, sv.getCurrentVideoState());
		ac.resume();
		assertEquals(ShadowVideoView.RESUME, sv.getCurrentVideoState());
		// Completion prints EndMovie and removes the view; a second completion prints nothing.
		assertEquals("EndMovie", lines(() -> sv.getOnCompletionListener().onCompletion(null)));
		assertEquals(-1, content.indexOfChild(v));
		assertEquals("", lines(() -> sv.getOnCompletionListener().onCompletion(null)));

		m.showMovieView("sj_movie", "mp4");
		VideoView s = (VideoView) last(content);
		assertEquals("SetStatusPrepared", lines(() -> shadowOf(s).getOnPreparedListener().onPrepared(null)));
		// A tap is ignored while skip is off; once on, the same tap ends the movie just as
		// completion does.
		MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
		assertEquals("", lines(() -> s.dispatchTouchEvent(tap)));
		MovieView.setSkipEnable(true);
		assertEquals("EndMovie", lines(() -> s.dispatchTouchEvent(tap)));
		assertEquals(-1, content.indexOfChild(s));
		MovieView.setSkipEnable(false);

		m.showMovieView("sj_movie", "mp4");
		VideoView e = (VideoView) last(content);
		// An error prints SetStatusError and removes the view, and a later completion then prints
		// nothing.
		assertEquals("SetStatusError", lines(() -> shadowOf(e).getOnErrorListener().onError(new MediaPlayer(), 1, 0)));
		assertEquals(-1, content.indexOfChild(e));
		assertEquals("", lines(() -> shadowOf(e).getOnCompletionListener().onCompletion(null)));
	}
}
