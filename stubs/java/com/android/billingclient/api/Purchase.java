// Stand-in for Google Play Billing 4.x (com.android.billingclient.api): the real library needs the
// Play Store app, which no machine here has. See PlayStore for what it answers.
package com.android.billingclient.api;

import java.util.ArrayList;

import org.json.JSONObject;

/** A purchase as Google Play reports it; its original JSON holds orderId, productId and purchaseToken. */
public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final JSONObject json;
    private final int purchaseState;

    Purchase(String originalJson, int purchaseState) throws org.json.JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
        this.purchaseState = purchaseState;
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(json.optString("productId"));
        return skus;
    }

    /**
     * The state is the constructor's argument, not read from the JSON as in the library's
     * Purchase.
     */
    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
