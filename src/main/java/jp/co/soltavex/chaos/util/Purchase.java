package jp.co.soltavex.chaos.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as sent by the billing service: its JSON, the JSON's signature, and the fields
 * the app reads from it.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final int mPurchaseState;
    private final String mToken;

    /**
     * Parses the purchase JSON. productId is required.
     */
    Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mPurchaseState = o.optInt("purchaseState", 0);
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    /** 0 = purchased, 1 = canceled, 2 = refunded. */
    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + mItemType + ", sku:" + mSku + ", state:" + mPurchaseState + ")";
    }
}
