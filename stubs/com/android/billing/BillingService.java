package com.android.billing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the store's in-app billing, which can't be had here. Prices come from the product
 * list it is given. Every purchase answers unpaid, except one that a test itself has marked paid
 * with markPaidForTest; only such a purchase makes the product owned.
 */
public class BillingService {

    public interface PurchaseListener {
        void onPurchased(String productId);

        void onNotPaid(String productId);
    }

    private static final Set<String> paidByTest = new HashSet<>();

    private final Map<String, String> pricesByProductId;
    private final Set<String> owned = new HashSet<>();

    /** For tests only: the next purchase of the product is paid. */
    public static synchronized void markPaidForTest(String productId) {
        paidByTest.add(productId);
    }

    private static synchronized boolean takePaidByTest(String productId) {
        return paidByTest.remove(productId);
    }

    public BillingService(Map<String, String> pricesByProductId) {
        this.pricesByProductId = pricesByProductId;
    }

    /** The details of the listed products that the store sells. */
    public HashMap<String, SkuDetails> querySkuDetails(List<String> productIds) {
        HashMap<String, SkuDetails> details = new HashMap<>();
        for (String productId : productIds) {
            if (pricesByProductId.containsKey(productId)) {
                details.put(productId, new SkuDetails(pricesByProductId.get(productId)));
            }
        }
        return details;
    }

    public boolean isOwned(String productId) {
        return owned.contains(productId);
    }

    /** Answers on the main thread. */
    public void launchPurchaseFlow(final String productId, final PurchaseListener listener) {
        final boolean paid = takePaidByTest(productId);
        if (paid) {
            owned.add(productId);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid) {
                listener.onPurchased(productId);
            } else {
                listener.onNotPaid(productId);
            }
        });
    }
}
