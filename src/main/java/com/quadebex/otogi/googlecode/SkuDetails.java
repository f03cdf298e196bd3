/*
 * Reads one product's JSON into four final fields when built; productId is the only required key.
 */
package com.quadebex.otogi.googlecode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's details of one product, read from the JSON that the Play store answers.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final String mPriceCurrencyCode;
    private final long mPriceAmountMicros;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        // getString throws JSONException when productId is absent, while the opt reads below fall
        // back to an empty string or zero.
        mSku = o.getString("productId");
        mPrice = o.optString("price");
        mPriceCurrencyCode = o.optString("price_currency_code");
        // Millionths of the currency unit, so a price of 0.99 is 990000.
        mPriceAmountMicros = o.optLong("price_amount_micros");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }
}
