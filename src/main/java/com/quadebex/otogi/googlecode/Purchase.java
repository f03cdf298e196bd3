/*
 * Parses the purchase JSON once in the constructor into final fields and keeps the raw string and
 * the signature beside them, so the object does not change after it is built.
 */
package com.quadebex.otogi.googlecode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the Play store reports it: its signed JSON data, the signature over that data
 * and the item type ("inapp" or "subs").
 */
public class Purchase {
    /**
     * Taken from the caller, not from the JSON.
     */
    private final String mItemType;
    private final String mOrderId;
    private final String mSku;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private final String mDeveloperPayload;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        // The raw string is kept exactly as given, because the signature is checked against these
        // characters.
        mOriginalJson = jsonPurchaseInfo;
        // Only text that is not a JSON object throws; the opt reads give an empty string or zero
        // for a missing key, so a purchase without purchaseToken gets an empty token.
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
