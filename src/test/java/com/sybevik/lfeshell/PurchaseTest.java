/*
 * Exercises in-app purchase and restore from the page's side, with the billing binder for each
 * test picked from the test's method name: no service, the parent's binder, or PaidBilling. buy()
 * runs one purchase to its end by feeding a hand-built Play result, signed or not, into
 * onActivityResult, and returns the first LF._ script the page receives. storeWithTestKey() swaps
 * the store's IabHelper for one that trusts a freshly generated RSA key, so signatures made here
 * can verify.
 */
package com.sybevik.lfeshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.sybevik.iabHelper.IabHelper;
import com.sybevik.standin.BillingServiceStandIn;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowDialog;

public class PurchaseTest extends AppTestBase {
    /**
     * The purchase data Play hands back, signed in buy(); it reappears, quote-escaped, in the
     * posted receipt.
     */
    static final String PURCHASE = "{\"productId\":\"monthly\",\"purchaseToken\":\"tok-1\"}";

    @Rule public TestName test = new TestName();

    /** Play for an account that can pay: a buy intent, and the SKU on sale in pounds. */
    static class PaidBilling extends BillingServiceStandIn {
        /**
         * Answers the buy request with RESPONSE_CODE 0 and a PendingIntent, so the store goes on
         * to launch it instead of failing.
         */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                    org.robolectric.RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        protected String skuDetails(String type, String sku) {
            return "{\"productId\":\"" + sku + "\",\"price_currency_code\":\"GBP\"}";
        }
    }

    @Override
    protected IBinder billing() {
        // Prefix rules: "noBilling…" binds nothing, "paid…" binds PaidBilling, and anything else
        // gets the parent's binder, including "unpaidAccount…", which does not start with "paid".
        String name = test.getMethodName();
        return name.startsWith("noBilling") ? null : name.startsWith("paid") ? new PaidBilling() : super.billing();
    }

    private String js() {
        return web().getLastEvaluatedJavascript();
    }

    @Test
    public void unpaidAccountIsRefusedAndRestoresNothing() {
        launch();
        lfand().purchase("monthly");
        assertEquals("LF._.fail();", js());
        // Clears the last evaluated script, so the next assertion passes only if restorePurchase
        // itself answered with fail.
        webView().evaluateJavascript("", null);
        lfand().restorePurchase();
        assertEquals("LF._.fail();", js());
    }

    @Test
    public void noBillingServiceTellsTheAccountIsNotAvailable() throws Exception {
        launch();
        // The purchase runs on its own thread, which is expected to stay alive until the modal is
        // answered.
        Thread bridge = new Thread(() -> lfand().purchase("monthly"));
        bridge.start();
        String message = "Your Google Play account is not available.";
        Supplier<AlertDialog> modal = () -> (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && d.isShowing()
                        && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                .findFirst().orElse(null);
        waitFor(() -> modal.get() != null);
        // Pressing the positive button dismisses the modal; the test then waits for the purchase
        // call to return.
        modal.get().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !bridge.isAlive());
    }

    @Test
    public void paidPurchaseWithAVerifiedSignaturePostsTheReceipt() throws Exception {
        KeyPair key = storeWithTestKey();
        // The receipt argument is PURCHASE with each quote escaped, matched literally through
        // Pattern.quote; the remaining arguments are checked only by shape: digits, a word,
        // "en_GB" and an empty string.
        String receipt = Pattern.quote("LF._.postReceipt(\"" + PURCHASE.replace("\"", "\\\"") + "\", ");
        String js = buy(key, Activity.RESULT_OK);
        assertTrue(js, js.matches(receipt + "\\d+, \"\\w+\", \"en_GB\", \"\" \\);"));
    }

    @Test
    public void paidPurchaseIsRefusedWhenForgedOrCancelled() throws Exception {
        storeWithTestKey();
        // Signed with a key other than the one the helper trusts, so verification fails.
        assertEquals("LF._.fail();", buy(KeyPairGenerator.getInstance("RSA").generateKeyPair(), Activity.RESULT_OK));
        // No signature and a cancelled result give the separate 'cancelled' failure.
        assertEquals("LF._.fail('cancelled');", buy(null, Activity.RESULT_CANCELED));
    }

    /** The store's helper built again with a test key, as the app's key (gp_public_key) is no working key. */
    private KeyPair storeWithTestKey() throws Exception {
        launch();
        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        DefaultStore store = (DefaultStore) main.store;
        store.mBillingHelper.dispose();
        // The new helper gets the X.509-encoded public key as unwrapped Base64.
        store.mBillingHelper = new IabHelper(main, Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP));
        store.mBillingHelper.startSetup(null);
        waitFor(() -> true);
        return key;
    }

    /**
     * The page buys; Play's answer comes back through onActivityResult, on another thread so that
     * each script the page is given can be seen before the next one runs.
     */
    private String buy(KeyPair signer, int resultCode) throws Exception {
        // Clears the last script so the loop below cannot stop on one left over from an earlier
        // purchase.
        webView().evaluateJavascript("", null);
        lfand().purchase("monthly");
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PURCHASE);
        if (signer != null) {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(signer.getPrivate());
            sig.update(PURCHASE.getBytes(StandardCharsets.UTF_8));
            data.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(sig.sign(), Base64.NO_WRAP));
        }
        // The request code of the buy intent the store launched, so the result reaches the same
        // pending purchase.
        int request = shadowOf(main).getLastIntentSenderRequest().requestCode;
        // onActivityResult runs on its own thread and is joined; the scripts it posts to the main
        // looper then run below, one task at a time.
        Thread result = new Thread(() -> main.onActivityResult(request, resultCode, data));
        result.start();
        result.join();
        // Stops at the first LF._ script or after 50 tasks, leaving any later tasks queued.
        for (int i = 0; i < 50 && !js().startsWith("LF._."); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return js();
    }
}
