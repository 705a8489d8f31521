/*
 * Robolectric tests that pin down the behaviour of the static Util helpers: JSON parsing into
 * DTOs, per-environment server URLs, sound and action names, files, SD card and preferences, HTTP
 * and HTTPS downloads against an in-process server, image encoding and rotation, device facts and
 * conversion logging. The tests drive Util through Android shadows for storage state, wifi,
 * telephony, packages and settings. They check each result either by its return value or by the
 * messages Util writes under the log tag "Util", which msgs and awaitLog read back. Within a test
 * the order of shadow changes matters, because later calls depend on the state that earlier ones
 * set.
 */
package jp.co.soltavex.chaos.util;

import static org.junit.Assert.*;
import static java.util.stream.Collectors.toList;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.*;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.*;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.net.ssl.*;

import jp.co.soltavex.chaos.android.*;
import jp.co.soltavex.chaos.android.helper.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	/**
	 * Robolectric's application context, shared by every Util call that needs files, preferences
	 * or system services.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Keeps only the message text of each entry logged under the tag, in logging order, so
	 * assertions can compare whole sequences.
	 */
	private static List<String> msgs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(i -> i.msg).collect(toList());
	}

	/**
	 * Polls the "Util" log every 20 ms for at most 500 rounds (about 10 s), so a message written
	 * after the call returns still counts; if it never appears, the assertion fails with the
	 * awaited message as its text.
	 */
	private static void awaitLog(String msg) throws InterruptedException {
		for (int i = 0; i < 500 && !msgs("Util").contains(msg); i++) Thread.sleep(20);
		assertTrue(msg, msgs("Util").contains(msg));
	}

	@Test
	public void parsesGameDataAndBuildsServerUrls() throws Exception {
		String item = "{\"filePath\":\"h/img\",\"dataName\":\"a.png\",\"md5\":\"m5\",\"urlScheme\":\"https\"}";
		// The second item has only filePath, and the expected size of 1 shows that the parser
		// drops such an incomplete entry.
		List<BgmDataDto> bgm = Util.parseBgmJson("[" + item + ",{\"filePath\":\"x\"}]");
		BgmDataDto b = bgm.get(0);
		assertEquals("1 h/img a.png m5 https", bgm.size() + " " + b.filePath + " " + b.dataName + " " + b.md5 + " " + b.urlScheme);
		ImageDataDto img = Util.parseImgJson("[" + item + "]").get(0);
		// Expected URL is scheme + "://" + filePath + "/" + dataName.
		assertEquals("https://h/img/a.png", img.getFileUrl());
		TerminalDto term = Util.parseTerminalJson("[{\"device\":\"d1\",\"model\":\"m1\"}]").get(0);
		assertEquals("d1 m1", term.deviceName + " " + term.modelName);
		// Null and empty input give null from all three parsers, while malformed JSON gives an
		// empty list, so the two cases can be told apart.
		for (String none : new String[] {null, ""})
			assertTrue(Util.parseBgmJson(none) == null && Util.parseImgJson(none) == null && Util.parseTerminalJson(none) == null);
		assertTrue(Util.parseBgmJson("[{").isEmpty() && Util.parseImgJson("{").isEmpty() && Util.parseTerminalJson("x").isEmpty());

		assertTrue(InetAddress.getByName(Consts.LOCAL_HOST).isLoopbackAddress());
		// The index is the environment number passed to Util. Index 3 is the local host over plain
		// http, every other index maps to an https subdomain, and 9 repeats www like 2.
		String[] hosts = {"alpha", "preprod", "www", null, "beta", "gamma", "delta", "epsilon", "zeta", "www"};
		// The URLs end in the JVM default language, so the expected value is built from the same
		// Locale instead of being fixed.
		String lang = Locale.getDefault().getLanguage();
		for (int env = 0; env < hosts.length; env++) {
			String base = env == 3 ? "http://" + Consts.LOCAL_HOST : "https://" + hosts[env] + ".game-api.example";
			assertEquals(base + "/game/userid/top/u1/r1/v1/" + lang, Util.getAccessUrl("u1", "v1", "enc", "r1", env, ctx));
			assertEquals(base + "/game/kakin/complete/u1/r1/v1/" + lang, Util.getPurcaseEndUrl("u1", "v1", "mark", "r1", env, null));
		}

		HashMap<String, String> map = new HashMap<>();
		// An empty map counts as the real environment; a null map counts as neither real nor
		// having an environment value.
		assertTrue(Util.isRealEnvironment(map) && !Util.isRealEnvironment(null) && Util.getEnvironment(null) == null);
		map.put("environment", "0");
		// Only "0" marks a non-real environment here; "1" and a missing key both count as real.
		assertFalse(Util.isRealEnvironment(map));
		assertEquals("0", Util.getEnvironment(map));
		map.put("environment", "1");
		assertTrue(Util.isRealEnvironment(map));
		// The no-argument getEnvironment is expected to give 2, the index of the www host above.
		assertEquals(2, Util.getEnvironment());

		assertEquals("200", Util.getResultJson("{\"status\":\"200\"}"));
		// Null, empty, malformed and status-less JSON all give null rather than throwing.
		for (String bad : new String[] {null, "", "{", "{}"}) assertNull(Util.getResultJson(bad));

		Calendar cal = Calendar.getInstance();
		// clear() zeroes the milliseconds and unset fields, and the expected string shows year,
		// month, day, hour, minute and second, zero-padded and dot-separated.
		cal.clear();
		cal.set(2014, Calendar.MARCH, 5, 17, 8, 9);
		assertEquals("2014.03.05.17.08.09", Util.getDotSeparateTime(cal.getTimeInMillis()));
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		// All three strings share the 17-digit form, so a lexical compare is a time compare, and
		// the result must fall between the two bracketing timestamps.
		String before = f.format(new Date()), date = Util.getDateStr(), after = f.format(new Date());
		assertTrue(date, date.matches("\\d{17}") && date.compareTo(before) >= 0 && date.compareTo(after) <= 0);
	}

	@Test
	public void mapsSoundAndActionNames() {
		// Named keys map to fixed music_00N files, jingle paths keep their slash, and other paths
		// only swap the slash for an underscore.
		String[][] bgm = {{"theme", "music_006"}, {"jingle/levelup", "jingle/levelup"}, {"gacha", "music_005"}, {"quest", "music_001"},
				{"powerup", "music_002"}, {"bossbattle", "music_003"}, {"userbattle", "music_004"}, {"bgm/10", "bgm_10"}};
		for (String[] c : bgm) assertEquals(c[1], Util.getBgmFileName(c[0]));
		// Some effect ids are remapped (3000 to 1300, 5100 to 5000), while others, like 2000, only
		// have their slash replaced.
		String[][] se = {{"button/1", "button_1"}, {"anime_gacha/3000", "anime_gacha_3000"}, {"anime_evolve/1100", "anime_evolve_1100"},
				{"effect/3000", "effect_1300"}, {"effect/5100", "effect_5000"}, {"effect/2000", "effect_2000"}, {"se/3000", "se_3000"}};
		for (String[] c : se) assertEquals(c[1], Util.getSoundFileName(c[0]));
		assertTrue(Util.isLocalResouce("effect_1300"));
		assertFalse(Util.isLocalResouce("effect_5000") || Util.isLocalResouce(null));
		assertEquals("", Util.replaceSlash(null));
		// For the InDocuments actions, a trailing 0 (SE), -1 (BGM) or no number gives the bare
		// name, and other numbers are appended after an underscore; actions without a file give
		// null.
		String[][] act = {{"playSEInDocuments/se_1/0", "se_1"}, {"playSEInDocuments/se_1/2", "se_1_2"}, {"playSEInDocuments/se_1", "se_1"},
				{"playBGMInDocuments/m_1/-1", "m_1"}, {"playBGMInDocuments/m_1/3", "m_1_3"}, {"playSE/effect/1", "effect_1"},
				{"playBGM/bgm/2", "bgm_2"}, {"announceRead/5", null}};
		for (String[] c : act) assertEquals(c[1], Util.getFileNameFromAction("action:" + c[0]));
		// Only the three listed actions have a name, and others give ""; getActionParan returns
		// what follows the name, slash included.
		for (String n : new String[] {"announceRead", "authFacebook", "authTwitter"}) assertEquals(n, Util.getActionName("action:" + n + "/1"));
		assertEquals("", Util.getActionName("action:other"));
		assertEquals("/5", Util.getActionParan("action:announceRead/5"));
		assertEquals("", Util.getActionParan("action:authTwitter"));
	}

	@Test
	public void handlesFilesDirectoriesAndPrefs() throws Exception {
		// The second write replaces the first, and readFile drops line breaks ("a\nb" reads back
		// as "ab"); a missing file reads as "".
		Util.writeFile(ctx, "old", "f.txt");
		Util.writeFile(ctx, "a\nb", "f.txt");
		assertEquals("ab", Util.readFile(ctx, "f.txt"));
		assertEquals("", Util.readFile(ctx, "none.txt"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(Util.isSDCardAvailable());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(Util.isSDCardAvailable());
		String sd = Util.getSdcardPath();
		// A missing directory and an empty one both list as null, and isMkdir reports true when
		// the directory already exists.
		assertNull(Util.getAudioFileNameList("/bgm"));
		assertTrue(Util.isMkdir(sd + "/bgm/sub") && Util.isMkdir(sd + "/bgm/sub"));
		assertNull(Util.getAudioFileNameList("/bgm/sub"));
		File mp3 = new File(sd + "/bgm/a.mp3");
		Files.write(mp3.toPath(), new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {1, 2, 3}, Util.readSdCardFile(mp3.getPath()));
		assertNull(Util.readSdCardFile(sd + "/none"));
		assertEquals(new HashSet<>(Arrays.asList("a.mp3", "sub")), new HashSet<>(Util.getAudioFileNameList("/bgm")));
		// True only for an existing regular file, not for a directory or a missing path.
		assertTrue(Util.isSameFileNameExist(mp3.getPath()));
		assertFalse(Util.isSameFileNameExist(sd + "/bgm/sub") || Util.isSameFileNameExist(sd + "/none"));
		// Per the checks below, the file is deleted but the subdirectory is expected to remain.
		Util.deleteSdFile(sd + "/bgm/sub");
		Util.deleteSdFile(mp3.getPath());
		assertTrue(Util.existenceCheckFile(sd + "/bgm/sub"));
		assertFalse(Util.existenceCheckFile(mp3.getPath()));

		// The cache dir's parent is the app data dir; one file is planted in each of five
		// subfolders to see which ones clearApplicationData removes.
		File cache = ctx.getCacheDir(), data = cache.getParentFile();
		for (String p : new String[] {"cache/c", "app_webview/a/b", "files/keep", "shared_prefs/p", "lib/l"}) {
			new File(data, p).getParentFile().mkdirs();
			assertTrue(new File(data, p).createNewFile());
		}
		Util.clearApplicationData(cache);
		// cache and app_webview are gone although only the cache dir was passed; files, lib and
		// shared_prefs survive with their contents.
		assertEquals(new HashSet<>(Arrays.asList("files", "lib", "shared_prefs")), new HashSet<>(Arrays.asList(data.list())));
		assertTrue(new File(data, "files/keep").exists());

		ctx.getSharedPreferences("legend_contents", 0).edit().putString("k", "v").putInt("n", 1).commit();
		ctx.getSharedPreferences("other", 0).edit().putString("k", "v").commit();
		// Every key in legend_contents is removed, while other preference files keep their values.
		Util.deletePrefKeys(ctx);
		assertTrue(ctx.getSharedPreferences("legend_contents", 0).getAll().isEmpty());
		assertEquals("v", ctx.getSharedPreferences("other", 0).getString("k", null));
	}

	@Test
	public void downloadsAndCallsApisOnLocalServer() throws Exception {
		// Port 0 lets the OS pick a free port; paths starting with /ok get 200 and all others 404,
		// always with the 7-byte body "content".
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/ok") ? 200 : 404, 7);
			ex.getResponseBody().write("content".getBytes());
			ex.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			File file = new File(ctx.getFilesDir(), "dl.bin");
			assertTrue(Util.downloadContents(base + "/ok/a", file.getPath()));
			assertEquals("content", new String(Files.readAllBytes(file.toPath())));
			// Known bytes are written first, so the check below can show that a 404 and an
			// unresolvable host both return false and leave the file untouched.
			Files.write(file.toPath(), "old".getBytes());
			assertFalse(Util.downloadContents(base + "/gone", file.getPath()));
			assertFalse(Util.downloadContents("http://bad host/", file.getPath()));
			assertEquals("old", new String(Files.readAllBytes(file.toPath())));
			// The log is cleared so the exact message sequence can be compared: a null tag becomes
			// an empty prefix, and a 404 logs no Success line.
			ShadowLog.clear();
			Util.sendApiGetMethod(base + "/ok/api", "api1");
			Util.sendApiGetMethod(base + "/gone", null);
			assertEquals(Arrays.asList("api1 url:" + base + "/ok/api", "api1 resCode:200", "api1 Success!", " url:" + base + "/gone",
					" resCode:404"), msgs("Util"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void downloadsAndCallsApisOverHttps() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		// The server's key comes from the file named by javax.net.ssl.trustStore, which the
		// client's default trust setup also reads, so both ends share one store.
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// With null trust managers and a null random source, the defaults apply; a server needs
		// only the key managers.
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 6);
			ex.getResponseBody().write("secure".getBytes());
			ex.close();
		});
		server.start();
		try {
			String base = "https://127.0.0.1:" + server.getAddress().getPort();
			File file = new File(ctx.getFilesDir(), "tls.bin");
			assertTrue(Util.downloadContents(base + "/banner.png", file.getPath()));
			assertEquals("secure", new String(Files.readAllBytes(file.toPath())));
			ShadowLog.clear();
			Util.sendApiGetMethod(base + "/api", "api2");
			assertEquals(Arrays.asList("api2 url:" + base + "/api", "api2 resCode:200", "api2 Success!"), msgs("Util"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void encodesImagesHashesAndPicksLoadingImage() throws Exception {
		// The prefix follows the last extension regardless of case; jpeg becomes jpg, and anything
		// unknown, like bmp, falls back to jpg.
		for (String[] c : new String[][] {{"a.gif.PNG", "png"}, {"b.jpg.gif", "gif"}, {"c.JPEG", "jpg"}, {"d.bmp", "jpg"}})
			assertEquals("data:image/" + c[1] + ";base64,", Util.getBase64ImgPrefix(c[0]));
		byte[] bytes = new byte[2500];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
		// 2500 bytes cycle through all 256 values and are compared with java.util.Base64; a stream
		// that fails on read gives "" rather than an exception.
		assertEquals(Base64.getEncoder().encodeToString(bytes), Util.getBase64Str(new ByteArrayInputStream(bytes)));
		assertEquals("", Util.getBase64Str(new InputStream() {
			public int read() throws IOException {
				throw new IOException();
			}
		}));
		// The lowercase .png and uppercase .JPG are removed, while the mixed-case .Png stays.
		assertEquals("a.Png", Util.removeImgExtension("a.png.JPG.Png"));
		// The expected value is the lowercase hex MD5 of "abc"; an empty array throws
		// IllegalArgumentException.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.crypt("abc".getBytes()));
		assertThrows(IllegalArgumentException.class, () -> Util.crypt(new byte[0]));

		Uri[] shown = new Uri[1];
		// Records the last URI passed to setImageURI, so the test sees which file was chosen
		// without decoding an image.
		ImageView view = new ImageView(ctx) {
			public void setImageURI(Uri uri) {
				shown[0] = uri;
			}
		};
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Util.setLoadingImage(ctx, view);
		assertNull(shown[0]);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Util.getSdcardPath() + "/download/legend-jp/info/li");
		assertTrue(dir.mkdirs() && new File(dir, "a.png").createNewFile() && new File(dir, "b.png").createNewFile());
		// With two images, the file shown is the one whose index differs from last_load_file_idx,
		// and that index is stored; for example, a stored 0 shows files[1] and stores 1.
		File[] files = dir.listFiles();
		SharedPreferences pref = ctx.getSharedPreferences("loading_image_setting", 0);
		for (int i = 0; i < 4; i++) {
			// The starting index comes from the clock, so both 0 and 1 are exercised across the
			// rounds.
			int last = (int) (System.currentTimeMillis() % 2);
			pref.edit().putInt("last_load_file_idx", last).commit();
			Util.setLoadingImage(ctx, view);
			assertEquals(1 - last, pref.getInt("last_load_file_idx", -1));
			assertEquals(Uri.fromFile(files[1 - last]), shown[0]);
		}
	}

	@Test
	public void readsDeviceFacts() throws Exception {
		shadowOf(ctx.getSystemService(TelephonyManager.class)).setLine1Number("0901234");
		assertEquals("0901234", Util.getPhoneNumber(ctx));

		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// 200 in the last octet, above 127, checks that the address bytes are converted unsigned.
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.10"));
		assertEquals("192.168.1.10", Util.getPrivateIpAddress(ctx));
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.200"));
		assertEquals("192.168.1.200", Util.getPrivateIpAddress(ctx));
		shadowOf(info).setInetAddress(InetAddress.getByName("0.0.0.0"));
		String ip = Util.getPrivateIpAddress(ctx);
		InetAddress scanned = ip == null ? null : InetAddress.getByName(ip);
		assertTrue(ip, ip == null || ip.matches("[0-9.]+") && !scanned.isLoopbackAddress() && NetworkInterface.getByInetAddress(scanned) != null);

		// Clearing the static MAC_ADDRESS keeps an earlier result from deciding this lookup.
		ReflectionHelpers.setStaticField(Util.class, "MAC_ADDRESS", null);
		shadowOf(info).setMacAddress("");
		// With wifi off and no MAC, the call is expected to turn wifi on, wait for a MAC and turn
		// wifi off again; the helper thread sets the MAC only after it sees wifi on, and gives up
		// after 10 s.
		wifi.setWifiEnabled(false);
		AtomicBoolean on = new AtomicBoolean();
		Thread up = new Thread(() -> {
			for (long end = System.nanoTime() + 10_000_000_000L; !on.get() && System.nanoTime() < end; ) on.set(wifi.isWifiEnabled());
			shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff");
		});
		up.start();
		assertEquals("aa:bb:cc:dd:ee:ff", Util.getMacAdressNoThread(ctx));
		up.join();
		assertTrue(on.get());
		assertFalse(wifi.isWifiEnabled());
		// When wifi is already on, the MAC is read directly and wifi stays on.
		wifi.setWifiEnabled(true);
		shadowOf(info).setMacAddress("02:00:00:00:00:01");
		assertEquals("02:00:00:00:00:01", Util.getMacAdressNoThread(ctx));
		assertTrue(wifi.isWifiEnabled());
		// With no MAC ever appearing, the call must return "" both when its thread is already
		// interrupted (within 1.5 s) and after waiting (within 15 s).
		shadowOf(info).setMacAddress("");
		String[] mac = new String[2];
		Thread interrupted = new Thread(() -> { Thread.currentThread().interrupt(); mac[0] = Util.getMacAdressNoThread(ctx); });
		Thread noMac = new Thread(() -> mac[1] = Util.getMacAdressNoThread(ctx));
		interrupted.start();
		noMac.start();
		interrupted.join(1500);
		assertFalse(interrupted.isAlive());
		noMac.join(15000);
		assertFalse(noMac.isAlive());
		assertEquals("", mac[0]);
		assertEquals("", mac[1]);

		// Without a stored ANDROID_ID the id is "0".
		assertEquals("0", Util.getAndroidId(ctx));
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", Util.getAndroidId(ctx));

		// Detection depends only on the package name being installed in the shadowed
		// PackageManager.
		assertFalse(Util.isInstalledFlashPlayer(ctx));
		PackageInfo flash = new PackageInfo();
		flash.packageName = "com.adobe.flashplayer";
		PackageManager pm = ctx.getPackageManager();
		shadowOf(pm).installPackage(flash);
		assertTrue(Util.isInstalledFlashPlayer(ctx));

		assertEquals(21, Util.getVersionCode(pm));
	}

	@Test
	public void logsConversionsWithStoredUuid() throws Exception {
		DBHelper db = new DBHelper(ctx, true);
		ContentValues row = new ContentValues();
		row.put("uuid", "uuid-1");
		// The uuid stored in the user table is what each conversion log line must carry.
		db.db.insert("user", null, row);
		db.cleanup();
		Resources res = ctx.getResources();
		ShadowLog.clear();
		// A top page logs no conversion, while each completion URL logs its own message and
		// resource-defined conversion id.
		Util.sendCaSpConnectIfTargetUrl(ctx, "https://h/game/top");
		Util.sendCaSpConnectIfTargetUrl(ctx, "https://h/game/tutorial/complete/1");
		awaitLog("sendCaSpConnect:uuid-1 convId:" + res.getInteger(R.integer.casp_con_cid_tutorial));
		// Its query contains the tutorial path, but only the registration message is expected for
		// it.
		Util.sendCaSpConnectIfTargetUrl(ctx, "https://x/game/regist/complete?next=/game/tutorial/complete");
		awaitLog("sendCaSpConnect:uuid-1 convId:" + res.getInteger(R.integer.casp_con_cid_reg_id));
		assertEquals(Arrays.asList("tutorial completed!", "reg id completed!"),
				msgs("sendCaSpConnectIfTargetUrl").stream().filter(m -> !m.startsWith("url:")).collect(toList()));
		Util.sendFacebookPublishInstall(ctx);
		awaitLog("facebookAppId:" + ctx.getString(R.string.facebook_app_id));
	}
}
