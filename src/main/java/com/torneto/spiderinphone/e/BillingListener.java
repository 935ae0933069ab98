package com.torneto.spiderinphone.e;

/**
 * Listener for billing events
 */
public interface BillingListener {
    /**
     * Called when billing service is connected, available and ready
     */
    public void onBillingReady();

    /**
     * Called when billing setup did not succeed.
     */
    public void onBillingSetupFailed();

    /**
     * Called when remove ads option  was bought
     */
    public void onRemoveAdsOwned();

    /**
     * Called when a purchase did not succeed
     */
    public void onPurchaseFailed();

    /**
     * Called when remove ads option  was just bought in this session
     */
    public void onRemoveAdsPurchased();

    /**
     * Called when remove ads  was not bought yet or unavailable
     */
    public void onRemoveAdsNotOwned();


    /**
     * Called with the purchase prize, either the stored one or one just queried from the inventory
     */
    public void onPrizeUpdated(final String prize);

}
