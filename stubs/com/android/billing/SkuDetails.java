package com.android.billing;

/**
 * Stand-in for the store's product details (billing can't be had here): a product's price.
 */
public class SkuDetails {

    private final String price;

    public SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
