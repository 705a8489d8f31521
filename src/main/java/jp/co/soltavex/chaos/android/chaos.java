/*
 * Hosts the game's cocos2d-x activity and gives native code static entry points for web overlays,
 * in-app billing, push, analytics, alarms and file copies. onCreate fills the static fields
 * (context, actInstance, mContentView, mMovieView and others) that every static helper reads, so
 * those helpers work only after it has run, and most of them move their work to the UI thread with
 * runOnUiThread. A purchase goes from requestPurchase (a confirmation dialog plus a random
 * developer payload kept in DevPayLoad_List) through InappPurchase to callPurcaseVerifyApi. That
 * method posts the signed receipt to a server path supplied by native code, matches the payload
 * and reports the outcome through native callbacks. The overlay WebView must be created by
 * displayWebView before updateURL, setWebViwewVisible or removeWebView act on it, and gaInitialize
 * must run before the other ga* calls.
 */
package jp.co.soltavex.chaos.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.growthpush.GrowthPush;
import com.growthpush.handler.BaseReceiveHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import jp.co.soltavex.chaos.android.dao.OrderDao;
import jp.co.soltavex.chaos.util.IabHelper;
import jp.co.soltavex.chaos.util.Logger;
import jp.co.soltavex.chaos.util.Util;
import jp.co.soltavex.engine.androidlib.LibDeviceAndroid;
import jp.co.soltavex.engine.androidlib.LibUrlSchemeAndroid;
import jp.naver.line.freecoins.sdk.LineTracker;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

/**
 * The class receives billing callbacks through the listener overrides such as
 * callPurcaseVerifyApi, and is also the activity whose static state native code reaches through
 * JNI.
 */
public class chaos extends Cocos2dxActivity implements InappPurchase.BillingReflectionListener {
    /**
     * Set in onCreate and returned to native code by getJavaActivity; it is also the parent
     * context for the overlay WebView and the source of the asset manager in copyAssetToNative.
     */
    public static Activity actInstance = null;
    /**
     * A full-screen RelativeLayout laid over the game view in onCreate; the overlay WebView and
     * the MovieView are both placed inside it.
     */
    private static RelativeLayout mContentView = null;
    /**
     * Holds the overlay created most recently by displayWebView, or null after removeWebView; it
     * is only read or written on the UI thread.
     */
    private static WebView m_webView = null;
    private static WindowManager wm;
    /**
     * Captured once in onCreate from a WebView built only for this purpose, then handed to native
     * code by getUserAgent.
     */
    private static String ua = null;
    private static String deviceIMEI = null;
    /**
     * Developer payloads handed out by requestPurchase and not yet matched; a verified purchase
     * removes its own entry, so each payload can be matched once.
     */
    public static List<Integer> DevPayLoad_List =  new ArrayList<Integer>();
    /**
     * Index at which requestPurchase's scan drops the oldest entry. The scan reaches index 7 only
     * when the list already holds eight entries, so the list grows to eight before the oldest is
     * removed.
     */
    private static int DevPayLoad_ListMax = 7;
    /**
     * Chooses between the purchase confirmation dialog and the billing-not-supported dialog in
     * requestPurchase; it starts true.
     */
    public static boolean IS_BILLING_SUPPORT = true;
    static ClipboardManager cm;
    static AlertDialog alertDialog = null;
    /**
     * Purchase confirmation dialog; it is kept so that a second requestPurchase made while it is
     * still showing does nothing.
     */
    static AlertDialog kakinAlertDialog = null;
    /**
     * Last user id given to requestPurchase; callBillingReflectionApi reads it.
     */
    public static String s_userId = "";
    /**
     * Same object as actInstance, assigned first in onCreate; the static helpers cast it to
     * Activity to reach the UI thread.
     */
    private static Context context;
    /**
     * Stays empty until the background registration in registerInBackground succeeds, so
     * getGCMRegistrationId can return "" early in a session.
     */
    private static String GCMRegID = "";
    private static GoogleCloudMessaging gcm;
    private static String MacAddr;
    /**
     * Records which receive handler changeGrowthPushHandler last installed; it starts true even
     * though onCreate installs its own handler.
     */
    private static boolean push_popup = true;
    private VideoView mVideoView;
    private static MovieView mMovieView = null;
    public static String package_name = null;
    private static final String TAG = chaos.class.getSimpleName();
    /**
     * Set to true when onCreate wipes the cache because the stored version code differs from the
     * current one.
     */
    private boolean bcache_clear = false;
    private SharedPreferences preferenceVersionCode = null;

    /**
     * True from the moment callPurcaseVerifyApi schedules verification until cancelHandler runs;
     * native code polls it through checkReflectionAPIExecute.
     */
    private static boolean isReflectionAPIExecute = false;

    /**
     * The pending verification task and the Handler it was posted to; cancelHandler removes the
     * task and clears both fields.
     */
    Handler handler = null;
    Runnable runnable = null;

    static {
        // Loads the native library before any native method in this class is called, then caches
        // the debug flag that GrowthPush, LineTracker and the notification extras read.
        System.loadLibrary("game");
        Consts.DEBUG = Consts.isDebugMode();
    }

    /**
     * The app id here and the secret key below come from the native library and go straight into
     * GrowthPush initialization.
     */
    public static native int getGrowthPushAppId();

    public static native String getGrowthPushSecretKey();

    /**
     * Returns Object so that native code can fetch the activity through JNI; it is null until
     * onCreate has run.
     */
    public static Object getJavaActivity() {
        return actInstance;
    }

    public static Object getMovieView() {
        return mMovieView;
    }

    /**
     * Returns true only when Play services report SUCCESS. On a user-recoverable error it shows
     * the platform fix-up dialog; on any other error it finishes the activity. Both failure paths
     * return false.
     */
    private boolean checkPlayServices() {
        Logger.d("GooglePlayService", "Store   Package: com.android.vending");
        Logger.d("GooglePlayService", "Service Package: com.google.android.gms");
        Logger.d("GooglePlayService", "Service Version: 6111000");

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        boolean result = true;

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // The request code 9000 used here is the one onActivityResult tests, so finishing
                // the dialog re-runs this check and, on success, registration.
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            } else {
                Logger.d(chaos.TAG, "This device is not supported.");
                finish();
            }
            result = false;
        }

        return result;
    }

    /**
     * Registers for cloud messages on an AsyncTask thread, because register blocks on the network;
     * the result only lands in GCMRegID, and onPostExecute does nothing with it.
     */
    private void registerInBackground() {
        new AsyncTask() {
            @Override
            protected String doInBackground(Object... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }

                    GCMRegID = gcm.register("YOUR_GCM_SENDER_ID");
                    msg = "Device registered, registration ID=" + GCMRegID;
                    Logger.d("----GCMRegID----", msg);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(Object msg) {
            }
        }.execute(null, null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // detectAll with penaltyLog only writes policy violations on this thread to the log; no
        // violation ends the process.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
        // Must come first: initializeGrowthPush, setTagGrowthpush and the other static helpers
        // called later in onCreate read this field.
        context = chaos.this;

        mGa = GoogleAnalytics.getInstance(this);

        // Example: with nothing stored, getInt returns the default 14, which is neither 0 nor 21,
        // so the cache is cleared and 21 is stored; the next launch reads 21 and skips both
        // branches.
        int new_version = 21;
        if (preferenceVersionCode == null) {
            preferenceVersionCode = getSharedPreferences("versioncode_cash", MODE_PRIVATE);
        }
        int old_version = preferenceVersionCode.getInt("version", 14);

        if ((old_version != 0) && (old_version != new_version)) {
            Logger.d(chaos.TAG, "new version!!!");
            SharedPreferences.Editor edit = preferenceVersionCode.edit();

            // Passes the app cache directory to Util.clearApplicationData; commit then writes the
            // new version synchronously so that the wipe happens once per version change.
            File fCacheDir = getCacheDir();
            Util.clearApplicationData(fCacheDir);

            bcache_clear = true;
            edit.putInt("version", new_version);
            edit.commit();
        } else if (old_version == 0) {
            Logger.d(chaos.TAG, "first version check...");
            SharedPreferences.Editor edit = preferenceVersionCode.edit();
            edit.putInt("version", new_version);
            edit.commit();
        }
        //here deviceIMEI
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        deviceIMEI = telephonyManager.getDeviceId();

        // Both engine helpers receive the activity before native code can call into them.
        LibUrlSchemeAndroid.setContext(this);
        LibDeviceAndroid.setContext(this);
        //here macAddress
        MacAddr = Util.getMacAdressNoThread(this);
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Registration starts only when Play services are ready; otherwise the error dialog's
        // result comes back through onActivityResult, which retries.
        if (checkPlayServices()) {
            registerInBackground();
        }

        Logger.d(chaos.TAG, "YOUR_GCM_SENDER_ID");
        package_name = getPackageName();

        // actInstance is assigned before addContentView and before anything that passes it to
        // native code or uses it as a view parent.
        actInstance = this;
        mContentView = new RelativeLayout(this);
        actInstance.addContentView(mContentView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

        // GrowthPush
        initializeGrowthPush();

        //here for crash
        Crashlytics.start(this);
        // onResume and onPause forward to this MovieView, and the activity lifecycle runs onCreate
        // before either of them, so the view is always set by then.
        mMovieView = new MovieView();
        mMovieView.setContentView(mContentView);

        WebView webView = new WebView(
                context);
        // This WebView is never attached to a layout; it exists only to read the default user
        // agent string.
        ua = webView.getSettings().getUserAgentString();

        InappPurchase.SetEncodePublicKey("YOUR_BASE64_ENCODED_PUBLIC_KEY");
        // billingActivity holds the same activity, the context the billing code works with.
        billingActivity = this;
        cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        // Reads the push on/off flag and mirrors it into a GrowthPush tag; the value defaults to
        // true, so a missing preference counts as on.
        SharedPreferences prefs = chaos.context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        boolean isPushOn = prefs.getBoolean("isPushOn", true);
        if (isPushOn) {
            Logger.d("GrowthPush", "isPushOn");
            setTagGrowthpush("PushNotification", "ON");
        } else {
            Logger.d("GrowthPush", "isPushOff");
            setTagGrowthpush("PushNotification", "OFF");
        }

        /**
         * Growth Push Notification Send Handler
         */
        BaseReceiveHandler baseReceiveHandler = new BaseReceiveHandler() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                SharedPreferences prefs = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
                boolean isPushOn = prefs.getBoolean("isPushOn", true);
                if (isPushOn) {
                    showAlert(context, intent);
                    addNotification(context, intent);
                    Logger.d("GrowthPush", "isPushOn SendPush");
                } else {
                    Logger.d("GrowthPush", "isPushOff Don'tSendPush");
                }
            }
        };
        // このReceiveHandlerをセット
        GrowthPush.getInstance().setReceiveHandler(baseReceiveHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing helper when the activity is destroyed.
        InappPurchase.HandleDispose();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so the tracker is started and the install event sent each time
        // the activity becomes visible.
        LineTracker.startTracker(this);
        LineTracker.getInstance().sendInstallEvent();
        LineTracker.showLog(Consts.DEBUG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps video playback in step with the activity: resumed here, paused in onPause.
        mMovieView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMovieView.pause();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes both the down and up events of the back key, so neither the activity nor the
        // game engine ever handles it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // call from native code
    public static void launchUrl(String url) {
        // Any URL that contains "mailto" anywhere is sent with ACTION_SENDTO; every other URL
        // opens with ACTION_VIEW.
        if (url.indexOf("mailto") != -1) {
            context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    // call from native code
    public static void displayWebView(final int x, final int y, final int width, final int height, final int vpX, final int vpY) {
        // Callers give x, y, width and height in a 320x480 design space, and the method scales
        // them to the real size of the content view; vpX and vpY are added in screen pixels
        // without scaling.
        final int vWidth = 320, vHeight = 480;

        Logger.d("Vincent", "------------------------------");
        Logger.d("Vincent", "showWebView");
        Logger.d("Vincent", "------------------------------");

        ((Activity) context).runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            public void run() {

                // Each call builds a new view, adds it to mContentView and points m_webView at it,
                // so the other WebView helpers act on the newest overlay.
                m_webView = new WebView(actInstance);
                mContentView.addView(m_webView);

                // Using the smaller ratio keeps the aspect ratio. For a 720x1280 view, wRate is
                // 2.25 and hRate about 2.67, so scale is 2.25; then x=10, y=20, width=100,
                // height=50 with vpX=0 and vpY=40 give margins 22 and 85 and a size of 225x112.
                double wRate = (double) mContentView.getWidth() / vWidth;
                double hRate = (double) mContentView.getHeight() / vHeight;
                double scale = Math.min(wRate, hRate);

                int sx = (int) (x * scale + vpX);
                int sy = (int) (y * scale + vpY);
                int sw = (int) (width * scale);
                int sh = (int) (height * scale);

                RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(
                        sw, sh);
                linearParams.setMargins(sx, sy, 0, 0);
                m_webView.setLayoutParams(linearParams);

                m_webView.setBackgroundColor(Color.TRANSPARENT);
                // Content is fetched fresh on every load, because both the HTTP cache and the
                // application cache are turned off.
                m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                m_webView.getSettings().setAppCacheEnabled(false);
                m_webView.setVerticalScrollbarOverlay(true);
                m_webView.setVerticalScrollBarEnabled(false);
                m_webView.setHorizontalScrollBarEnabled(false);
                m_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                m_webView.getSettings().setJavaScriptEnabled(true);

                // Before FROYO only the boolean plugin switch exists; from FROYO on, the plugin
                // state is set to ON_DEMAND.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    m_webView.getSettings().setPluginState(
                            WebSettings.PluginState.ON_DEMAND);
                } else {
                    m_webView.getSettings().setPluginsEnabled(true);
                }

                m_webView.getSettings().setDomStorageEnabled(true);
                m_webView.getSettings().setUseWideViewPort(true);
                m_webView.getSettings().setLoadWithOverviewMode(true);
                m_webView.setHorizontalScrollBarEnabled(false);
                m_webView.requestFocus(View.FOCUS_DOWN);
                m_webView.setVerticalScrollbarOverlay(true);

                m_webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view,
                                                            String url) {
                        // Native code decides each navigation: when WebViewLoadURLHandler returns
                        // true the WebView loads the URL itself, and when it returns false the
                        // load is suppressed. A null URL is passed to it as "".
                        return !WebViewLoadURLHandler((url == null ? "" : url));
                    }

                    @Override
                    public void onReceivedSslError(WebView view,
                                                   SslErrorHandler handler, SslError error) {
                        // Any certificate error cancels the load, so the page is not shown.
                        handler.cancel();
                    }
                });

                m_webView.setWebChromeClient(new WebChromeClient() {
                    // message dialog handler
                    @Override
                    public boolean onJsAlert(WebView view, String url,
                                             String message, JsResult result) {
                        new AlertDialog.Builder(context)
                                .setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton("Close",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                            }
                                        }).show();
                        // The JavaScript result is cancelled at once instead of when Close is
                        // pressed, so page script does not wait for the dialog to be dismissed.
                        result.cancel();
                        return true;
                    }
                });

            }
        });

    }

    /**
     * Implemented natively; its boolean is inverted in shouldOverrideUrlLoading.
     */
    public static native boolean WebViewLoadURLHandler(String url);

    // call from native code
    public static void updateURL(final String url) {
        ((Activity) context).runOnUiThread(new Runnable() {

            public void run() {
                Logger.d("Vincent", "updateURL" + url);
                // A string containing "</" is treated as HTML markup and loaded as UTF-8 data with
                // no base URL; any other string is loaded as a URL. The method relies on
                // displayWebView having created m_webView first, and posting both to the UI thread
                // keeps them in call order.
                if (url.indexOf("</") != -1) {
                    m_webView.loadDataWithBaseURL(null, url, "text/html",
                            "UTF-8", null);
                } else {
                    m_webView.loadUrl(url);
                }

            }
        });

    }


    // call from native code
    public static void setWebViwewVisible(final boolean visible) {
        Logger.d("Vincent", "setWebViwewVisible" + visible);
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                // The null check lets callers toggle visibility before any overlay exists or after
                // removeWebView without effect.
                if (m_webView != null) {
                    if (visible) {
                        m_webView.setVisibility(View.VISIBLE);
                    } else {
                        m_webView.setVisibility(View.GONE);
                    }
                }
            }
        });

    }

    // call from native code
    public static void removeWebView() {
        Logger.d("Vincent", "removeWebView");
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                if (m_webView != null) {
                    // The view is detached before destroy, and clearing the field afterwards makes
                    // later visibility changes and repeated removals do nothing.
                    mContentView.removeView(m_webView);
                    m_webView.destroy();
                    m_webView = null;
                }
            }

        });

    }


    public static String getDeviceIMEI() {
        return deviceIMEI;
    }

    public static String getGCMRegistrationId() {
        return GCMRegID;
    }

    public static String getMacAddress() {
        return MacAddr;
    }

    public static int getSystemMemory() {
        // Locks on the activity so that concurrent callers query memory one at a time.
        synchronized (chaos.context) {
            ActivityManager am = (ActivityManager) chaos.context.getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            // Example: 3 GiB available (3221225472 bytes) is above the int limit, so the method
            // returns 2147483647.
            am.getMemoryInfo(mi);
            // Capped at Integer.MAX_VALUE, since the native side reads an int.
            return (int) Math.min(mi.availMem, Integer.MAX_VALUE);
        }
    }

    public static String getUserAgent() {
        return ua;
    }

    public static void callmkDir(String dirName) {
        // Builds the path inside the app's private files directory; mkdir creates only the last
        // path element and its result is ignored, so the parent must already exist.
        File folder = new File("/data/data/" + package_name + "/files/"
                + dirName);
        folder.mkdir();
    }

    public static void setKeepScreenFlag(final boolean flag) {
        ((Activity) context).runOnUiThread(new Runnable() {

            public void run() {
                // The flag applies to the activity window; true keeps the screen on while the
                // window is visible, and false restores normal timeout.
                if (flag) {
                    ((Activity) chaos.context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    ((Activity) chaos.context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

            }
        });

    }


    /**
     * Request code passed to InappPurchase.RequestPurchase; its result comes back through the
     * non-9000 branch of onActivityResult.
     */
    final static int RC_REQUEST = 1002;
    static IabHelper mHelper;
    static Context billingActivity;
    private static final SecureRandom DEV_PAYLOAD_RANDOM = new SecureRandom();

    /**
     * nextInt(Integer.MAX_VALUE) yields 0 to 2147483646, and the +1 shifts that to 1 to
     * 2147483647, so a payload is never 0.
     */
    private static int nextDevPayload() {
        return DEV_PAYLOAD_RANDOM.nextInt(Integer.MAX_VALUE) + 1;
    }

        /*
    *	name				: requestPurchase
    *	args				: productId    productID
    *               		  userId       userID
    *	return 				: void
    */

    public static void requestPurchase(final String productId, final String userId) {
        // s_userId is stored before the dialog appears, so a later reflection request reads the
        // user who started this purchase.
        if (IS_BILLING_SUPPORT) {
            s_userId = userId;
            // The check runs on the calling thread before posting, so a request made while the
            // confirmation dialog is open is dropped.
            if ((kakinAlertDialog == null) || !kakinAlertDialog.isShowing()) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        kakinAlertDialog = new AlertDialog.Builder(context)
                                .setTitle(R.string.dialog_title_info)
                                .setMessage(R.string.dialog_msg_info_purchase)
                                .setPositiveButton(context.getString(R.string.dialog_btn_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Logger.d("", "productId:" + productId);
                                                Logger.d("", "userId:" + userId);
                                                // A fresh random payload is drawn only after the
                                                // user confirms; cancelling the dialog leaves
                                                // DevPayLoad_List unchanged.
                                                int int_devpay = nextDevPayload();
                                                // The scan restarts from index 0 (i = -1 and then
                                                // i++) whenever the new payload equals an existing
                                                // entry, so the payload added below differs from
                                                // every entry the scan passes.
                                                for (int i = 0; i < DevPayLoad_List.size(); i++) {
                                                    // Only reachable when the list holds at least eight
                                                    // entries: the oldest is removed before the add
                                                    // below, keeping the size at eight.
                                                    if (i == DevPayLoad_ListMax) {
                                                        Logger.d("---purcahse info---", "list if full first member remove:" + String.valueOf(DevPayLoad_List.get(0)));
                                                        DevPayLoad_List.remove(0);
                                                        break;
                                                    } else if (DevPayLoad_List.get(i) == 0) {
                                                        break;
                                                    } else if (int_devpay == DevPayLoad_List.get(i)) {
                                                        int_devpay = nextDevPayload();
                                                        // restart the check from the first entry
                                                        i = -1;
                                                    }
                                                }
                                                DevPayLoad_List.add(int_devpay);
                                                Logger.d("---purcahse info---", "purchase product_id:" + productId + "devpayload:" + int_devpay);
                                                // The payload travels as a decimal string and comes
                                                // back in the receipt's developerPayload field,
                                                // where callPurcaseVerifyApi compares it with these
                                                // entries.
                                                InappPurchase.RequestPurchase(productId, RC_REQUEST, Integer.toString(int_devpay));
                                            }
                                        })
                                .setNegativeButton(context.getString(R.string.dialog_bnt_cancel), new DialogInterface.OnClickListener() {
                                    // Declining tells native code the payment was cancelled, so
                                    // the game can leave its purchase state.
                                    public void onClick(DialogInterface dialog, int which) {
                                        //取り消し
                                        //ユーザー側が課金をキャンセルした場合
                                        paymentCanceled();
                                    }
                                }).create();

                        kakinAlertDialog.setCanceledOnTouchOutside(false);
                        kakinAlertDialog.show();
                    }
                });
            }
        } else {
            // Any earlier not-supported dialog is dismissed first, so at most one is kept in
            // alertDialog.
            if ((alertDialog != null) && alertDialog.isShowing()) {
                alertDialog.dismiss();
                alertDialog = null;
            }

            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    alertDialog = new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.dialog_title_info))
                            .setMessage(context.getString(R.string.dialog_msg_billing_no_suport))
                            .setCancelable(false)
                            .setPositiveButton(context.getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Acknowledging the not-supported dialog is reported to native
                                    // code as a cancelled payment.
                                    paymentCanceled();
                                }
                            }).create();

                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Lets native code poll whether a receipt verification is still scheduled or running.
     */
    public static boolean checkReflectionAPIExecute() {
        return isReflectionAPIExecute;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // 9000 is the request code of the Play services error dialog from checkPlayServices; every
        // other code is treated as a billing result.
        if (requestCode == 9000) {
            if (checkPlayServices()) {
                registerInBackground();
            }

        } else {
            // A cancelled result is reported to native code through paymentCanceled before
            // InappPurchase examines it.
            if (resultCode == Activity.RESULT_OK) {
            } else if (resultCode == Activity.RESULT_CANCELED) {
                paymentCanceled();
            }

            // When InappPurchase.HandleActivityResult returns true, the result goes on to the
            // superclass; when it returns false, the result is only logged.
            if (InappPurchase.HandleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }

    public static native String getConnectionEnvironment();

    //native code　resultを返す
    public static native void setAppPurchaseResult(boolean result,boolean isRetryReflection,int resultCode);

    public static native void paymentCompletion(String productID, boolean isRetryReflection);

    public static native void paymentCanceled();

    public static native String getapiPath();

    public static native String getapiPathToBilling();

    /**
     * Native code builds the value posted after "json=" from the quote-escaped signed data and the
     * URL-encoded signature.
     */
    public static native String getinitRequestParamObjectToBilling(String signature, String signedData, String orderId, String productId);

    public static native String getinitRequestParamObject();

    public static native void loaderSceneAddChild();

    public static native void loaderSceneRemove();

        /*
        *    name                : setProductID
        *    args                : String productID
        *    return                 : void
        *    exp                    :IAB setPID
        */

    public static void setProductID(String productID) {
        // Thin bridge so native code can set the product id on InappPurchase.
        InappPurchase.SetProductID(productID);
    }

        /*
    *	name				: createInventoryListener
    *	args				: void
    *	return 				: void
    *	exp					: IAB createInventroyListener
    */

    public static void createInventoryListener() {
        // The inventory listener is created before the helper is initialized with the activity
        // context.
        InappPurchase.CreateInventoryListener();
        InappPurchase.init(context);
    }

    private void startAppBillingService() {

    }



    @Override
    public void callPurcaseVerifyApi(final Context context, final String signedData, final String signature) {

        // Handler() binds to the calling thread's Looper, so the verification below runs on that
        // thread one second after this call; the flag reported by checkReflectionAPIExecute turns
        // true right away.
        handler = new Handler();
        isReflectionAPIExecute = true;

        runnable = new Runnable() {
            @Override
            public void run() {
                // Exceptions escaping requestWebApi are dropped here; most paths inside it already
                // report a result and call cancelHandler themselves.
                try {
                    requestWebApi(context, signature, signedData);

                } catch (Exception e) {
                }
            }

            private void requestWebApi(final Context context, final String signature, final String signedData) {
                try {
                    String orderId;
                    String purchaseState;
                    String productId;
                    String packageName;
                    String devpayload;

                    // The receipt fields are read with getString, which also returns numbers in
                    // text form, so a numeric purchaseState compares equal to "0".
                    JSONObject json = new JSONObject(signedData);

                    if (signedData != null && signedData.length() > 0) {
                        orderId = json.getString("orderId");
                        purchaseState = json.getString("purchaseState");
                        productId = json.getString("productId");
                        packageName = json.getString("packageName");
                        devpayload = json.getString("developerPayload");

                        // Only receipts naming this app's package are processed.
                        if (packageName.equals(context.getPackageName())) {
                            // Only purchaseState "0" is sent to the server; any other state
                            // reports failure with code 0 and clears the stored encrypted
                            // response.
                            if ("0".equals(purchaseState)) {
                                OrderDao dao = new OrderDao();
                                OrderDto orderDto = new OrderDto();
                                orderDto.orderId = orderId;
                                orderDto.productId = productId;
                                orderDto.signature = signature;
                                orderDto.signedData = signedData;

                                // The map holds either connection_error_key, json_result_key, or
                                // neither; callBillingReflectionApi leaves it empty on some I/O
                                // failures.
                                HashMap<String, String> connectAndResultMap = callBillingReflectionApi(context, signature, signedData, orderId, productId);
                                // A transport failure is reported as code 1 and does not clear the
                                // stored response.
                                if (connectAndResultMap.get("connection_error_key") != null) {
                                    setAppPurchaseResult(false, InappPurchase.getIsRetryReflectionAPI(), 1);
                                    cancelHandler();
                                } else {
                                    String jsonResult = connectAndResultMap.get("json_result_key");
                                    String check = Util.getResultJson(jsonResult);

                                    // An empty or missing status from Util.getResultJson counts as
                                    // a connection error and also uses code 1.
                                    if (check == null || "".equals(check)) {
                                        // connection error
                                        setAppPurchaseResult(false, InappPurchase.getIsRetryReflectionAPI(), 1);
                                        cancelHandler();
                                    } else if ("200".equals(check) || "100".equals(check)) {
                                        boolean bdevpay_check = false;
                                        // An empty payload list accepts any receipt, for example
                                        // one whose payload was issued in an earlier process,
                                        // since the list lives only in memory.
                                        if (DevPayLoad_List.size() == 0) {
                                            bdevpay_check = true;
                                        }
                                        for (int i = 0; i < DevPayLoad_List.size(); i++) {
                                            Logger.d("---purchase send devpay info---", "send0" + i + ":" + DevPayLoad_List.get(i));
                                            Logger.d("---purchase send devpay info---", "get response devpayload:" + Integer.valueOf(devpayload));
                                            // Payloads are compared as decimal strings; a matching
                                            // entry is removed so the same receipt payload cannot
                                            // match twice.
                                            if (devpayload.equals(Integer.toString(DevPayLoad_List.get(i)))) {
                                                DevPayLoad_List.remove(i);
                                                bdevpay_check = true;
                                                Logger.d("----purchase devloperPayload check----", "find devpayload!!");
                                                break;
                                            }
                                        }
                                        if (!bdevpay_check) {
                                            Logger.d("----purchase devloperPayload check----", "illegal devpayload!!");
                                            return;
                                        }

                                        Logger.d(chaos.TAG, "kakin ok");
                                        //native code　resultを返す
                                        Logger.d("---------- 課金反映--------------", "---------- 課金反映--------------");
                                        // Native code is told which product was granted before the
                                        // overall result arrives through setAppPurchaseResult.
                                        paymentCompletion(productId, InappPurchase.getIsRetryReflectionAPI());
                                        Logger.d("---------- 課金反映--------------", "---------- 課金反映--------------");

                                        setAppPurchaseResult(true, InappPurchase.getIsRetryReflectionAPI(), Integer.parseInt(check));
                                        cancelHandler();

                                        // Analytics errors are caught here so they cannot reach
                                        // the outer catch, which would report failure after a
                                        // granted purchase.
                                        try {
                                            sendCaSpConnect(context, productId);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // The stored encrypted response is cleared only once the
                                        // server has returned a status; connection errors leave it
                                        // in place.
                                        InappPurchase.purchaseEncryptedResponseClear(context);

                                    } else if ("500".equals(check)) {
                                        // 購入失敗の処理を行う
                                        Logger.d(chaos.TAG, "kakin NG");
                                        //native code　resultを返す
                                        setAppPurchaseResult(false, InappPurchase.getIsRetryReflectionAPI(), Integer.parseInt(check));
                                        cancelHandler();

                                        InappPurchase.purchaseEncryptedResponseClear(context);
                                    } else {
                                        // Any other status is passed through parseInt; a
                                        // non-numeric status throws, and the outer catch then
                                        // reports failure with code 0.
                                        setAppPurchaseResult(false, InappPurchase.getIsRetryReflectionAPI(), Integer.parseInt(check));
                                        cancelHandler();

                                        InappPurchase.purchaseEncryptedResponseClear(context);
                                    }
                                }
                            } else {
                                setAppPurchaseResult(false, InappPurchase.getIsRetryReflectionAPI(), 0);
                                cancelHandler();
                                InappPurchase.purchaseEncryptedResponseClear(context);
                                Logger.d(chaos.TAG + ":purchase end NG", "purchaseState:" + purchaseState);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, such as malformed receipt JSON, reports failure with code 0
                    // and stops the pending task.
                    setAppPurchaseResult(false, InappPurchase.getIsRetryReflectionAPI(), 0);
                    cancelHandler();
                    Log.e(TAG, getClass().getSimpleName(), e);
                }
            }
        };
        // Verification starts one second after the listener callback.
        handler.postDelayed(runnable, 1000);
    }

    @Override
    public void IabCommunicationFinished() {
        // Removes the native loading scene once InappPurchase reports that its communication has
        // finished.
        loaderSceneRemove();
    }

    /**
     * Clears the execute flag, removes any still-pending verification task and always removes the
     * native loading scene. Calling it from inside the running task is harmless, because
     * removeCallbacks only drops queued runs.
     */
    public void cancelHandler() {

        isReflectionAPIExecute = false;

        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
            handler = null;
            runnable = null;
        }

        loaderSceneRemove();
    }

    /**
     * Posts the signed data and signature to a fixed verify endpoint on the host for
     * Util.getEnvironment and returns a map with the response body under json_result_key, or
     * connection_error_key on any failure.
     */
    private HashMap<String, String> callVerifyApi(Context context,
                                                  String sData,
                                                  String sig) {
        Logger.d(TAG, "---- verify api start ----");
        Logger.d(TAG, "sData:" + sData);
        Logger.d(TAG, "sig:" + sig);

        HashMap<String, String> resultMap = new HashMap<String, String>();

        int env = Util.getEnvironment();

        StringBuilder builder = new StringBuilder();
        // Environment 3 uses plain HTTP; every other environment uses HTTPS.
        if (3 == env) {
            builder.append("http://");
        } else {
            builder.append("https://");
        }
        builder.append(Util.getHostName(env));
        builder.append("/api/kakin/androidVerify");

        try {
            URL url = new URL(builder.toString());

            HttpURLConnection cn = (HttpURLConnection) url.openConnection();

            cn.setRequestMethod("POST");
            cn.setDoOutput(true);
            cn.setConnectTimeout(30000);

            OutputStream os = cn.getOutputStream();
            StringBuilder postBuilder = new StringBuilder();

            // The signature is URL-encoded but signedData is appended as it is, so its characters
            // reach the form body unescaped.
            postBuilder.append("signature=");
            postBuilder.append(URLEncoder.encode(sig, "UTF-8") + "&");
            postBuilder.append("signedData=");
            postBuilder.append(sData);

            Logger.d(TAG, "verify.post:" + postBuilder);

            PrintStream ps = new PrintStream(os);
            ps.print(postBuilder.toString());

            int resCode = cn.getResponseCode();
            Logger.d(TAG, "kakin.vel.rCode:" + resCode);

            boolean isConnectionSuccess = false;

            // Only 2xx responses have their body read; any other status is recorded as a
            // connection error.
            if (200 <= resCode
                    && resCode < 300) {
                isConnectionSuccess = true;
            }

            if (isConnectionSuccess) {
                InputStreamReader reader = new InputStreamReader(
                        cn.getInputStream()
                );

                BufferedReader wr = new BufferedReader(reader);
                StringBuilder jsonBuilder = new StringBuilder();
                String line;
                while ((line = wr.readLine()) != null) {
                    jsonBuilder.append(line);
                }
                resultMap.put("json_result_key", jsonBuilder.toString());
                Logger.d(TAG, "kakin.vel.json:" + jsonBuilder);
            } else {
                resultMap.put("connection_error_key", "connection_error");
            }
         } catch (SocketTimeoutException toe) {
             Logger.d(TAG, toe.getMessage(), toe);
             resultMap.put("connection_error_key", "connection_error");
        } catch (MalformedURLException mue) {
            Log.e(TAG, mue.getMessage(), mue);
            resultMap.put("connection_error_key", "connection_error");
        } catch (IOException ie) {
            Log.e(TAG, ie.getMessage(), ie);
            resultMap.put("connection_error_key", "connection_error");
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
            resultMap.put("connection_error_key", "connection_error");
        }

        return resultMap;
    }

    /**
     * Posts the receipt to the URL supplied by getapiPathToBilling. A 2xx response puts the body
     * under json_result_key; a non-2xx response or a socket timeout puts connection_error_key.
     * Malformed URLs and other I/O errors only log and leave the map empty.
     */
    private static HashMap<String, String> callBillingReflectionApi(Context context,
                                                                    String sig, String signedData, String orderID, String productID) {
        Logger.d("callBillingReflectionApi", "--------------------------------------------------------");
        Logger.d(TAG, "callBillingReflectionApi() start....");
        Logger.d("callBillingReflectionApi", "--------------------------------------------------------");

        HashMap<String, String> resultMap = new HashMap<String, String>();

        //serverにpost送信

        final String uuid = s_userId;
        OutputStream os = null;
        PrintStream bodyStream = null;

        Logger.d(TAG, "callBillingReflectionApi:uuid:" + uuid);
        StringBuilder builder = new StringBuilder();

        final String apiPath = getapiPathToBilling();

        builder.append(apiPath);

        try {
            URL url = new URL(builder.toString());

            HttpsURLConnection https_cn = null;
            HttpURLConnection http_cn = null;

            // The scheme is detected by substring, and the same test is repeated below to pick
            // which connection to read the status and body from.
            if (builder.toString().indexOf("https://") != -1) {
                https_cn = (HttpsURLConnection) url.openConnection();
                https_cn.setDoOutput(true);
                https_cn.setConnectTimeout(30000);
                https_cn.setReadTimeout(30000);
                os = https_cn.getOutputStream();


            } else if (builder.toString().indexOf("http://") != -1) {
                http_cn = (HttpURLConnection) url.openConnection();
                http_cn.setDoOutput(true);
                http_cn.setConnectTimeout(30000);
                http_cn.setReadTimeout(30000);
                os = http_cn.getOutputStream();
            }

            StringBuilder postBuilder = new StringBuilder();

            // Quotes are backslash-escaped so native code can embed the receipt in a JSON string;
            // for example {"a":"b"} becomes {\"a\":\"b\"}.
            String signedData_temp = signedData.replace("\"", "\\\"");
            // URLEncoder turns the base64 characters +, / and = into %2B, %2F and %3D, so they
            // survive form decoding.
            String signature_temp = URLEncoder.encode(sig, "UTF-8");

            String js_funcparam = getinitRequestParamObjectToBilling(signature_temp, signedData_temp, orderID, productID);
            postBuilder.append("json=");
            postBuilder.append(js_funcparam);

            Logger.d(TAG, "postStr:" + postBuilder);

            bodyStream = new PrintStream(os);
            bodyStream.print(postBuilder.toString());


            int resCode = 0;
            if (builder.toString().indexOf("https://") != -1) {
                resCode = https_cn.getResponseCode();
            } else if (builder.toString().indexOf("http://") != -1) {
                resCode = http_cn.getResponseCode();
            }

            Logger.d(TAG, "resCode is " + resCode);

            boolean isConnectionSuccess = false;

            // Only a status from 200 to 299 counts as reaching the server; anything else is
            // reported through connection_error_key.
            if (200 <= resCode
                    && resCode < 300) {
                isConnectionSuccess = true;
            }

            if (isConnectionSuccess) {
                InputStreamReader reader = null;
                if (builder.toString().indexOf("https://") != -1) {
                    reader = new InputStreamReader(https_cn.getInputStream());
                } else if (builder.toString().indexOf("http://") != -1) {
                    reader = new InputStreamReader(http_cn.getInputStream());
                }

                BufferedReader wr = new BufferedReader(reader);

                StringBuilder jsonBuilder = new StringBuilder();

                String line;
                while ((line = wr.readLine()) != null) {
                    jsonBuilder.append(line);
                }
                resultMap.put("json_result_key", jsonBuilder.toString());

                Logger.d("callBillingReflectionApi", "--------------------------------------------------------");
                Logger.d("callBillingReflectionApi", "課金成功");
                Logger.d(TAG, "json:" + jsonBuilder);
                Logger.d("callBillingReflectionApi", "--------------------------------------------------------");
            } else {
                Logger.d("callBillingReflectionApi", "--------------------------------------------------------");
                Logger.d("callBillingReflectionApi", "課金失敗");
                Logger.d("callBillingReflectionApi", "--------------------------------------------------------");
                resultMap.put("connection_error_key", "connection_error");
            }
        } catch (SocketTimeoutException toe) {
            Logger.d(TAG, toe.getMessage(), toe);
            resultMap.put("connection_error_key", "connection_error");
        } catch (MalformedURLException mue) {
            Log.e(TAG, mue.getMessage(), mue);
        } catch (IOException ie) {
            // タイムアウト時もIOExceptionのため
            Log.e(TAG, ie.getMessage(), ie);
        } finally {
            // The print stream and the raw output stream are closed on every path, including
            // failures.
            if (bodyStream != null) {
                bodyStream.close();
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        return resultMap;
    }

    private void screenChange(Context context) {
        // Sends a broadcast with a fixed action and no extras.
        Intent intent = new Intent();
        intent.setAction("jp.co.soltavex.gangroad.android.LOAD_PAGE");
        context.sendBroadcast(intent);
    }

    private void notify(Context context, String key) {
    }

    private void checkResponseCode(final Context context, final long resCode, final int retryCnt) {
    }

    /**
     * SpConnectイベント送信
     *
     * @param context     Application Context
     * @param productId   アイテムID
     */
    private static void sendCaSpConnect(final Context context, final String productId) {
        // The price sent in both events is the constant "0"; one event groups all products and the
        // other is keyed by product id, and the buyer tag is then set to "true".
        String price = "0";
        trackEventGrowthpush("課金処理, 全プロダクト",
                "プロダクトID:" + productId + ", 金額:" + price);

        trackEventGrowthpush("課金処理, プロダクトID:" + productId,
                "金額:" + price);

        // 課金経験者
        setTagGrowthpush("課金経験者", "true");
    }

    /**
     * Copies the invite id to the clipboard through the text ClipboardManager captured in onCreate
     * and shows a toast for success or failure; it runs on the UI thread.
     */
    public static void inviteIdCopy(final String inviteId) {

        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    cm.setText(inviteId);
                    // クリップボードにコピーする
                    Toast.makeText(context, "クリップボードに「" + inviteId + "」をコピーしました", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(context, "コピーに失敗しました", Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    // Call From Native
    public static void feedLine(final String url) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {


                // Opens the URL in an app that can handle it; when no activity resolves the
                // intent, launchUrl opens a fixed store listing instead.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                PackageManager manager = context.getPackageManager();
                List<ResolveInfo> infos = manager.queryIntentActivities(i, 0);

                if (infos.size() > 0) {
                    context.startActivity(i);
                } else {
                    launchUrl("https://play.google.com/store/apps/details?id=jp.naver.line.android&hl=ja");
                }
            }
        });
    }

    // Call From Native
    public static void openStoreUrl(final String url) {
        ((Activity) context).runOnUiThread(new Runnable() {
            // Posts launchUrl to the UI thread.
            public void run() {
                chaos.launchUrl(url);
            }
        });
    }

    /**
     * GrowthPush
     */

    // Call From Native
    public static void initializeGrowthPush() {
        // Debug builds register with the development environment, all others with production; the
        // app id and secret come from native code.
        com.growthpush.model.Environment environment = com.growthpush.model.Environment.production;
        if (Consts.DEBUG) {
            environment = com.growthpush.model.Environment.development;
        }
        // Reads the static context, so it must run after onCreate has assigned it, as onCreate's
        // own call does.
        GrowthPush.getInstance().initialize(context, getGrowthPushAppId(), getGrowthPushSecretKey(), environment);
        GrowthPush.getInstance().register("YOUR_GCM_SENDER_ID");
        GrowthPush.getInstance().setDeviceTags();
    }

    /**
     * Each GrowthPush call in these four methods is posted to the UI thread, so it runs
     * asynchronously but in the order the calls were made.
     */
    public static void trackEventGrowthpush(final String name) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                GrowthPush.getInstance().trackEvent(name);
            }
        });
    }

    public static void trackEventGrowthpush(final String name, final String value) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                GrowthPush.getInstance().trackEvent(name, value);
            }
        });
    }

    public static void setTagGrowthpush(final String name) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                GrowthPush.getInstance().setTag(name);
            }
        });
    }

    public static void setTagGrowthpush(final String name, final String value) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                GrowthPush.getInstance().setTag(name, value);
            }
        });
    }

    public static void changeGrowthPushHandler(boolean popupflag) {

        // Only acts when the flag changes. Because push_popup starts true while onCreate installs
        // its own handler, a first call with true changes nothing; false installs the
        // notification-only handler, and a later true installs the library default handler.
        if (push_popup != popupflag) {
            //切り替えflagが違う場合のみ実行
            if (popupflag) {
                com.growthpush.handler.ReceiveHandler receiveHandler = new com.growthpush.handler.DefaultReceiveHandler();
                GrowthPush.getInstance().setReceiveHandler(receiveHandler);
            } else {
                com.growthpush.handler.OnlyNotificationReceiveHandler receiveHandler = new com.growthpush.handler.OnlyNotificationReceiveHandler();
                GrowthPush.getInstance().setReceiveHandler(receiveHandler);
            }

            push_popup = popupflag;

        }
    }

    /**
     * fireDate must match yyyy-MM-dd HH:mm:ss in the device's default time zone. tag becomes the
     * PendingIntent request code, so scheduling again with the same tag replaces the earlier
     * alarm.
     */
    public static void setLocalNotification(String fireDate, String message, int tag, boolean repeat) {
        PendingIntent sender = getPendingIntent(message, tag, repeat);

        /** 通知日時指定 */
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(sdf.parse(fireDate));

            /** Alarmをセット */
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (repeat) {
                // A daily alarm whose time has passed moves to the next day. Example: fireDate at
                // 08:00 today and now 09:00 give a first firing at 08:00 tomorrow, then every
                // INTERVAL_DAY.
                if (c.getTimeInMillis() < System.currentTimeMillis()) {
                    Date d = c.getTime();
                    // setDate is lenient, so day 31 plus one rolls into the next month instead of
                    // failing.
                    d.setDate(d.getDate() + 1);
                    c.setTime(d);
                }
                am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
            } else {
                // A one-shot alarm whose time has passed fires right away, because AlarmManager
                // triggers past times immediately.
                am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public static void delLocalNotification() {
        /** Alarmを解除 */
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // とりあえず0-9まで解除する
        for (int i = 0; i < 10; i++) {
            // Cancels request codes 0 to 9 only; alarms scheduled with other tags stay active.
            PendingIntent sender = getPendingIntent(null, i, true);
            am.cancel(sender);
        }
    }

    /**
     * repeat chooses FLAG_UPDATE_CURRENT, which refreshes the extras of an existing intent, or
     * FLAG_ONE_SHOT for a single use; the chosen flag is also passed as an extra.
     */
    private static PendingIntent getPendingIntent(String message, int tag, boolean repeat) {
        int flag;
        if (repeat) {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flag = PendingIntent.FLAG_ONE_SHOT;
        }

        Intent i = new Intent(context, ReceivedActivity.class);
        i.putExtra("notification_id", tag);
        i.putExtra("flag", flag);
        i.putExtra("status_bar", Consts.DEBUG);
        i.putExtra("message", message);
        // A broadcast PendingIntent addressed to ReceivedActivity; the request code is the tag,
        // which makes each tag a separate alarm slot.
        return PendingIntent.getBroadcast(context, tag, i, flag);
    }

    // Call From Native
    public static void copyAssetToNative(String src, boolean overwrite, String trg) {
        File assetsFile = new File(src);
        String basePath = assetsFile.getName();
        File outFile = new File("/data/data/" + package_name + "/files/" + trg + basePath);

        // Equivalent to returning when the target exists and overwrite is false; a missing target
        // is always written.
        if (!(overwrite || !outFile.exists())) {
            // skip copying
            return;
        }

        // try-with-resources closes both streams on every path; a missing parent directory fails
        // in FileOutputStream and is only logged.
        try (InputStream ins = actInstance.getResources().getAssets().open(src);
             OutputStream outs = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[2048];
            int length;
            while (-1 != (length = ins.read(buffer))) {
                outs.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    // もし、this.contextがダメな場合はchaos.contextからやってみてください。
    private void setInstalled(boolean isPreinstalled) {
        // Stores the flag under "Installation" in the default preferences; commit writes it
        // synchronously.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putBoolean("Installation", isPreinstalled).commit();
        Logger.d(chaos.TAG, "setInstalled:" + String.valueOf(isPreinstalled));
    }

    // もし、this.contextがダメな場合はchaos.contextからやってみてください。
    private boolean isInstalled() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false when the key has never been written.
        boolean pref = sp.getBoolean("Installation", false);
        Logger.d(chaos.TAG, "isInstalled:" + String.valueOf(pref));

        return pref;
    }
    /**
     * mGa is assigned in onCreate; mTracker stays null until gaInitialize runs, so the other ga*
     * methods need that call first.
     */
    private static GoogleAnalytics mGa;
    private static Tracker mTracker;

    /**
     * Creates the tracker for the given id and sets the analytics logger to INFO.
     */
    public static void gaInitialize(String trackingId) {
        mTracker = mGa.getTracker(trackingId);
        mGa.getLogger().setLogLevel(com.google.analytics.tracking.android.Logger.LogLevel.INFO);
    }

    public static void gaSetScreenName(String name) {
        // The screen name is stored on the tracker first, so the app-view hit sent next and later
        // hits carry it.
        mTracker.set("&cd", name);
        mTracker.send(MapBuilder.createAppView().build());
    }

    public static void gaSetSessionName(String name) {
        // Only stores the field on the tracker; it goes out with the next hit sent.
        mTracker.set("&sc", name);
    }

    public static void gaTrackEvent(String category, String action, String label,
                                    int value, boolean nonInteraction) {
        // The int value is widened to Long for the event; nonInteraction is not passed to the hit.
        mTracker.send(MapBuilder.createEvent(category, action, label, Long.valueOf(value)).build());
    }
}
