package com.sybevik.standin;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Stand-in of Google Play's billing service (not served here), for the billing bind: it answers
 * as Play does for an account that owns nothing and cannot pay. Billing API 3 is supported for
 * "inapp" and "subs", nothing is owned, nothing is on sale and every buy request is refused with
 * BILLING_UNAVAILABLE. A test subclasses it and overrides the answers to play a paid account.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_DEVELOPER_ERROR = 5;

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        boolean known = "inapp".equals(type) || "subs".equals(type);
        return apiVersion >= 3 && known ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> asked = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        int response = asked == null ? RESULT_DEVELOPER_ERROR : isBillingSupported(apiVersion, packageName, type);
        answer.putInt("RESPONSE_CODE", response);
        if (response != RESULT_OK) return answer;
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : asked) {
            String json = skuDetails(type, sku);
            if (json != null) details.add(json);
        }
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /** The DETAILS_LIST JSON of a SKU on sale, or null when it is not: nothing is on sale here. */
    protected String skuDetails(String type, String sku) {
        return null;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // No account that can pay: the request is refused and no BUY_INTENT is given.
        int response = isBillingSupported(apiVersion, packageName, type);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", response == RESULT_OK ? RESULT_BILLING_UNAVAILABLE : response);
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Nothing owned: empty lists and no continuation token.
        Bundle answer = new Bundle();
        int response = isBillingSupported(apiVersion, packageName, type);
        answer.putInt("RESPONSE_CODE", response);
        if (response != RESULT_OK) return answer;
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }
}
