// Stand-in for Google Play Billing 4.x (com.android.billingclient.api): the real library needs the
// Play Store app, which no machine here has. See PlayStore for what it answers.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * What the stand-in Play Store holds. It answers unpaid: no products, no owned purchases, and a
 * launched flow ends in USER_CANCELED, unless a test's own call puts them here.
 */
public final class PlayStore {
    private static final Set<String> products = new LinkedHashSet<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static int paidFlows = 0;
    private static boolean reachable = true;

    private PlayStore() {
    }

    public static synchronized void reset() {
        products.clear();
        owned.clear();
        paidFlows = 0;
        reachable = true;
    }

    public static synchronized void addProduct(String sku) {
        products.add(sku);
    }

    /** The next launched purchase flow is paid. */
    public static synchronized void payNextFlow() {
        paidFlows++;
    }

    /** Whether a client can connect to the store. */
    public static synchronized void setReachable(boolean isReachable) {
        reachable = isReachable;
    }

    /** Adds an owned, unconsumed purchase of sku, as one left by an earlier flow. */
    public static synchronized Purchase addOwned(String sku) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA." + UUID.randomUUID());
            json.put("productId", sku);
            json.put("purchaseToken", UUID.randomUUID().toString());
            Purchase purchase = new Purchase(json.toString(), Purchase.PurchaseState.PURCHASED);
            owned.add(purchase);
            return purchase;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized List<Purchase> owned() {
        return new ArrayList<>(owned);
    }

    static synchronized boolean isReachable() {
        return reachable;
    }

    static synchronized boolean hasProduct(String sku) {
        return products.contains(sku);
    }

    /** Ends a flow: a paid one gives the new purchase, an unpaid one null. */
    static synchronized Purchase pay(String sku) {
        if (paidFlows == 0) return null;
        paidFlows--;
        return addOwned(sku);
    }

    static synchronized boolean consume(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) return owned.remove(purchase);
        }
        return false;
    }
}
