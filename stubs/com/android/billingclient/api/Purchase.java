// Stand-in for Google Play Billing (not served), part of the in-process store in BillingClient.
package com.android.billingclient.api;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String productId;
    private final String purchaseToken = UUID.randomUUID().toString();
    private final long purchaseTime = System.currentTimeMillis();
    boolean acknowledged;

    Purchase(String productId) {
        this.productId = productId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Always PURCHASED here; the library can also report PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * Fixed here; the library returns Google Play's signature of the original JSON.
     */
    public String getSignature() {
        return "";
    }

    public String getOriginalJson() {
        JsonObject json = new JsonObject();
        json.addProperty("productId", productId);
        json.addProperty("purchaseToken", purchaseToken);
        json.addProperty("purchaseTime", purchaseTime);
        json.addProperty("purchaseState", getPurchaseState());
        json.addProperty("acknowledged", acknowledged);
        return json.toString();
    }
}
