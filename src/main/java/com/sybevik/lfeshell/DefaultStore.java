/*
 * Backs the store with Google Play billing through IabHelper. init must run first: it builds the
 * helper from the public key resource and starts setup, which finishes asynchronously. purchase
 * starts a subscription flow, and the activity result routed through handleActivityResult reaches
 * mPurchaseFinishedListener. On success, the SKU's currency is mapped to a locale and the receipt
 * goes to the base class's sendReceipt; every failure goes to sendPurchaseFailure instead.
 * recoverPurchase sends a receipt for the first owned purchase found.
 */
package com.sybevik.lfeshell;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.sybevik.iabHelper.IabException;
import com.sybevik.iabHelper.IabHelper;
import com.sybevik.iabHelper.IabResult;
import com.sybevik.iabHelper.Inventory;
import com.sybevik.iabHelper.Purchase;
import com.sybevik.iabHelper.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DefaultStore extends IAPStoreBase {
    MainActivity activity;

    /**
     * Set and cleared only by mBillingConn's callbacks; onDestroy uses it to decide whether to
     * unbind.
     */
    IInAppBillingService mBillingService;
    IabHelper mBillingHelper;
    
    ServiceConnection mBillingConn = new ServiceConnection(){

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBillingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBillingService = IInAppBillingService.Stub.asInterface(service);
        }
        
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener(){

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // On failure, only the result message is forwarded and no receipt is sent.
            if(result.isFailure()) {
                Log.d("DEBUG", "Error purchasing: " +result);
                sendPurchaseFailure(result.getMessage());
                return;
            }

            Log.d("DEBUG", "purchase receipt: "+purchase);
            String locale = getSKULocale(purchase.getSku());
            // Sends the original purchase JSON together with a randString value, the locale from
            // the SKU's currency and getExpires().
            sendReceipt(purchase.getOriginalJson(),
                         randString(),
                         locale,
                         getExpires());
        }
        
    };
    @Override
    public void init(LfeApplication app, MainActivity act, LfeJsCallbacks cb) {
        // If building the helper throws, mBillingHelper stays null; the activity and callbacks are
        // still stored and the base class is still initialized, so later calls take the null paths
        // below.
        try {
            // Create the helper library and begin setup.
            mBillingHelper = new IabHelper(act, act.getResources().getString(R.string.gp_public_key));
            mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.d("IAP", "Problem setting up In-app Billing: " + result);
                    }
                }
            });
        }catch(NullPointerException e){
            e.printStackTrace();
        }
        activity = act;
        super.init(cb);
    }

    @Override
    public void purchase(String productId) {
        try {
            // Request code 10001 goes to IabHelper, and the matching result returns through
            // handleActivityResult.
            mBillingHelper.launchSubscriptionPurchaseFlow(activity, productId, 10001, mPurchaseFinishedListener, randString());
        }catch(IllegalStateException e){
            activity.modalDialog("Your Google Play account is not available.");
        }catch(NullPointerException e){
            // Reached when init never created the helper, among other causes.
            activity.modalDialog("Unable to purchase item (" + productId + ")");
        }
    }

    @Override
    public void recoverPurchase() {
        queryInventory();
    }

    @Override
    public void checkForPurchase(String meta) {
    }

    @Override
    public void onDestroy() {
        if (mBillingService != null) {
            activity.unbindService(mBillingConn);
        }
        // Clearing the helper makes handleActivityResult return false afterward and sends later
        // purchases down the NullPointerException path.
        if (mBillingHelper != null)mBillingHelper.dispose();
        mBillingHelper = null;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the activity handle results the billing helper did not consume.
        if (mBillingHelper == null || !mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by our billing lib
            return false;
        }
        return true;
    }

    /**
     * Runs a blocking inventory query that includes details for this one SKU. Any exception,
     * including missing details, is printed and yields an empty string.
     */
    private String getSKULocale(String sku){
        String locale = "";
        try {
            List<String> additionalSkuList = new ArrayList<String>();
            additionalSkuList.add(sku);
            Inventory inv = mBillingHelper.queryInventory(true, null, additionalSkuList);

            SkuDetails details = inv.getSkuDetails(sku);
            details.getPriceCurrencyCode();
            locale = localeFromCurrency(details.getPriceCurrencyCode());
        } catch (Exception e){
            e.printStackTrace();
        }
        return locale;
    }

    private static Map<String, String> buildEnCurrencyMap(){
        Map<String, String> c = new HashMap<String, String>();
        c.put("USD", "en_US");
        c.put("GBP", "en_GB");
        c.put("CAD", "en_CA");
        c.put("AUD", "en_AU");
        c.put("NZD", "en_NZ");
        return c;
    }

    /**
     * Built once at class load. A currency not in the map, such as EUR, falls back to en_US, while
     * GBP gives en_GB.
     */
    private static final Map<String, String> CURRENCYMAP = buildEnCurrencyMap();
    private static String localeFromCurrency(String currency){
        String locale = CURRENCYMAP.get(currency);
        return locale == null ? "en_US" : locale;
    }
    
    public void queryInventory(){
        Inventory inv = null;
        try {
            // Queries owned items without SKU details. An IabException leaves inv null, which is
            // reported as no purchase found.
            inv = mBillingHelper.queryInventory(false, null);
        } catch (IabException e) {
            e.printStackTrace();
        }
        if (inv == null) {
            sendPurchaseFailure("No Purchase Found");
            return;
        }
        Iterator<Purchase> it = inv.getAllPurchases().iterator();

        // Only the first purchase the iterator yields gets a receipt; any others are skipped.
        if(it.hasNext()){
            Purchase purchase = it.next();
            String locale = getSKULocale(purchase.getSku());
            sendReceipt(purchase.getOriginalJson(),
                         randString(),
                         locale,
                         getExpires());
        } else {
            sendPurchaseFailure("No Purchase Found");
        }
    }
}
