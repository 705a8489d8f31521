/*
 * Wraps the Play Store in-app billing v3 service. startSetup binds and probes the service;
 * queryInventoryAsync, launchPurchaseFlow with handleActivityResult, and consumeAsync then call
 * through mService, and dispose unbinds. Until setup has succeeded, mService is null and those
 * calls report ERROR_NOT_SET_UP. Inventory and consume make the remote call on a new thread and
 * post the listener back through mMainHandler. The purchase flow keeps one pending request code
 * and listener, which handleActivityResult claims. Purchase JSON is used only after
 * verifySignature accepts it with mPublicKey.
 */
package jp.co.soltavex.chaos.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Play Store in-app billing service (API v3) for "inapp" items. Every purchase
 * signature is checked against the public key given to the constructor. Listeners of the async
 * calls run on the main thread. After dispose, calls do nothing and no listener is called.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Package-private because IabResult.isSuccess compares response codes against it.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // Codes of errors found by this client, not sent by the service.
    private static final int ERROR_REMOTE_EXCEPTION = -1001;
    private static final int ERROR_BAD_RESPONSE = -1002;
    private static final int ERROR_VERIFICATION_FAILED = -1003;
    private static final int ERROR_SEND_INTENT_FAILED = -1004;
    private static final int ERROR_USER_CANCELLED = -1005;
    private static final int ERROR_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final int ERROR_MISSING_TOKEN = -1007;
    /**
     * Reported whenever mService is null: setup not finished, setup failed, the service
     * disconnected, or the helper was disposed.
     */
    private static final int ERROR_NOT_SET_UP = -1008;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * The bind intent is limited to the vending package, so only a service in that package can
     * answer it.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";

    /**
     * Keys of the bundles and intents the service returns; RESPONSE_CODE is only read through
     * getResponseCode.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * A non-empty value means getPurchases has more pages, and queryPurchases loops on it.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface OnIabSetupFinishedListener {
        public void onIabSetupFinished(IabResult result);
    }

    /**
     * Runs on the main thread. inv holds only purchases whose signature verified, and it is passed
     * even when result is a failure.
     */
    public interface QueryInventoryFinishedListener {
        public void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * On success, purchase, originalJson and signature are the verified purchase; on failure all
     * three are null.
     */
    public interface OnIabPurchaseFinishedListener {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase, String originalJson, String signature);
    }

    /**
     * Runs on the main thread with the same purchase given to consumeAsync, which may be null.
     */
    public interface OnConsumeFinishedListener {
        public void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mPackageName;
    private final String mPublicKey;
    /**
     * Bound to the main looper, so callbacks posted from worker threads run on the UI thread
     * whichever thread started the call.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Read inside posted callbacks and the connection callback so that results arriving after
     * dispose are dropped.
     */
    private volatile boolean mDisposed = false;
    /**
     * Set only after isBillingSupported returns OK, and cleared on disconnect or dispose. The
     * async calls copy it once at call time, so a later change does not affect a request already
     * running.
     */
    private volatile IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Cleared by finishSetup before it calls the listener, so one setup result reaches it once.
     */
    private OnIabSetupFinishedListener mSetupListener;

    // The purchase flow waiting for its activity result.
    private boolean mPurchasePending = false;
    /**
     * Only one flow is tracked: a new launchPurchaseFlow replaces the code and listener set by an
     * earlier one.
     */
    private int mPurchaseRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        Context app = ctx.getApplicationContext();
        // The application context is kept when there is one, so the helper and its service binding
        // do not hold on to the Activity passed in. The package name is still taken from ctx.
        mContext = app != null ? app : ctx;
        mPackageName = ctx.getPackageName();
        mPublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service and checks that it supports v3 "inapp" billing. The listener gets
     * a failure at once when no billing service is installed.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        // Stored before any check because every outcome below, including the immediate failure, is
        // reported through finishSetup.
        mSetupListener = listener;
        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(VENDING_PACKAGE);
        // Asks whether any service in the vending package answers the bind action. An empty or
        // null answer is reported at once with code 3, and no bind is attempted.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            finishSetup(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }
        // ServiceConnection callbacks arrive on the main thread, so finishSetup and the setup
        // listener run there.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and the listener is not
                // called.
                if (mDisposed) return;
                logDebug("Billing service connected.");
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    finishSetup(new IabResult(ERROR_BAD_RESPONSE, "Billing service returned no interface."));
                    return;
                }
                try {
                    // Checks v3 "inapp" support for this package. Any non-zero response is passed
                    // to the listener unchanged as the failure code.
                    int response = service.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        finishSetup(new IabResult(response, "In-app billing v3 not supported."));
                        return;
                    }
                } catch (RemoteException e) {
                    Logger.e(TAG, "isBillingSupported failed.", e);
                    finishSetup(new IabResult(ERROR_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                // Published only after the check passes, so a failed setup leaves mService null.
                mService = service;
                finishSetup(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Later calls now report ERROR_NOT_SET_UP. If the system reconnects,
                // onServiceConnected runs again and restores mService, but finishSetup then finds
                // no listener to call.
                mService = null;
            }
        };
        // bindService returning false is also reported as unavailable. mServiceConn stays set, so
        // dispose still calls unbindService and logs the resulting exception.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            finishSetup(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    private void finishSetup(IabResult result) {
        logDebug("Setup finished: " + result);
        // The field is nulled before the call, so a second finishSetup, for example after a
        // reconnect, calls nobody.
        OnIabSetupFinishedListener listener = mSetupListener;
        mSetupListener = null;
        if (listener != null) listener.onIabSetupFinished(result);
    }

    /**
     * Reads the owned purchases on a background thread. A purchase whose signature does not verify
     * is left out and makes the result a failure.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // After dispose this returns at once and the listener is never called.
        if (mDisposed) return;
        // Captured on the calling thread. When it is null the worker thread still runs and reports
        // ERROR_NOT_SET_UP through the main thread.
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                if (service == null) {
                    result = new IabResult(ERROR_NOT_SET_UP, "Billing not set up.");
                } else {
                    try {
                        // On a RemoteException or JSONException, inv may already hold purchases
                        // from earlier pages, and it is still handed to the listener with the
                        // error result.
                        result = queryPurchases(service, inv);
                    } catch (RemoteException e) {
                        Logger.e(TAG, "getPurchases failed.", e);
                        result = new IabResult(ERROR_REMOTE_EXCEPTION, "RemoteException while refreshing inventory.");
                    } catch (JSONException e) {
                        Logger.e(TAG, "Bad purchase JSON.", e);
                        result = new IabResult(ERROR_BAD_RESPONSE, "Error parsing purchase JSON.");
                    }
                }
                final IabResult finalResult = result;
                logDebug("Inventory query finished: " + result);
                mMainHandler.post(new Runnable() {
                    public void run() {
                        // The disposed check is repeated here because dispose can run while the
                        // query is in flight.
                        if (!mDisposed && listener != null) listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }, "IabHelper-queryInventory").start();
    }

    /**
     * Pages through getPurchases. Each page returns parallel lists and an optional continuation
     * token, and the loop ends when the token is null or empty. A non-OK page or missing lists
     * returns at once, leaving whatever was gathered in inv. A bad signature only marks the
     * result, and the loop goes on. Example: page one has three items, one of which fails
     * verification, and page two has two good items; inv ends with four purchases (distinct skus)
     * and the result code is -1003.
     */
    private IabResult queryPurchases(IInAppBillingService service, Inventory inv) throws RemoteException, JSONException {
        boolean verificationFailed = false;
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, continuationToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> skus = owned.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
            ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // skus is only null-checked. data and signatures are read by the same index, so their
            // sizes must match.
            if (skus == null || data == null || signatures == null || data.size() != signatures.size()) {
                return new IabResult(ERROR_BAD_RESPONSE, "Owned items response is missing lists.");
            }
            for (int i = 0; i < data.size(); i++) {
                if (verifySignature(mPublicKey, data.get(i), signatures.get(i))) {
                    // Inventory keys purchases by sku, so a repeated sku keeps the last one. Bad
                    // JSON, or JSON without productId, throws JSONException out of this loop to
                    // queryInventoryAsync.
                    inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                } else {
                    logDebug("Signature of an owned purchase does not verify; skipped.");
                    verificationFailed = true;
                }
            }
            // A missing token key gives null, which TextUtils.isEmpty treats like an empty string,
            // so the loop ends.
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
        if (verificationFailed) {
            return new IabResult(ERROR_VERIFICATION_FAILED, "Signature verification failed for an owned purchase.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Starts the Play Store purchase screen for the sku. The outcome comes through
     * handleActivityResult with the same requestCode.
     */
    @SuppressWarnings("deprecation")
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // After dispose nothing happens and the listener is not called.
        if (mDisposed) return;
        IInAppBillingService service = mService;
        if (service == null) {
            purchaseFailed(listener, new IabResult(ERROR_NOT_SET_UP, "Billing not set up."));
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku);
            // extraData is passed to the service unchanged as getBuyIntent's last argument.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                purchaseFailed(listener, new IabResult(response, "Unable to buy item."));
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            if (pendingIntent == null) {
                purchaseFailed(listener, new IabResult(ERROR_BAD_RESPONSE, "No buy intent in response."));
                return;
            }
            // The pending state is set before the purchase screen starts so that
            // handleActivityResult can match its result. The catch blocks clear it if the start
            // fails.
            mPurchasePending = true;
            mPurchaseRequestCode = requestCode;
            mPurchaseListener = listener;
            // The outcome arrives in act's onActivityResult, which has to pass it to
            // handleActivityResult. Otherwise the listener is never called.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Logger.e(TAG, "Could not send purchase intent.", e);
            clearPendingPurchase();
            purchaseFailed(listener, new IabResult(ERROR_SEND_INTENT_FAILED, "Failed to send intent."));
        } catch (RemoteException e) {
            Logger.e(TAG, "getBuyIntent failed.", e);
            // Here the failure came from getBuyIntent, before the pending fields were set, so this
            // call clears any flow still pending from an earlier launch.
            clearPendingPurchase();
            purchaseFailed(listener, new IabResult(ERROR_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."));
        }
    }

    /**
     * Returns false when requestCode is not that of the pending purchase flow. Otherwise reports
     * the purchase to its listener (verified purchases only) and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are left to the caller. The pending state is cleared
        // before any listener runs, so the listener can start a new flow.
        if (!mPurchasePending || requestCode != mPurchaseRequestCode) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        clearPendingPurchase();

        // The order of checks decides the code. RESULT_CANCELED gives -1005 even when data is
        // null. Otherwise null data gives -1002. A non-null intent with any other code than
        // RESULT_OK, for example 5, gives -1006.
        if (resultCode == Activity.RESULT_CANCELED) {
            purchaseFailed(listener, new IabResult(ERROR_USER_CANCELLED, "User canceled."));
            return true;
        }
        if (data == null) {
            purchaseFailed(listener, new IabResult(ERROR_BAD_RESPONSE, "Null data in purchase result."));
            return true;
        }
        if (resultCode != Activity.RESULT_OK) {
            purchaseFailed(listener, new IabResult(ERROR_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase result code " + resultCode + "."));
            return true;
        }
        // An intent without RESPONSE_CODE counts as OK through getResponseCode.
        int response = getResponseCode(data.getExtras());
        if (response != BILLING_RESPONSE_RESULT_OK) {
            purchaseFailed(listener, new IabResult(response, "Problem purchasing item."));
            return true;
        }
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        if (purchaseData == null || dataSignature == null) {
            purchaseFailed(listener, new IabResult(ERROR_BAD_RESPONSE, "Purchase data or signature missing."));
            return true;
        }
        // The raw JSON string is verified before it is parsed, so a payload whose signature does
        // not verify is never turned into a Purchase.
        if (!verifySignature(mPublicKey, purchaseData, dataSignature)) {
            purchaseFailed(listener, new IabResult(ERROR_VERIFICATION_FAILED, "Signature verification failed."));
            return true;
        }
        Purchase purchase;
        try {
            purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
        } catch (JSONException e) {
            Logger.e(TAG, "Bad purchase JSON.", e);
            purchaseFailed(listener, new IabResult(ERROR_BAD_RESPONSE, "Failed to parse purchase data."));
            return true;
        }
        logDebug("Purchase successful: " + purchase);
        if (listener != null) {
            // Unlike the async calls, purchase listeners run synchronously inside
            // handleActivityResult or launchPurchaseFlow, on the caller's thread.
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase, purchaseData, dataSignature);
        }
        return true;
    }

    /**
     * mPurchaseRequestCode is left as it is. mPurchasePending being false is what stops later
     * matches.
     */
    private void clearPendingPurchase() {
        mPurchasePending = false;
        mPurchaseListener = null;
    }

    private void purchaseFailed(OnIabPurchaseFinishedListener listener, IabResult result) {
        logDebug("Purchase failed: " + result);
        if (listener != null) listener.onIabPurchaseFinished(result, null, null, null);
    }

    /**
     * Consumes the purchase on a background thread so that it can be bought again.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Follows the same pattern as queryInventoryAsync: the service is captured now, the remote
        // call runs on a worker thread, and the listener is posted to the main thread unless the
        // helper has been disposed.
        if (mDisposed) return;
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                if (service == null) {
                    result = new IabResult(ERROR_NOT_SET_UP, "Billing not set up.");
                } else if (purchase == null || TextUtils.isEmpty(purchase.getToken())) {
                    result = new IabResult(ERROR_MISSING_TOKEN, "Purchase has no token.");
                } else {
                    try {
                        // Any non-zero response from consumePurchase is passed through as the
                        // result code.
                        int response = service.consumePurchase(API_VERSION, mPackageName, purchase.getToken());
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            result = new IabResult(response, "Successful consume of sku " + purchase.getSku());
                        } else {
                            result = new IabResult(response, "Error consuming sku " + purchase.getSku());
                        }
                    } catch (RemoteException e) {
                        Logger.e(TAG, "consumePurchase failed.", e);
                        result = new IabResult(ERROR_REMOTE_EXCEPTION, "Remote exception while consuming.");
                    }
                }
                final IabResult finalResult = result;
                logDebug("Consume finished: " + result);
                mMainHandler.post(new Runnable() {
                    public void run() {
                        if (!mDisposed && listener != null) listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }, "IabHelper-consume").start();
    }

    /**
     * Unbinds the service and drops all listeners. Safe to call more than once.
     */
    public void dispose() {
        if (mDisposed) return;
        // Setting the flag first makes posted callbacks and a late onServiceConnected do nothing
        // from here on.
        mDisposed = true;
        logDebug("Disposing.");
        if (mServiceConn != null) {
            try {
                // unbindService throws IllegalArgumentException when the connection is not bound,
                // for example after bindService returned false. That is logged and ignored.
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "Service was not bound.", e);
            }
            mServiceConn = null;
        }
        mService = null;
        mSetupListener = null;
        // Drops the pending purchase, so a later handleActivityResult returns false for it.
        clearPendingPurchase();
    }

    /**
     * RESPONSE_CODE of a bundle; a missing code means OK.
     */
    @SuppressWarnings("deprecation")
    private static int getResponseCode(Bundle b) {
        // A null bundle or a missing key counts as OK. The raw value is read because the code may
        // be stored as an Integer or a Long. A Long is cast to int, and any other type becomes
        // ERROR_BAD_RESPONSE. Example: Long 7 gives 7, and a String gives -1002.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer) return ((Integer) o).intValue();
        if (o instanceof Long) return (int) ((Long) o).longValue();
        return ERROR_BAD_RESPONSE;
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData by the Base64 X.509
     * public key. Any key or signature that does not decode counts as not verified.
     */
    private static boolean verifySignature(String base64PublicKey, String signedData, String signature) {
        // An empty key, an empty signature or null data fails before any crypto work. An empty
        // signedData string is still checked.
        if (TextUtils.isEmpty(base64PublicKey) || signedData == null || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // Invalid Base64 makes decode throw IllegalArgumentException, which is caught below
            // and counts as not verified.
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // The key is decoded and parsed on every call; nothing is cached between purchases.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void logDebug(String msg) {
        // Output needs both mDebugLog here and Logger.DEBUG inside Logger.d.
        if (mDebugLog) Logger.d(TAG, msg);
    }
}
