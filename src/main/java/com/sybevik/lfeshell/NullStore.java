package com.sybevik.lfeshell;

// Store implementation that does nothing
public class NullStore extends IAPStoreBase {
    // No operation
    public void init(LfeApplication app, MainActivity activity, LfeJsCallbacks js) {}
    /**
     * Every store call returns without effect; nothing is bought or reported.
     */
    public void onDestroy() {}
    public void checkForPurchase(String sku) {}
    public void purchase(String sku) {}
    public void recoverPurchase() {}
}
