// Stand-in for Google Play Billing's BillingClient (not served): an in-process store that answers
// unpaid. Its catalog is empty until a caller adds to it; a billing flow ends paid only after a
// test's own call to payNextFlow(). Listeners are called at once, on the caller's thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_NOT_OWNED = 8;
    }

    public interface FeatureType {
        String PRODUCT_DETAILS = "fff";
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final BillingResult OK_RESULT = new BillingResult(BillingResponseCode.OK, "");
    private static final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>(); // by purchase token
    private static int setupResponseCode = BillingResponseCode.OK;
    private static boolean productDetailsSupported = true;
    private static boolean nextFlowPaid;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private BillingClientStateListener stateListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    // Test's own calls.
    public static void addProduct(String productId, String title, String description, long priceAmountMicros, String priceCurrencyCode) {
        catalog.put(productId, new ProductDetails(productId, title, description, priceAmountMicros, priceCurrencyCode));
    }

    public static void setSetupResponseCode(int responseCode) {
        setupResponseCode = responseCode;
    }

    public static void setProductDetailsSupported(boolean supported) {
        productDetailsSupported = supported;
    }

    public static void payNextFlow() {
        nextFlowPaid = true;
    }

    public void dropService() {
        ready = false;
        stateListener.onBillingServiceDisconnected();
    }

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
         * Does nothing here; in the library it enables pending purchases, which this store never
         * makes.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * A missing listener passes here; the library's build() throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        ready = setupResponseCode == BillingResponseCode.OK;
        listener.onBillingSetupFinished(new BillingResult(setupResponseCode, ready ? "" : "Billing setup failed"));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Every feature but PRODUCT_DETAILS answers OK here; the library asks Google Play.
     */
    public BillingResult isFeatureSupported(String feature) {
        boolean supported = productDetailsSupported || !feature.equals(FeatureType.PRODUCT_DETAILS);
        return new BillingResult(supported ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED, "");
    }

    /**
     * Answers OK even when the client is not connected, as do the other calls here, where the
     * library answers SERVICE_DISCONNECTED; the product type in the params is also ignored.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (catalog.containsKey(product.productId)) {
                found.add(catalog.get(product.productId));
            }
        }
        listener.onProductDetailsResponse(OK_RESULT, found);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skusList) {
            if (catalog.containsKey(sku)) {
                found.add(new SkuDetails(catalog.get(sku)));
            }
        }
        listener.onSkuDetailsResponse(OK_RESULT, found);
    }

    /**
     * No purchase screen is shown, so the activity goes unused here.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productId();
        if (!catalog.containsKey(productId)) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Not in the catalog: " + productId);
        }
        if (nextFlowPaid) {
            nextFlowPaid = false;
            Purchase purchase = new Purchase(productId);
            owned.put(purchase.getPurchaseToken(), purchase);
            purchasesUpdatedListener.onPurchasesUpdated(OK_RESULT, new ArrayList<>(Collections.singletonList(purchase)));
        } else {
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Not paid"), null);
        }
        return OK_RESULT;
    }

    /**
     * The params are ignored: every owned purchase comes back, whatever product type was asked
     * for.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(OK_RESULT, new ArrayList<>(owned.values()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = owned.get(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        listener.onAcknowledgePurchaseResponse(ownedResult(purchase, params.purchaseToken));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = owned.remove(params.purchaseToken);
        listener.onConsumeResponse(ownedResult(purchase, params.purchaseToken), params.purchaseToken);
    }

    private static BillingResult ownedResult(Purchase purchase, String purchaseToken) {
        return purchase != null ? OK_RESULT
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Not owned: " + purchaseToken);
    }
}
