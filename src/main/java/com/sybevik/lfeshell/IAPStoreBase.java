/*
 * Shared base for purchase stores that forwards receipts, failures and signup events to
 * LfeJsCallbacks. The one-argument init must have set those callbacks before any of these calls.
 * It also provides an expiry timestamp and random-string helpers for subclasses.
 */
package com.sybevik.lfeshell;

import android.content.Intent;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

abstract public class IAPStoreBase implements IAPStore {
    protected LfeJsCallbacks lfeJsCallbacks;
    private SecureRandom random =new SecureRandom();

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // By default no activity result is claimed, so the caller keeps handling it.
        return false;
    }

    /**
     * This is not the interface's three-argument init; subclasses have to call it themselves to
     * set the callbacks.
     */
    public void init(LfeJsCallbacks lfeJsCallbacks) {
        this.lfeJsCallbacks = lfeJsCallbacks;
    }

    public void sendReceipt(String receiptId, String itemData, String signature, Long dataSignatureTimestamp) {
        lfeJsCallbacks.purchaseSuccess(receiptId, itemData, signature, dataSignatureTimestamp);
        triggerSignup(signature);
    }

    public void sendPurchaseFailure(String message) {
        lfeJsCallbacks.purchaseFailure(message);
    }

    public void triggerSignup(String email) {
        lfeJsCallbacks.triggerSignupEvent(email);
    }

    /**
     * Now plus 30 calendar days, in epoch milliseconds; month lengths are handled by
     * GregorianCalendar.
     */
    protected Long getExpires() {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, 30);
        Date date = calendar.getTime();
        return date.getTime();
    }

    protected String randString() {
        // 120 random bits written in base 32, at most 24 characters.
        return new BigInteger(30 * 4, random).toString(32);
    }
}
