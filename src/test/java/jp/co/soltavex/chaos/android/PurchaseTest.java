/*
 * Exercises in-app billing under Robolectric: inventory setup and query, the purchase dialog and
 * Play launch, the finished-purchase path that caches, consumes and reports to a game server,
 * checks on a cached purchase, and the order DAO. A local HttpServer on a free port plays the game
 * server: its status and body come from the http and reply fields, each request body lands in
 * posted, and the URL is handed over through the game.billing.url property. billing() binds a
 * billing service object the tests fill with purchases, and lines() captures what native code
 * printed while the main looper runs. The static payload list is emptied before and after each
 * test.
 */
package jp.co.soltavex.chaos.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import jp.co.soltavex.chaos.android.dao.OrderDao;
import jp.co.soltavex.chaos.util.IabHelper;
import jp.co.soltavex.chaos.util.IabResult;
import jp.co.soltavex.chaos.util.Inventory;
import jp.co.soltavex.chaos.util.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * PKG is the app's own package, which purchase JSON must carry to be accepted; V is the store
	 * package the billing bind intent targets.
	 */
	static final String PKG = "jp.co.soltavex.chaos.android", V = "com.android.vending";
	HttpServer server;
	/**
	 * Volatile because the server handler runs on the HttpServer thread while the test thread sets
	 * http and reply and reads posted.
	 */
	volatile int http = 200;
	volatile String reply = "{\"status\":\"200\"}", posted;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port; the handler stores the request body, then
		// answers with the current http status and reply body.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			posted = new String(x.getRequestBody().readAllBytes(), UTF_8);
			byte[] b = reply.getBytes(UTF_8);
			x.sendResponseHeaders(http, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		// Points the billing URL at this server for the length of the test; stop clears it again.
		System.setProperty("game.billing.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/billing");
		// DevPayLoad_List is static, so entries left by another test would change which payloads
		// match.
		chaos.DevPayLoad_List.clear();
	}

	@After
	public void stop() {
		server.stop(0);
		System.clearProperty("game.billing.url");
		chaos.DevPayLoad_List.clear();
	}

	/**
	 * Builds purchase JSON in the Play format; orderId and purchaseToken derive from the product,
	 * so json("p1", 0, PKG, 777) gives orderId o-p1, token t-p1 and developerPayload "777". State
	 * 0 is a completed purchase; the tests expect state 1 to be reported as failure.
	 */
	static String json(String product, int state, String pkg, int payload) {
		return "{\"orderId\":\"o-" + product + "\",\"purchaseState\":" + state + ",\"productId\":\"" + product
				+ "\",\"packageName\":\"" + pkg + "\",\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"t-" + product + "\"}";
	}

	/**
	 * Trimming drops the trailing newline so expected output is written as lines joined by \n.
	 */
	static String lines(Runnable r, long ms) {
		return GameTestSupport.nativeLines(r, ms).trim();
	}

	/**
	 * Polls up to 500 times with a 10 ms park, about five seconds, idling the main looper between
	 * polls so results posted from background threads get run; fails if the condition never holds.
	 */
	static void await(BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			LockSupport.parkNanos(10_000_000);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static boolean logged(String msg) {
		return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(msg));
	}

	/**
	 * Makes the billing bind intent resolve to the store package and maps that component to a
	 * fresh service object, so the helper's bindService connects to it; the caller keeps the
	 * object to add and inspect purchases.
	 */
	static InAppBillingServiceStandIn billing() {
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo ri = new ResolveInfo();
		ri.serviceInfo = new ServiceInfo();
		ri.serviceInfo.packageName = V;
		ri.serviceInfo.name = "InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(V), ri);
		InAppBillingServiceStandIn s = new InAppBillingServiceStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(V, "InAppBillingService"), s);
		return s;
	}

	/**
	 * Starts billing setup and waits until the helper logs that its first inventory query ended,
	 * returning what native code printed meanwhile.
	 */
	static String setUp() {
		return lines(() -> {
			chaos.createInventoryListener();
			await(() -> logged("Initial inventory query finished"));
		}, 0);
	}

	/**
	 * Asks the service (API version 3, inapp) for purchases still owned; a consumed purchase drops
	 * out, which is how the tests see consumption.
	 */
	static List<String> owned(InAppBillingServiceStandIn s) {
		return s.getPurchases(3, PKG, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}

	/**
	 * Calls the first declared constructor by reflection so classes without a public constructor
	 * can be built; the arguments must fit that constructor's order and types.
	 */
	static <T> T make(Class<T> c, Object... a) throws Exception {
		Constructor<?> k = c.getDeclaredConstructors()[0];
		k.setAccessible(true);
		return c.cast(k.newInstance(a));
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", 0);
	}

	/**
	 * True when the cache is marked cleared and the first code entry is gone; the code1 to code5
	 * entries hold a cached purchase.
	 */
	static boolean cleared() {
		return prefs().getBoolean("code-clear", false) && !prefs().contains("code1");
	}

	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void inventoryListenerSetsUpQueriesConsumesAndResendsCache() throws Exception {
		GameTestSupport.startChaos();
		// Without a bound billing service, setup is expected to fail quietly: nothing printed, the
		// unavailable message logged, and no inventory query.
		assertEquals("", lines(chaos::createInventoryListener, 100));
		assertTrue(logged("Billing service unavailable"));
		assertFalse(logged("Query inventory finished"));

		chaos.setProductID("p1");
		chaos.setProductID("p2");
		InAppBillingServiceStandIn s = billing();
		assertEquals("loaderSceneRemove", setUp());

		// The inventory is filled through its private addPurchase with p1 in state 0, p2 in state
		// 1 and an unregistered product, all with payload 777, which is then put in
		// DevPayLoad_List.
		Inventory inv = new Inventory();
		Method add = Inventory.class.getDeclaredMethod("addPurchase", Purchase.class);
		add.setAccessible(true);
		for (String[] p : new String[][] {{"p1", "0"}, {"p2", "1"}, {"unregistered-px", "0"}}) {
			String j = json(p[0], Integer.parseInt(p[1]), PKG, 777);
			s.addPurchase(j, "sig");
			add.invoke(inv, make(Purchase.class, "inapp", j, "sig"));
		}
		chaos.DevPayLoad_List.add(777);
		// The inventory listener is a private static field, so it is read by reflection and called
		// directly.
		Field f = InappPurchase.class.getDeclaredField("mGotInventoryListener");
		f.setAccessible(true);
		IabHelper.QueryInventoryFinishedListener l = (IabHelper.QueryInventoryFinishedListener) f.get(null);
		IabResult ok = make(IabResult.class, 0, "");
		// Only p1 is registered and in state 0, so only it is expected to be completed, reported
		// with status 200 and consumed, while unregistered-px stays owned and the cache ends
		// cleared. The second word is true here and false on the finish path below.
		assertEquals("paymentCompletion p1 true\nsetAppPurchaseResult true true 200\nloaderSceneRemove", lines(() -> {
			l.onQueryInventoryFinished(ok, inv);
			await(() -> owned(s).size() == 1);
		}, 1500));
		assertEquals(Arrays.asList("unregistered-px"), owned(s));
		assertTrue(posted.startsWith("json={\"signature\":\"sig\",\"signedData\":\"{\\\"orderId\\\":\\\"o-p1\\\""));
		assertTrue(cleared());
	}

	@Test
	public void requestPurchaseConfirmsLaunchesPlayOrCancels() {
		// The controller is kept so the activity can be destroyed at the end, after which mHelper
		// is expected to be null.
		ActivityController<chaos> ac = Robolectric.buildActivity(chaos.class).setup();
		chaos a = ac.get();
		billing();
		setUp();
		chaos.requestPurchase("p1", "u1");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.dialog_msg_info_purchase), message(d));
		// Confirming prints nothing yet, adds one payload and launches the buy intent with
		// RC_REQUEST; sku and developerPayload are read back from the saved PendingIntent.
		assertEquals("", lines(() -> d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(), 0));
		assertEquals(1, chaos.DevPayLoad_List.size());
		ShadowActivity.IntentSenderRequest r = shadowOf(a).getLastIntentSenderRequest();
		assertEquals(chaos.RC_REQUEST, r.requestCode);
		Intent buy = shadowOf(((RoboIntentSender) r.intentSender).getPendingIntent()).getSavedIntent();
		assertEquals("p1", buy.getStringExtra("sku"));
		assertEquals("" + chaos.DevPayLoad_List.get(0), buy.getStringExtra("developerPayload"));

		// A result whose signature does not verify is expected to be dropped: logged, nothing
		// cached, nothing posted and no native line.
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "c2ln")
				.putExtra("INAPP_PURCHASE_DATA", json("p1", 0, PKG, chaos.DevPayLoad_List.get(0)));
		assertEquals("", lines(() -> a.onActivityResult(chaos.RC_REQUEST, Activity.RESULT_OK, data), 1500));
		assertTrue(logged("Signature verification failed"));
		assertFalse(prefs().contains("code1"));
		assertNull(posted);
		// RESULT_CANCELED with no data is reported to native code as paymentCanceled.
		assertEquals("paymentCanceled", lines(() -> a.onActivityResult(chaos.RC_REQUEST, Activity.RESULT_CANCELED, null), 0));

		// A second request builds a new dialog; its negative button cancels without adding a
		// payload.
		chaos.requestPurchase("p1", "u1");
		AlertDialog c = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(d, c);
		assertEquals("paymentCanceled", lines(() -> c.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(), 0));
		assertEquals(1, chaos.DevPayLoad_List.size());

		// With IS_BILLING_SUPPORT false the dialog shows the unsupported message and its positive
		// button reports a cancel; the flag is static, hence the restore in finally.
		chaos.IS_BILLING_SUPPORT = false;
		try {
			chaos.requestPurchase("p1", "u1");
			AlertDialog n = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.dialog_msg_billing_no_suport), message(n));
			assertEquals("paymentCanceled", lines(() -> n.getButton(AlertDialog.BUTTON_POSITIVE).performClick(), 0));
		} finally {
			chaos.IS_BILLING_SUPPORT = true;
		}
		ac.destroy();
		assertNull(InappPurchase.mHelper);
	}

	/**
	 * Hands purchase JSON to the finished listener with no result and no Purchase, then returns
	 * the native output after 1.5 s of looper time.
	 */
	String finish(String j) {
		return lines(() -> InappPurchase.mPurchaseFinishedListener.onIabPurchaseFinished(null, null, j, "sig"), 1500);
	}

	@Test
	public void finishedPurchaseIsCachedConsumedAndVerifiedByServer() throws Exception {
		GameTestSupport.startChaos();
		InAppBillingServiceStandIn s = billing();
		setUp();
		String j = json("p1", 0, PKG, 777);
		s.addPurchase(j, "sig");
		Purchase p = make(Purchase.class, "inapp", j, "sig");
		chaos.DevPayLoad_List.add(777);
		// Right after the listener returns, codes 1 to 5 must already be filled and code-clear
		// false, yet no stored value contains the plain order id, so the cache is written before
		// the server call.
		assertEquals("paymentCompletion p1 false\nsetAppPurchaseResult true false 200\nloaderSceneRemove", lines(() -> {
			InappPurchase.mPurchaseFinishedListener.onIabPurchaseFinished(null, p, j, "sig");
			for (int i = 1; i <= 5; i++) assertNotEquals("", prefs().getString("code" + i, ""));
			assertFalse(prefs().getBoolean("code-clear", true));
			assertFalse(prefs().getAll().toString().contains("o-p1"));
			await(() -> owned(s).isEmpty());
		}, 1500));
		// Success also empties the payload list and clears the cache.
		assertTrue(posted.startsWith("json={\"signature\":\"sig\",\"signedData\":\"{\\\"orderId\\\":\\\"o-p1\\\""));
		assertTrue(chaos.DevPayLoad_List.isEmpty());
		assertTrue(cleared());

		// A 500 or 300 status in the reply body is printed as a failure carrying that code, and
		// the cache is still cleared.
		chaos.DevPayLoad_List.add(777);
		reply = "{\"status\":\"500\"}";
		assertEquals("setAppPurchaseResult false false 500\nloaderSceneRemove", finish(j));
		assertTrue(cleared());
		reply = "{\"status\":\"300\"}";
		assertEquals("setAppPurchaseResult false false 300\nloaderSceneRemove", finish(j));
		assertTrue(cleared());

		reply = "{\"status\":\"200\"}";
		// Payload 778 is not in the list, so nothing is printed, the cache is kept and 777 stays.
		assertEquals("", finish(json("p1", 0, PKG, 778)));
		assertFalse(cleared());
		assertEquals(Arrays.asList(777), chaos.DevPayLoad_List);

		// A foreign package prints nothing; state 1 reports status 0 and clears the cache; neither
		// reaches the server.
		posted = null;
		assertEquals("", finish(json("p1", 0, "other.app", 777)));
		assertEquals("setAppPurchaseResult false false 0\nloaderSceneRemove", finish(json("p1", 1, PKG, 777)));
		assertTrue(cleared());
		assertNull(posted);

		// HTTP 404 and a refused connection both report status 1 and keep the cache and the
		// payload.
		http = 404;
		assertEquals("setAppPurchaseResult false false 1\nloaderSceneRemove", finish(j));
		assertFalse(cleared());
		// Opening and closing a ServerSocket yields a port with nothing listening, so the request
		// fails to connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("game.billing.url", "http://127.0.0.1:" + closed.getLocalPort() + "/billing");
		}
		assertEquals("setAppPurchaseResult false false 1\nloaderSceneRemove", finish(j));
		assertFalse(cleared());
		assertEquals(Arrays.asList(777), chaos.DevPayLoad_List);
	}

	/**
	 * Writes codes 1 to n with a fixed value and marks the cache as not cleared.
	 */
	static void cache(int codes) {
		SharedPreferences.Editor e = prefs().edit().putBoolean("code-clear", false);
		for (int i = 1; i <= codes; i++) e.putString("code" + i, "AAAA");
		e.commit();
	}

	@Test
	public void checkPurchaseRequestDropsLostOrBrokenCache() {
		GameTestSupport.startChaos();
		chaos.createInventoryListener();
		// Four codes is an incomplete cache: the check returns false and shows an error dialog,
		// and after dismissal the cache is cleared and code4 is gone.
		cache(4);
		assertEquals("", lines(() -> assertFalse(InappPurchase.checkPurchaseRequest()), 1500));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertTrue(message(d).startsWith("決済中にエラーが発生しました"));
		d.dismiss();
		assertTrue(cleared());
		assertFalse(prefs().contains("code4"));

		// Five codes of the fixed value also fail: the check returns false with a dialog, removes
		// all five entries yet leaves code-clear false, and posts nothing.
		cache(5);
		assertEquals("", lines(() -> assertFalse(InappPurchase.checkPurchaseRequest()), 1500));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(prefs().getBoolean("code-clear", true));
		for (int i = 1; i <= 5; i++) assertFalse(prefs().contains("code" + i));
		assertNull(posted);
	}

	/**
	 * An order without productId is refused, getUncompletedOrder returns null rather than an empty
	 * list when none are open, and updateOrderComplete is called with the first row's id field and
	 * with plain order ids, both marking completion.
	 */
	@Test
	public void orderDaoStoresAndCompletesOrders() {
		Context c = RuntimeEnvironment.getApplication();
		OrderDao dao = new OrderDao();
		assertNull(dao.getUncompletedOrder(c));
		for (String id : new String[] {"o1", "o2", "o3"}) {
			OrderDto o = new OrderDto();
			o.orderId = id;
			o.productId = "p-" + id;
			assertTrue(dao.insertOrder(c, o));
		}
		OrderDto noProduct = new OrderDto();
		noProduct.orderId = "o4";
		assertFalse(dao.insertOrder(c, noProduct));
		List<OrderDto> all = dao.getOrderAll(c);
		assertEquals(3, all.size());
		assertEquals("o2", all.get(1).orderId);
		assertEquals("p-o2", all.get(1).productId);
		assertEquals(0, all.get(1).completionFlg);
		assertEquals(3, dao.getUncompletedOrder(c).size());

		dao.updateOrderComplete(c, all.get(0).id);
		dao.updateOrderComplete(c, "o3");
		List<OrderDto> open = dao.getUncompletedOrder(c);
		assertEquals(1, open.size());
		assertEquals("o2", open.get(0).orderId);
		dao.updateOrderComplete(c, "o2");
		assertNull(dao.getUncompletedOrder(c));
		assertEquals(1, dao.getOrderAll(c).get(2).completionFlg);
	}
}
