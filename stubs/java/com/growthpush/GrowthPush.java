/* Stand-in for the GrowthPush SDK: what it would send to the GrowthPush server is logged under the tag "GrowthPush". */
package com.growthpush;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.growthpush.handler.ReceiveHandler;
import com.growthpush.model.Environment;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Keeps one shared instance: initialize stores the application context, id and environment, and
 * target() appends the id and environment to every later log line. Call initialize first, since
 * register and setDeviceTags read the stored context. The handler set here is read back by the
 * push receiver for each push.
 */
public class GrowthPush {
    private static final String TAG = "GrowthPush";
    private static final GrowthPush instance = new GrowthPush();

    private Context context;
    private int applicationId;
    private Environment environment;
    private ReceiveHandler receiveHandler;

    public static GrowthPush getInstance() {
        return instance;
    }

    public void initialize(Context context, int applicationId, String secret, Environment environment) {
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
        this.applicationId = applicationId;
        this.environment = environment;
        Log.i(TAG, "initialize" + target());
    }

    public void register(String senderId) {
        try {
            String token = GoogleCloudMessaging.getInstance(context).register(senderId);
            Log.i(TAG, "register senderId=" + senderId + " token=" + token + target());
        } catch (IOException e) {
            Log.e(TAG, "register senderId=" + senderId + " failed: " + e.getMessage() + target());
        }
    }

    public void setDeviceTags() {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
        }
        Log.i(TAG, "setDeviceTags Device=" + Build.MODEL + " OS=Android " + Build.VERSION.RELEASE
                + " Language=" + Locale.getDefault().getLanguage()
                + " TimeZone=" + TimeZone.getDefault().getID()
                + " AppVersion=" + version + target());
    }

    public void trackEvent(String name) {
        Log.i(TAG, "trackEvent name=" + name + target());
    }

    public void trackEvent(String name, String value) {
        Log.i(TAG, "trackEvent name=" + name + " value=" + value + target());
    }

    public void setTag(String name) {
        Log.i(TAG, "setTag name=" + name + target());
    }

    public void setTag(String name, String value) {
        Log.i(TAG, "setTag name=" + name + " value=" + value + target());
    }

    public void setReceiveHandler(ReceiveHandler receiveHandler) {
        this.receiveHandler = receiveHandler;
    }

    public ReceiveHandler getReceiveHandler() {
        return receiveHandler;
    }

    private String target() {
        return " applicationId=" + applicationId + " environment=" + environment;
    }
}
