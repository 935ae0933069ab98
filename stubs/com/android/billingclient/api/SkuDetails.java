// Stand-in for the Google Play Billing library: a store item's details. a() is its price, b() its
// item id. The stand-in's store lists none.
package com.android.billingclient.api;

/**
 * Nothing sets these fields, so both getters give null here.
 */
public class SkuDetails {
    private String price;
    private String sku;

    public String a() {
        return price;
    }

    public String b() {
        return sku;
    }
}
