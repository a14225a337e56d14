package com.sybevik.iabHelper;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase whose signature has been verified: its SKU and the purchase JSON as Play sent it. */
public class Purchase {
    String mSku;
    String mOriginalJson;

    Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getSku() { return mSku; }
    public String getOriginalJson() { return mOriginalJson; }

    @Override
    public String toString() { return "Purchase: " + mOriginalJson; }
}
