// Stand-in for the Google Play Billing library: no store can be reached here. It answers unpaid:
// setup succeeds, the store lists no product details, nothing is owned and a purchase flow ends not
// bought. Only a test's own call to setOwnedForTest makes an item owned.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    // response codes of the billing library
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    /**
     * Ownership is one static list shared by every client built here and changed only by
     * setOwnedForTest and consumeAsync; the real client asks the Play Store.
     */
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private final PurchasesUpdatedListener purchasesListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * The context is ignored here; the real builder keeps it to bind to the Play Store billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A missing listener is accepted here and only skipped when a flow ends; the real build()
         * throws IllegalArgumentException without one.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * For tests only: the items the user owns from now on, none when called without any.
     */
    public static void setOwnedForTest(String... skus) {
        synchronized (ownedPurchases) {
            ownedPurchases.clear();
            for (String sku : skus) {
                ownedPurchases.add(new Purchase(sku, "token." + sku));
            }
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(OK);
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (findOwned(params.getSku(), null) != null) {
            return ITEM_ALREADY_OWNED;
        }
        // the user leaves the flow without buying
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchasesListener != null) {
                    purchasesListener.onPurchasesUpdated(USER_CANCELED, null);
                }
            }
        });
        return OK;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(OK, new ArrayList<SkuDetails>());
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (ownedPurchases) {
            return new Purchase.PurchasesResult(OK, new ArrayList<>(ownedPurchases));
        }
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        final Purchase purchase = findOwned(null, purchaseToken);
        synchronized (ownedPurchases) {
            ownedPurchases.remove(purchase);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(purchase != null ? OK : ITEM_NOT_OWNED, purchaseToken);
            }
        });
    }

    private static Purchase findOwned(String sku, String purchaseToken) {
        synchronized (ownedPurchases) {
            for (Purchase purchase : ownedPurchases) {
                if (purchase.d().equals(sku) || purchase.b().equals(purchaseToken)) {
                    return purchase;
                }
            }
        }
        return null;
    }
}
