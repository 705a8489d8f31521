/*
 * Stand-in for the Play Store's in-app billing service (v3), for tests. It keeps owned purchases
 * in memory and owns nothing until a test calls addPurchase. getBuyIntent only hands out a
 * PendingIntent; it never completes a purchase by itself. It is not declared in the manifest: a
 * test registers it with the package manager and as the service bindService returns.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
    /** Action of the Intent inside the BUY_INTENT PendingIntent. */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    /** Extras of that Intent. */
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    /** Owned purchases by sku: {purchase JSON, signature, token}. */
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

    public InAppBillingServiceStandIn(Context context) {
        mContext = context;
    }

    /**
     * Makes the item named by the JSON's productId owned, with this JSON and signature.
     */
    public synchronized void addPurchase(String purchaseJson, String signature) {
        try {
            JSONObject o = new JSONObject(purchaseJson);
            String token = o.optString("token", o.optString("purchaseToken"));
            mOwned.put(o.getString("productId"), new String[] { purchaseJson, signature, token });
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad purchase JSON: " + purchaseJson, e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Intent intent = new Intent(ACTION_PURCHASE);
        intent.putExtra(EXTRA_SKU, sku);
        intent.putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", pendingIntent);
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        if (ITEM_TYPE_INAPP.equals(type)) {
            for (Map.Entry<String, String[]> e : mOwned.entrySet()) {
                skus.add(e.getKey());
                data.add(e.getValue()[0]);
                signatures.add(e.getValue()[1]);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Iterator<String[]> it = mOwned.values().iterator();
        while (it.hasNext()) {
            String token = it.next()[2];
            if (token.length() > 0 && token.equals(purchaseToken)) {
                it.remove();
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
