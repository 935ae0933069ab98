/*
 * Wraps the Play Billing client for one in-app item that removes ads, and stores the results in a
 * private SharedPreferences file so the app can decide whether to show ads without a connection.
 * getInstance creates one shared object. connect must succeed before startPurchaseFlow,
 * queryPurchases or a live price lookup do anything, because all of them check billingReady.
 * Purchase results arrive through onPurchasesUpdated, ownership through queryPurchases and the
 * price through checkPrize; each stores its outcome in preferences and then calls the
 * BillingListener. The stored purchase time is what wereAdsBought reads, and Long.MIN_VALUE in it
 * means not bought.
 */
package com.torneto.spiderinphone.e;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {
    private BillingClient billingClient;
    /**
     * True only between a successful setup callback and a disconnect; every billing call below is
     * skipped while it is false.
     */
    private boolean billingReady = false;
    /**
     * Cached price string, loaded from preferences in the constructor so a price from an earlier
     * session can be reported before connecting; null if none was ever stored.
     */
    private String removeAdsPrize = null;
    private BillingListener listener;
    private Activity activity;
    private static BillingManager instance;
    /**
     * Refilled on every call of getPurchaseKeySuffix, which builds the purchase-time key suffix
     * from it.
     */
    static byte[] keyBytes;

    // sku for purchase of removeAds
    public static final String SKU_REMOVE_ADS = "com.just4funmobile.purchase.spiderinphone.removeads";

    /**
     * Private so instances come only through getInstance; registering this object as the purchases
     * listener routes purchase results to onPurchasesUpdated.
     */
    private BillingManager(final Activity activity, final BillingListener listener) {
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        this.activity = activity;
        this.listener = listener;
        removeAdsPrize = BillingManager.readPurchasePrize(activity);
    }

    /**
     * Both getPurchaseSuccessTime and savePurchaseSuccessTime append this suffix, so changing it
     * makes any previously stored purchase time unreadable and wereAdsBought false until a new
     * time is saved.
     */
    private static String getPurchaseKeySuffix() {
        keyBytes = new byte[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};
        return new String(keyBytes);
    }

    private void markPurchaseTime() {
        final long time = System.currentTimeMillis();
        BillingManager.savePurchaseSuccessTime(activity, time);
    }

    /**
     * True once more than 24 * 60 * 60 * 1000 = 86,400,000 ms have passed since the last stored
     * price check; with no check stored the time read is 0, so a lookup is always due.
     */
    private boolean needToUpdatePrize2(){
        return System.currentTimeMillis() - getLastTimePrizeCheck(activity) > 24 * 60 * 60 * 1000;
    }

    /**
     * Checks the stored purchase time: ads count as bought if a valid time in the past was saved.
     */
    public static boolean wereAdsBought(Context ctx) {
        final long purchaseSuccessTime = getPurchaseSuccessTime(ctx);
        // Long.MIN_VALUE is the marker queryPurchases writes when the item is missing; a stored
        // time at or after the current clock, as after the device clock is moved back, is rejected
        // too.
        return purchaseSuccessTime != Long.MIN_VALUE && purchaseSuccessTime > 0 && purchaseSuccessTime < System.currentTimeMillis();
    }


    /**
     * Reads preferences rather than the cached field, so it returns the last saved price or null,
     * even before connecting.
     */
    public String getPurchasePrize() {
        return readPurchasePrize(activity);
    }


    public boolean isBillingReady() {
        return billingReady;
    }

    /**
     * Returns Long.MIN_VALUE when no time was ever saved, which callers treat as not bought.
     */
    public static final long getPurchaseSuccessTime(Context ctx) {
       return ctx.getSharedPreferences("com.just4funmobile.shared.dog.billingname", 0).getLong("com.just4funmobile.shared.value.purchaseSuccessTime" + getPurchaseKeySuffix(), Long.MIN_VALUE);
    }

    public static final long getLastTimePrizeCheck(Context ctx) {
        return ctx.getSharedPreferences("com.just4funmobile.shared.dog.billingname", 0).getLong("com.just4funmobile.shared.value.lastTimePrizeCheck", 0);
    }

    public static final void saveLastTimePrizeCheck(final Context ctx) {
        final SharedPreferences p = ctx.getSharedPreferences("com.just4funmobile.shared.dog.billingname", 0);
        final SharedPreferences.Editor editor = p.edit();
        editor.putLong("com.just4funmobile.shared.value.lastTimePrizeCheck", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Does nothing, and calls no listener method, while billing is not ready. Response code 7
     * grants the item at once. Other codes get no handling here; the outcome of a launched flow
     * comes later through onPurchasesUpdated.
     */
    public void startPurchaseFlow(String skuId) {
        if (billingReady) {
            final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().a(skuId).b("inapp").build();
            final int code = billingClient.launchBillingFlow(activity, billingFlowParams);
            if (code == 7) {
                // already owned
                grantRemoveAds(null);
            }
        }
    }

    /**
     * Only the first call's activity and listener are kept; later calls return the same object and
     * ignore their arguments.
     */
    public static BillingManager getInstance(final Activity activity, final BillingListener listener) {
        if (instance == null) {
            instance = new BillingManager(activity, listener);
        }
        return instance;
    }

    /**
     * Reports the cached price when billing is not ready, or when a price is cached and was
     * checked within the last day. If billing is not ready and no price is cached, nothing is
     * reported at all. Otherwise it queries the item's details asynchronously.
     */
    private void checkPrize() {
        if (!billingReady || (this.removeAdsPrize != null && !needToUpdatePrize2())) {
            if (this.removeAdsPrize != null && this.listener != null) {
                this.listener.onPrizeUpdated(this.removeAdsPrize);
            }
            return;
        } else {

            List<String> skuList = new ArrayList<>();
            skuList.add(SKU_REMOVE_ADS);
            final SkuDetailsParams.Builder c = SkuDetailsParams.newBuilder();
            c.setSkusList(skuList).setType("inapp");
            final SkuDetailsParams params = c.build();

            final SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {

                @Override
                public void onSkuDetailsResponse(final int resultCode, final List<SkuDetails> skuDetailsList) {
                    // Only result code 0 with a list updates anything; a failed query leaves the
                    // cached price and check time unchanged, so the next checkPrize call queries
                    // again.
                    if (resultCode == 0 && skuDetailsList != null) {
                        for (SkuDetails details : skuDetailsList) {
                            String sku = details.b();
                            String price = details.a();
                            if (SKU_REMOVE_ADS.equals(sku)) {
                                removeAdsPrize = price;
                                // The check time is saved only when the item is found, so a
                                // response that omits it leaves the lookup due.
                                saveLastTimePrizeCheck(activity);
                                savePurchasePrize(activity, removeAdsPrize);
                                // notify the listener that the prize was just checked
                                if (BillingManager.this.listener != null) {
                                    BillingManager.this.listener.onPrizeUpdated(removeAdsPrize);
                                }
                            }
                        }
                    }
                }

            };
            billingClient.querySkuDetailsAsync(params, listener);
        }
    }

    /**
     * The setup callback may run later; onBillingReady fires only after the price check and the
     * ownership query have been started.
     */
    public void connect() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int resultCode) {
                if (resultCode == 0) {
                    // Must be set before checkPrize and queryPurchases, which both return early
                    // while it is false.
                    billingReady = true;
                    checkPrize();
                    queryPurchases(false);
                    if (listener != null) {
                        listener.onBillingReady();
                    }
                } else {
                    if (listener != null) {
                        listener.onBillingSetupFailed();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect, purchase and ownership calls do nothing until connect
                // succeeds again.
                billingReady = false;
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Code 0 is success and 7 is already owned, and both grant; any other code, or a null list
        // even with code 0, reports onPurchaseFailed.
        if ((responseCode == 0 || responseCode == 7) && purchases != null) {
            for (Purchase purchase : purchases) {
                // grantRemoveAds does not look at the purchase, so every purchase in the list
                // triggers a grant.
                grantRemoveAds(purchase);
            }
        } else {
            if (listener != null) {
                listener.onPurchaseFailed();
            }
        }
    }

    /**
     * Returns null when no price has been saved, which checkPrize treats as a reason to query.
     */
    public static final String readPurchasePrize(final Context ctx) {
        return ctx.getSharedPreferences("com.just4funmobile.shared.dog.billingname", 0).getString("com.just4funmobile.shared.value.purchasePrize", null);
    }

    /**
     * commit writes synchronously before returning.
     */
    public static final void savePurchasePrize(final Context ctx, final String prize) {
        final SharedPreferences p = ctx.getSharedPreferences("com.just4funmobile.shared.dog.billingname", 0);
        final SharedPreferences.Editor editor = p.edit();
        editor.putString("com.just4funmobile.shared.value.purchasePrize", prize);
        editor.commit();
    }

    /**
     * The purchase argument is never read, so startPurchaseFlow may pass null; each call
     * overwrites the stored time with the current time.
     */
    private void grantRemoveAds(Purchase purchase) {
        markPurchaseTime();
        if (listener != null) {
            listener.onRemoveAdsPurchased();
        }
    }

    /**
     * Runs the store query synchronously on the calling thread. If billing is not ready, the query
     * fails or the list is null, nothing is stored and no listener method is called.
     */
    public void queryPurchases(boolean consume) {
        boolean hasRemoveAds = false;
        if (billingReady) {
            Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases("inapp");
            if (purchaseResult.getResponseCode() == 0) {
                List<Purchase> list = purchaseResult.getPurchasesList();
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        Purchase purchase = list.get(i);
                        if (purchase.d().equals(BillingManager.SKU_REMOVE_ADS)) {
                            hasRemoveAds = true;
                            if (listener != null) {
                                listener.onRemoveAdsOwned();
                            }
                            // Keeps an earlier stored purchase time instead of overwriting it with
                            // now.
                            if (getPurchaseSuccessTime(activity) == Long.MIN_VALUE) {
                                markPurchaseTime();
                            }
                            // Consumption is requested asynchronously; the owned callback and the
                            // stored time above are already in place whatever its result.
                            if (consume) {
                                consumePurchase(purchase.b());
                            }
                        }
                    }
                    // Writing Long.MIN_VALUE makes wereAdsBought return false even if a time had
                    // been stored earlier.
                    if (!hasRemoveAds) {
                        // was not bought
                        savePurchaseSuccessTime(activity, Long.MIN_VALUE);
                        if (listener != null) {
                            listener.onRemoveAdsNotOwned();
                        }
                    }
                }
            }
        }
    }

    /**
     * The consume result is ignored, since the response listener has an empty body.
     */
    public void consumePurchase(final String token) {
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
            }
        };
        billingClient.consumeAsync(token, listener);
    }

    /**
     * queryPurchases writes Long.MIN_VALUE here to mean not bought; wereAdsBought counts only a
     * positive time in the past as bought.
     */
    public static final void savePurchaseSuccessTime(final Context ctx, long time) {
        final SharedPreferences p = ctx.getSharedPreferences("com.just4funmobile.shared.dog.billingname", 0);
        final SharedPreferences.Editor editor = p.edit();
        editor.putLong("com.just4funmobile.shared.value.purchaseSuccessTime" + getPurchaseKeySuffix(), time);
        editor.commit();
    }
}
