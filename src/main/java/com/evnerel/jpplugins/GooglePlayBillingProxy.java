package com.evnerel.jpplugins;

/**
 * Callbacks from GooglePlayBilling. Completion strings are JSON built there, and errorCode carries
 * a BillingResponseCode value.
 */
public interface GooglePlayBillingProxy {
    public void OnInitializeComplete(String message);
    public void OnInitializeFailure(int errorCode, String errorDesc);
    public void OnInitializeProductsComplete(String productList);
    public void OnInitializeProductsFailure(int errorCode, String errorDesc);
    public void OnPurchaseComplete(String message);
    public void OnPurchaseFailure(int errorCode, String errorDesc);
    public void OnServiceDisconnect();
    public void OnAcknowledgePurchaseComplete(String message);
    public void OnAcknowledgePurchaseFailure(int errorCode, String errorDesc);
    public void OnConsumeComplete(String message);
    public void OnConsumeFailure(int errorCode, String errorDesc);
    public void OnGetPendingPurchasesComplete(String message);
    public void OnGetPendingPurchasesFailure(int errorCode, String errorDesc);
}
