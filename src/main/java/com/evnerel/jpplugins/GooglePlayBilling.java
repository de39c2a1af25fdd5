package com.evnerel.jpplugins;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static holder for one shared BillingClient. appContext must be set before Initialize builds the
 * client, and appActivity before InitiatePurchase launches the billing flow.
 */
public class GooglePlayBilling {
	public static Context appContext;
	public static Activity appActivity;
	
	private static final String LOGTAG = "[GooglePlayBilling]";

	private static boolean _loggingEnabled;
	private static BillingClient _billing;
    private static GooglePlayBillingProxy _client;

    /**
     * When both force flags are set, the setup callback checks the new-format flag first, so it
     * wins.
     */
    private static boolean _forceLegacyProductFormat; // For testing legacy consumer code.
    private static boolean _forceNewProductFormat; // Forces the ProductDetails format.
	private static boolean _legacyProductFormat; // True if product format is Sku instead of Product.
    /**
     * Only the list that matches _legacyProductFormat is filled and searched by InitiatePurchase.
     * The other list stays null or empty.
     */
    private static List<ProductDetails> _products;
    private static List<SkuDetails> _legacyProducts;

	private static final String INAPP = "inapp";


	// Return the BillingClient.
	static BillingClient getBilling() {
		return _billing;
	}

	// Return the Client Proxy Object.
	static GooglePlayBillingProxy getClient() {
		return _client;
	}

	// Return whether the Force Legacy flag is set. For testing.
	static boolean isForceLegacyProductFormat() {
		return _forceLegacyProductFormat;
	}

	// Return whether the Force NewFormat flag is set.
	static boolean isForceNewProductFormat() {
		return _forceNewProductFormat;
	}

	// Return whether the Product Format should be Legacy or ProductDetails.
	static boolean isLegacyProductFormat() {
		return _legacyProductFormat;
	}

	// Set whether the Product Format should be Legacy or ProductDetails.
	static void setLegacyProductFormat(boolean legacyProductFormat) {
		_legacyProductFormat = legacyProductFormat;
	}

	// Set the _legacyProducts.
	static void setLegacyProducts(List<SkuDetails> list) {
		// The caller's list reference is stored as-is. The clear() calls in Initialize and LogOut
		// empty that same list object.
		_legacyProducts = list;
	}

	// Set the _products.
	static void setProducts(List<ProductDetails> list) {
		_products = list;
	}

	// Convert Purchase to Json object.
	static JsonObject toPurchaseReceipt(Purchase purchase) {
		return GetPurchaseReceiptJson(purchase);
	}

	// Log output for other classes.
	static void log(String text) {
		Logger(text);
	}


	// The listener to handle callbacks from the onBillingSetupFinished() call.
	private static BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
		@Override
		public void onBillingServiceDisconnected() {
			Logger("onBillingServiceDisconnected() called");
			getClient().OnServiceDisconnect();
		}

		@Override
		public void onBillingSetupFinished(BillingResult billingResult) {
			Logger("onBillingSetupFinished() called - result code: " +billingResult.getResponseCode());
			// The product format is decided only here. InitializeProducts must run after
			// OnInitializeComplete, or it uses the previous format, which is false before the
			// first setup.
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				// The BillingClient is ready.

				if (isForceNewProductFormat()) {
					// Force to use new Product format.
					setLegacyProductFormat(false);
				} else if (isForceLegacyProductFormat()) {
					// Force to use Legacy format for testing.
					setLegacyProductFormat(true);
				} else {
					// Fall back to the legacy SkuDetails format when ProductDetails is not supported.
					setLegacyProductFormat(getBilling().isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() != BillingClient.BillingResponseCode.OK);
				}
		
				Logger("Product Details Supported: " + !isLegacyProductFormat());
				// Notify Client the Initialization completed and container is ready.
				getClient().OnInitializeComplete("OK");
			} else {
                getClient().OnInitializeFailure(billingResult.getResponseCode(), billingResult.getDebugMessage());
			}
		}
	};

	// The multi-product request listener to handle callbacks from the queryProductDetailsAsync() call.
	private static ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
		@Override
		public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {

			// A null list with OK still reaches the client, as {"skus":[],"legacy":false}.
			Logger("onSkuDetailsResponse() called - result code: " +billingResult.getResponseCode());
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				JsonArray productList = new JsonArray();

				// The stored list changes only on OK with a non-null list. A failed query keeps
				// the products from the last success.
				if (productDetailsList != null) {
					// Store products in local list.
					setProducts(productDetailsList);

					for (ProductDetails productDetails : productDetailsList) {
						// Retrieve offerDetails
						ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();

						// Add JsonObject to JsonList.
						JsonObject productObject = new JsonObject();
						// Each entry has productId, productType, title, description, price,
						// price_amount_micro and price_currency_code. price_amount_micro is the
						// price times 1,000,000, so 1.99 becomes 1990000.
						productObject.addProperty("productId", productDetails.getProductId());
						productObject.addProperty("productType", productDetails.getProductType());
						productObject.addProperty("title", productDetails.getTitle());
						productObject.addProperty("description", productDetails.getDescription());
						productObject.addProperty("price", oneTimePurchaseOfferDetails.getFormattedPrice());
						productObject.addProperty("price_amount_micro", oneTimePurchaseOfferDetails.getPriceAmountMicros());
						productObject.addProperty("price_currency_code", oneTimePurchaseOfferDetails.getPriceCurrencyCode());
						productList.add(productObject);
					}
				}

				Logger("onPurchasesUpdated() PurchasesList Length: " + productList.size());
				JsonObject productsJson = new JsonObject();
				productsJson.add("skus", productList);
				productsJson.addProperty("legacy", Boolean.FALSE);

				// Serialize list into string/json for the Client.
				getClient().OnInitializeProductsComplete(new Gson().toJson(productsJson));

			} else {
				getClient().OnInitializeProductsFailure(billingResult.getResponseCode(), billingResult.getDebugMessage());
			}
		}
	};

	// The multi-sku request listener to handle callbacks from the querySkuDetailsAsync() call.
	private static SkuDetailsResponseListener legacyProductDetailsResponseListener = new SkuDetailsResponseListener() {
		@Override
		public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
			// The output has the same "skus" shape as the ProductDetails path but no productType.
			// The client tells the two formats apart by "legacy":true.
			Logger("onSkuDetailsResponse() called - result code: " +billingResult.getResponseCode());
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				JsonArray skuList = new JsonArray();

				if (skuDetailsList != null) {
					// Store products in local list.
					setLegacyProducts(skuDetailsList);

					for (SkuDetails skuDetails : skuDetailsList) {
						// Add JsonObject to JsonList.
						JsonObject skuObject = new JsonObject();
						skuObject.addProperty("productId", skuDetails.getSku());
						skuObject.addProperty("title", skuDetails.getTitle());
						skuObject.addProperty("description", skuDetails.getDescription());
						skuObject.addProperty("price", skuDetails.getPrice());
						skuObject.addProperty("price_amount_micro", skuDetails.getPriceAmountMicros());
						skuObject.addProperty("price_currency_code", skuDetails.getPriceCurrencyCode());
						skuList.add(skuObject);
					}
				}

				Logger("onPurchasesUpdated() PurchasesList Length: " + skuList.size());
				JsonObject skusJson = new JsonObject();
				skusJson.add("skus", skuList);
				skusJson.addProperty("legacy", Boolean.TRUE);

				// Serialize list into string/json for the Client.
				getClient().OnInitializeProductsComplete(new Gson().toJson(skusJson));

			} else {
				getClient().OnInitializeProductsFailure(billingResult.getResponseCode(), billingResult.getDebugMessage());
			}
		}
	};

	// The purchase listener for the initiation purchase call back on the client.
	private static PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			Logger("onPurchasesUpdated() called - result code: " +billingResult.getResponseCode());

			// Every response other than OK, user cancellation included, goes to OnPurchaseFailure
			// with no purchase list.
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				getClient().OnPurchaseFailure(billingResult.getResponseCode(), billingResult.getDebugMessage());
				return;
			}

			// A null purchase list with OK yields {"purchases":[]}.
			JsonArray purchasesList = new JsonArray();

			if (purchases != null) {
				for (Purchase purchase : purchases) {
					purchasesList.add(toPurchaseReceipt(purchase));
				}
			}

			Logger("onPurchasesUpdated() PurchaseList Length: " + purchasesList.size() );
			JsonObject purchaseJson = new JsonObject();
			purchaseJson.add("purchases", purchasesList);

			// Serialize list into string/json for the Client.
			getClient().OnPurchaseComplete(new Gson().toJson(purchaseJson));
		}
	};

	// Handle acknowledgement events.
	private static AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
		@Override
		public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
			Logger("onAcknowledgePurchaseResponse() called - result code: " +billingResult.getResponseCode());
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

				// On success the client gets the debug message, not the token.
				getClient().OnAcknowledgePurchaseComplete(billingResult.getDebugMessage());

			} else {
				//		handle error. 
				getClient().OnAcknowledgePurchaseFailure(billingResult.getResponseCode(),	billingResult.getDebugMessage());
			}
		}
	};


	// Handle consumption events.
	private static ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
		@Override
		public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
			Logger("onConsumeResponse() called - result code: " +billingResult.getResponseCode());
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

				// The consumed token is passed back so the client can match it to the purchase it
				// asked to consume.
				getClient().OnConsumeComplete(purchaseToken);

			} else {
				//		handle error. 
				getClient().OnConsumeFailure(billingResult.getResponseCode(), billingResult.getDebugMessage());
			}
		}
	};



	/**
	 * Reports every owned in-app purchase, pending ones included. The client reads purchaseState
	 * in each receipt to tell them apart.
	 */
	private static PurchasesResponseListener queryResponseListener = new PurchasesResponseListener() {
		@Override
		public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
			if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode()) {
				JsonArray purchasesList = new JsonArray();
				// The list is iterated without a null check here, unlike in
				// purchasesUpdatedListener.
				for (Purchase purchase : list) {
					Logger("GetPendingPurchases() -   Sku: " + purchase.getProducts().toString() +"  Purchase token: " + purchase.getPurchaseToken()
							+ "  purchaseState: " + purchase.getPurchaseState()
							+ "  isAcknowledged: " + purchase.isAcknowledged());

					purchasesList.add(toPurchaseReceipt(purchase));
				}

				JsonObject purchaseJson = new JsonObject();
				purchaseJson.add("purchases", purchasesList);

				// Serialize list into string/json for the Client.
				getClient().OnGetPendingPurchasesComplete(new Gson().toJson(purchaseJson));

			} else {
				//		handle error. 
				getClient().OnGetPendingPurchasesFailure(billingResult.getResponseCode(), billingResult.getDebugMessage());
			}
		}
	};


	// Acknowledge a purchased token.
	public static void AcknowledgePurchase(String purchaseToken) {
		Logger("AcknowledgePurchase() - INVOKED");
		// Create an AcknowledgePurchaseParams object and call acknowledgePurchase() with the object as a parameter.
		AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
			.setPurchaseToken(purchaseToken)
			.build();
		_billing.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
	}

	// Consume a purchased token.
	public static void ConsumePurchase(String purchaseToken) {
		Logger("ConsumePurchases() - INVOKED");
		// Create a ConsumeParams object and call consumeAsync() with the object as a parameter.
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
				.setPurchaseToken(purchaseToken)
				.build();
        _billing.consumeAsync(consumeParams, consumeResponseListener);
	}

	// Check locally stored SkuDetail values.
	// Log message and return null if SkuDetails has not been declared at Initialize or found.
	// Return the SkuDetail if it is found.
	private static SkuDetails GetLegacyProductDetails(String sku) {
		Logger("GetSkuDetails() - Sku: " +sku);
		if (_legacyProducts == null) {
			Logger("GetSkuDetails() - Product list is null");
			return null;
		}

		for (SkuDetails productDetails : _legacyProducts) {
			if (productDetails.getSku().equals(sku)) {
				Log.d(LOGTAG, "GetSkuDetails() - FOUND - Sku: " + sku );
				return productDetails;
			}
		}

		Logger("GetSkuDetails() - NOT FOUND - Sku: " + sku);
		return null;
	}

	// Query owned in-app purchases.
	public static void GetPendingPurchases() {
		Logger("GetPendingPurchases() - INVOKED");
		// Create a QueryPurchasesParams object and call queryPurchasesAsync() with the object as a parameter.
		QueryPurchasesParams.Builder queryPurchasesParams = QueryPurchasesParams.newBuilder();
		queryPurchasesParams.setProductType(BillingClient.ProductType.INAPP);
		_billing.queryPurchasesAsync(queryPurchasesParams.build(), queryResponseListener);
	}

	// Check locally stored ProductDetails values.
	// Log message and return null if ProductDetails has not been declared at Initialize or found.
	// Return the ProductDetails if it is found.
	private static ProductDetails GetProductDetails(String sku) {
		Logger("GetSkuDetails() - Sku: " +sku);
		if (_products == null) {
			Logger("GetSkuDetails() - Product list is null");
			return null;
		}

		for (ProductDetails productDetails : _products) {
			if (productDetails.getProductId().equals(sku)) {
				Log.d(LOGTAG, "GetSkuDetails() - FOUND - Sku: " + sku );
				return productDetails;
			}
		}

		Logger("GetSkuDetails() - NOT FOUND - Sku: " + sku);
		return null;
	}

	// Take Purchase object and convert to Json.
	private static JsonObject GetPurchaseReceiptJson(Purchase purchase) {
		JsonObject purchaseReceipt = new JsonObject();
		JsonArray productIds = new JsonArray();

		// productId is written as an array because a single purchase can cover several products.
		for (String product : purchase.getProducts()) {
			productIds.add(product);
		}

		purchaseReceipt.addProperty("Store", "GooglePlay");
		// TransactionID holds the purchase token, which AcknowledgePurchase and ConsumePurchase
		// take.
		purchaseReceipt.addProperty("TransactionID", purchase.getPurchaseToken());
		purchaseReceipt.addProperty("Signature", purchase.getSignature());
		purchaseReceipt.add("productId", productIds);
		purchaseReceipt.addProperty("purchaseTime", purchase.getPurchaseTime());
		purchaseReceipt.addProperty("purchaseState", purchase.getPurchaseState());
		purchaseReceipt.addProperty("originalJson", purchase.getOriginalJson());
		return purchaseReceipt;
	}

	// Initialize the billing process. Then calls OnInitializeComplete or OnInitializeFailure on the client.
	public static void Initialize(GooglePlayBillingProxy client, boolean logEnabled, boolean forceLegacyFormat, boolean forceNewFormat) {
		_forceLegacyProductFormat = forceLegacyFormat;
		_forceNewProductFormat = forceNewFormat;
		_loggingEnabled = logEnabled;
	    Logger("Initialize() - INVOKED");
		if (_products != null) {
			// If products are reset, clear any prior products.
			_products.clear();
		}

		if (_legacyProducts != null) {
			_legacyProducts.clear();
		}

		// The client must be set before startConnection, since every listener reports through
		// getClient().
		_client = client;
		// Set up the BillingClient and its listeners.
		_billing = BillingClient.newBuilder(appContext)
			.setListener(purchasesUpdatedListener)
			.enablePendingPurchases()
			.build();

		// Start the setup connection, and receive service disconnect/success.
		_billing.startConnection(billingClientStateListener);
	}

	/**
	 * copProds is a comma-separated list of product ids. "a,b," becomes ["a","b"] because trailing
	 * empties are dropped, "" becomes [""], and spaces are not trimmed, so they become part of an
	 * id. The result arrives in OnInitializeProductsComplete or OnInitializeProductsFailure.
	 */
	public static void InitializeProducts(String copProds) {
		Logger("InitializeProducts() - INVOKED");
		
		// Legacy Load
		if (_legacyProductFormat) {
			SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
			List<String> skuList = new ArrayList<> (Arrays.asList(copProds.split(",")));
			params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
	
			// Retrieve details about the in-app items from Google Play.
			_billing.querySkuDetailsAsync(params.build(), legacyProductDetailsResponseListener);
		} else {
			// New ProductDetails Load
			List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
			List<String> skuList = new ArrayList<> (Arrays.asList(copProds.split(",")));
			
			for (String product : skuList) {
				QueryProductDetailsParams.Product.Builder productInfo = QueryProductDetailsParams.Product.newBuilder();
				productInfo.setProductId(product);
				productInfo.setProductType(BillingClient.ProductType.INAPP);
				productList.add(productInfo.build());
			}
			QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
			params.setProductList(productList);
			
			// Retrieve details about the in-app items from Google Play.
			_billing.queryProductDetailsAsync( params.build(), productDetailsResponseListener);
		}
	}


	/**
	 * The sku must be among the products loaded by InitializeProducts, or ITEM_UNAVAILABLE is
	 * reported at once. A non-OK result from launchBillingFlow is also reported here. A successful
	 * purchase arrives later through purchasesUpdatedListener.
	 */
	public static void InitiatePurchase(String sku) {
		Logger("InitiatePurchase() - INVOKED");
		if (_legacyProductFormat) {
			// Initiate a Legacy SkuDetail Purchase.
			SkuDetails skuDetails = GetLegacyProductDetails(sku);
			if (skuDetails == null) {
				 _client.OnPurchaseFailure(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,  "Item has not been registered");
				 // Failure message sent to caller in this event.
				return;
			}
			// Create a BillingFlowParams object and call the launchBillingFlow() object with the object as a parameter.
			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
			BillingResult billingResult = _billing.launchBillingFlow(appActivity, billingFlowParams);
	
			int responseCode = billingResult.getResponseCode();
			if (responseCode != BillingClient.BillingResponseCode.OK)
				_client.OnPurchaseFailure(responseCode, billingResult.getDebugMessage());
		} else {
			// Initiate a New ProductDetail Purchase.
			ProductDetails productDetails = GetProductDetails(sku);
			if (productDetails == null) {
				 _client.OnPurchaseFailure(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,  "Item has not been registered");
				 // Failure message sent to caller in this event.
				return;
			}
			
			// Create a List of Billing Product Params.
			ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
			// The flow is always for exactly one product.
			productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());

			// Create a BillingFlowParams object and call the launchBillingFlow() object with the object as a parameter.
			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
			BillingResult billingResult = _billing.launchBillingFlow(appActivity, billingFlowParams);

			int responseCode = billingResult.getResponseCode();
			if (responseCode != BillingClient.BillingResponseCode.OK)
				_client.OnPurchaseFailure(responseCode, billingResult.getDebugMessage());
		}
	}

	/**
	 * After this, every billing call before the next Initialize dereferences a null _billing.
	 */
	public static void LogOut() {
		if (_billing != null) {
			_billing.endConnection();
			_billing = null;
		}

		if (_products != null) {
			_products.clear();
		}

		if (_legacyProducts != null) {
			_legacyProducts.clear();
		}
	}

	/**
	 * Only messages routed through here respect _loggingEnabled. The direct Log.d calls in the
	 * lookup methods always log.
	 */
	private static void Logger(String inMessage) {
        if (_loggingEnabled)
            Log.d(LOGTAG, inMessage);
	}

}
