package com.sybevik.iabHelper;

import org.json.JSONException;
import org.json.JSONObject;

/** The details Play gives of an item on sale (one DETAILS_LIST entry): its SKU and price currency. */
public class SkuDetails {
    String mSku;
    String mPriceCurrencyCode;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPriceCurrencyCode = o.optString("price_currency_code", null);
    }

    String getSku() { return mSku; }
    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
}
