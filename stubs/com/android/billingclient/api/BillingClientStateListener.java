// Stand-in for the Google Play Billing library: told how the connection to the store went.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int resultCode);

    /**
     * This stub's client never calls this.
     */
    void onBillingServiceDisconnected();
}
