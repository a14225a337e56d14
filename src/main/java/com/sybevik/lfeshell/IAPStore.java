/*
 * Contract for an in-app purchase store. init binds it to the app, activity and JavaScript
 * callbacks before purchase, recovery or checks run, and results go back through sendReceipt or
 * sendPurchaseFailure. handleActivityResult reports whether the store consumed an activity result,
 * and onDestroy ends its use.
 */
package com.sybevik.lfeshell;

import android.content.Intent;

public interface IAPStore {			


	public void init(LfeApplication env, MainActivity activity, LfeJsCallbacks lfeJsCallbacks);
	public void purchase(String productId);
	public void recoverPurchase();
	public void checkForPurchase(String productId);
	public void onDestroy();
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data);
	public void sendReceipt(String receiptId, String itemData, String signature, Long dataSignatureTimestamp);
	public void triggerSignup(String email);

    public void sendPurchaseFailure(String reason);
}
