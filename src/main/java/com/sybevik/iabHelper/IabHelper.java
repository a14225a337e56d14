/*
 * Wraps the Play in-app billing service, version 3. startSetup binds the service and marks the
 * helper ready only when subscriptions are supported; the purchase flow and inventory queries need
 * that state. A purchase runs in two steps. launchSubscriptionPurchaseFlow stores a request code
 * and listener and starts Play's buy screen, and handleActivityResult matches that code and hands
 * one result to the stored listener. queryInventory pages through owned purchases of both kinds,
 * keeps those whose signature verifies, then may fetch SKU details. Failures carry a service
 * response code or one of the helper's negative codes.
 */
package com.sybevik.iabHelper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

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
 * Google Play in-app billing (API 3) through the Play billing service: setup, the subscription
 * purchase flow and the inventory query. Every purchase is accepted only when its signature
 * verifies against the app's public key. Use before setup succeeded or after dispose() throws
 * IllegalStateException.
 */
public class IabHelper {
    /**
     * Codes 0 and up come from the billing service. The negative codes below are the helper's own,
     * so the two ranges never collide.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";
    /**
     * Indexed by service response code, so entries 0 to 8 line up with codes 0 to 8; describe
     * falls back for anything outside that range.
     */
    static final String[] RESPONSE_TEXT = {"OK", "User canceled", "Service unavailable",
            "Billing unavailable", "Item unavailable", "Developer error", "Error",
            "Item already owned", "Item not owned"};

    Context mContext;
    String mSignatureBase64;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * True only after the service answered OK to the subscriptions check. Cleared again on
     * disconnect or dispose.
     */
    boolean mSetupDone;
    boolean mDisposed;
    /**
     * Request code and listener of the one pending purchase flow. A non-null listener means a flow
     * is waiting for its activity result.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    /** Binds the billing service; the listener hears whether subscriptions can be bought. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Losing the connection makes the helper unusable until a new setup succeeds,
                // because checkSetupDone then throws.
                mService = null;
                mSetupDone = false;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The connection can arrive after dispose(); it is ignored then, and the listener
                // is never called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // asInterface may give null, which is reported as billing unavailable rather
                    // than dereferenced.
                    response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_SUBS);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Any non-OK answer, including the helper's remote-exception code, leaves setup
                // not done, yet the listener still hears the outcome.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                Log.d("LFEIAB", String.format("Billing setup: subscriptions response %d", response));
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful."
                            : "Error checking for subscriptions support: " + describe(response)));
                }
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Pins the intent to the Play Store package, so only that app's service can be bound.
        intent.setPackage("com.android.vending");
        boolean bound = false;
        try {
            // bindService can throw SecurityException as well as return false; both end in the
            // not-bound branch below.
            bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.d("LFEIAB", String.format("Billing bind refused: %s", e));
        }
        // When the bind fails, onServiceConnected will never run, so the listener is told right
        // away and the connection is dropped so dispose() does not unbind it.
        if (!bound) {
            mServiceConn = null;
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing service unavailable on device."));
            }
        }
    }

    /** Unbinds the billing service; the helper cannot be used afterwards. */
    public void dispose() {
        // Unbinds only when a bind succeeded, since the connection is nulled on a failed bind.
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mSetupDone = false;
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Asks Play for a buy intent and starts it for a result; handleActivityResult ends the flow.
     * A refused request ends it at once with a failed result.
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchSubscriptionPurchaseFlow");
        IabResult failure;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_SUBS, extraData);
            int response = getResponseCode(buyIntentBundle);
            // The buy intent is read only on an OK response; otherwise pendingIntent stays null
            // and the failure path below runs.
            PendingIntent pendingIntent = response == BILLING_RESPONSE_RESULT_OK
                    ? buyIntentBundle.<PendingIntent>getParcelable("BUY_INTENT") : null;
            if (pendingIntent != null) {
                // Saved before the buy screen starts, because handleActivityResult needs them to
                // recognise and deliver the result.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // An OK response with no BUY_INTENT is reported as IABHELPER_BAD_RESPONSE so the
            // result is not mistaken for success. For example, response 0 with no intent gives
            // code -1002, while response 7 passes through as 7.
            failure = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
                    "Unable to buy item " + sku + ": " + describe(response));
        } catch (IntentSender.SendIntentException e) {
            // Undoes the state set above, since the buy screen never started and no result will
            // come.
            mPurchaseListener = null;
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        Log.d("LFEIAB", String.format("Purchase flow ended: %s", failure.getMessage()));
        if (listener != null) listener.onIabPurchaseFinished(failure, null);
    }

    /** Ends a purchase flow; returns false when the result is not the flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes or when no flow is pending, so the activity can
        // pass the result on.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the work below, so a repeated result with the same code is not delivered
        // twice.
        mPurchaseListener = null;

        // A missing intent counts as a bad response. Missing extras give -1002 through
        // getResponseCode, while extras without RESPONSE_CODE count as OK.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        IabResult result;
        Purchase purchase = null;
        // Cancellation is checked first. For example, resultCode OK with response 1 is still
        // reported as a user cancel.
        if (resultCode == Activity.RESULT_CANCELED || response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
                    "Problem purchasing item: " + describe(response));
        } else if (purchaseData == null || signature == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature.");
        } else if (!verifyPurchase(purchaseData, signature)) {
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for the purchase.");
        } else {
            try {
                purchase = new Purchase(purchaseData);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        Log.d("LFEIAB", String.format("Purchase result: %s", result.getMessage()));
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // Same query with no extra subscription SKUs for the details lookup.
        return queryInventory(querySkuDetails, moreSkus, null);
    }

    /** Owned purchases of both kinds (verified ones only), and SKU details when asked. */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus) throws IabException {
        checkSetupDone("queryInventory");
        Inventory inv = new Inventory();
        try {
            // Purchases are loaded first because querySkuDetails takes the SKUs of the purchases
            // already in the inventory.
            queryPurchases(inv, ITEM_TYPE_INAPP);
            queryPurchases(inv, ITEM_TYPE_SUBS);
            if (querySkuDetails) {
                // The inventory's purchase list holds both kinds at this point, so each details
                // query includes all owned SKUs plus that type's extra SKUs.
                querySkuDetails(inv, ITEM_TYPE_INAPP, moreItemSkus);
                querySkuDetails(inv, ITEM_TYPE_SUBS, moreSubsSkus);
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inv;
    }

    /**
     * Pages through owned items. The first call passes a null token, and each later call passes
     * the continuation token from the previous page.
     */
    void queryPurchases(Inventory inv, String type) throws RemoteException, JSONException, IabException {
        String token = null;
        do {
            Bundle owned = mService.getPurchases(3, mContext.getPackageName(), type, token);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (owned items): " + describe(response));
            }
            ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The three lists are parallel; unequal sizes would misalign SKU, data and signature,
            // so the whole query fails instead.
            if (skus == null || data == null || signatures == null
                    || skus.size() != data.size() || data.size() != signatures.size()) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() lacks required fields.");
            }
            for (int i = 0; i < data.size(); i++) {
                // An unverified purchase is logged and left out, not thrown, so the rest of the
                // inventory still loads.
                if (verifyPurchase(data.get(i), signatures.get(i))) {
                    inv.addPurchase(new Purchase(data.get(i)));
                } else {
                    Log.d("LFEIAB", String.format("Signature verification failed, purchase of %s dropped", skus.get(i)));
                }
            }
            token = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(token));
    }

    void querySkuDetails(Inventory inv, String type, List<String> moreSkus)
            throws RemoteException, JSONException, IabException {
        // Duplicates are removed while order is kept. For example, owned [a, b] with extras [b, c]
        // queries [a, b, c].
        ArrayList<String> skus = new ArrayList<String>();
        for (Purchase p : inv.mPurchases) {
            if (!skus.contains(p.getSku())) skus.add(p.getSku());
        }
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) skus.add(sku);
            }
        }
        // Nothing to ask for, so no service call is made and the inventory gets no details.
        if (skus.isEmpty()) return;
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), type, query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "Error refreshing inventory (SKU details): " + describe(response));
        }
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        if (list == null) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getSkuDetails() lacks DETAILS_LIST.");
        }
        for (String json : list) {
            inv.addSkuDetails(new SkuDetails(json));
        }
    }

    /** SHA1withRSA over the purchase JSON, checked against the app's X.509 RSA public key. */
    boolean verifyPurchase(String purchaseData, String signature) {
        // An empty public key or signature fails verification outright, so with no key configured
        // no purchase is ever accepted.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) return false;
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.d("LFEIAB", String.format("Signature check failed: %s", e));
            return false;
        }
    }

    static int getResponseCode(Bundle b) {
        // A null bundle counts as a bad response, while a bundle without RESPONSE_CODE counts as
        // OK.
        return b == null ? IABHELPER_BAD_RESPONSE : b.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
    }

    static String describe(int response) {
        // For example, describe(7) gives "Item already owned (response: 7)" and describe(-1002)
        // gives "Helper error (response: -1002)".
        String text = response >= 0 && response < RESPONSE_TEXT.length ? RESPONSE_TEXT[response] : "Helper error";
        return String.format("%s (response: %d)", text, response);
    }

    void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    void checkSetupDone(String operation) {
        checkNotDisposed();
        // Covers both never-set-up and lost-connection states, because mSetupDone is cleared on
        // disconnect.
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }
}
