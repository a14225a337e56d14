/*
 * Turns native results into JavaScript calls that run in the page through LFWebView.execute,
 * escaping each string argument for use in an ECMAScript string literal.
 */
package com.sybevik.lfeshell;

import android.util.Log;
import android.webkit.ValueCallback;

import org.apache.commons.lang3.StringEscapeUtils;

public class LfeJsCallbacks {
    private LFWebView webview;

    public LfeJsCallbacks(LFWebView lfWebView) {
        webview = lfWebView;
    }
    /**
     * Forwards the script unchanged, so callers must escape any values they embed.
     */
    public void safeExecute(String function) {
        webview.execute(function);
    }

    public void purchaseFailure(String errmsg) {
        // Matching is a case-insensitive substring test, e.g. "User cancelled" yields
        // fail('cancelled'); a null errmsg throws.
        if ( errmsg.toLowerCase().contains("user cancel")) {
            // call cancelled!
            String fun = String.format("LF._.fail('cancelled');");
            safeExecute(fun);
        } else {
            String fun = String.format("LF._.fail();");
            safeExecute(fun);
        }
    }

    public void purchaseSuccess(String receipt, String orderType, String productId, Long amount) {
        // amount is printed with %d, so a null amount prints null, and the fifth argument is
        // always an empty string.
        String fun = String.format("LF._.postReceipt(\"%s\", %d, \"%s\", \"%s\", \"%s\" );",
                StringEscapeUtils.escapeEcmaScript(receipt),
                amount,
                StringEscapeUtils.escapeEcmaScript(orderType),
                StringEscapeUtils.escapeEcmaScript(productId),
                "");
        Log.d("LFEINFO", "PostReceipt to SDK " + productId);
        safeExecute(fun);
    }

    public void triggerSignupEvent(String currency_type) {
        // The user id is read from the page when the script runs, not passed from native code.
        String signup =  String.format("lfand.triggerSignupEvent(window.lfa.user.id, \"%s\");",
                StringEscapeUtils.escapeEcmaScript(currency_type));
        safeExecute(signup);
    }

    public void reportOwnership(String account_id, Boolean ownership) {
        // ownership is unboxed here, so null throws NullPointerException.
        safeExecute("ownershipCallback(\"" + StringEscapeUtils.escapeEcmaScript(account_id) + "\", " + (ownership ? "true" : "false") + ");");
    }

    public void packageEvent(String packageName, String eventName) {
        safeExecute("LFDJ.packageEvent(\"" + StringEscapeUtils.escapeEcmaScript(packageName) + "\", \""
                + StringEscapeUtils.escapeEcmaScript(eventName) + "\");");
    }

    public void onlineStatus(boolean online) {
        safeExecute("LFDJ.onlineStatus(" + (online ? "true" : "false") + ");");
    }

    public void onDJBack(ValueCallback<String> callback) {
        // The callback receives the path as a JSON string, e.g. "\"/home\"" for /home.
        webview.execute("window.location.pathname", callback);
    }

}
