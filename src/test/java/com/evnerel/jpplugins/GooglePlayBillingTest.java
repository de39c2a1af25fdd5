/*
 * Drives the static GooglePlayBilling entry points against the in-process BillingClient and checks
 * the callbacks they send back through a GooglePlayBillingProxy. The proxy is a JDK dynamic proxy
 * that records each call as text. Tests therefore compare strings such as
 * OnInitializeComplete[OK], or parse the single JSON argument of the last call. Before each test
 * the activity is launched and billing is set up through it, and the static setup code, feature
 * support and catalog are set. Within a test, Initialize comes before InitializeProducts, and a
 * product must be loaded before InitiatePurchase can succeed.
 */
package com.evnerel.jpplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The game's calls, made as its C# scripts make them, against the billing stand-in.
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {
    /**
     * Every proxy call in order, written as the method name followed by java.util.List's text of
     * its arguments, so a one-argument call reads OnInitializeComplete[OK] and a call with none
     * reads OnServiceDisconnect[].
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Plays the game's listener: each test hands it to Initialize and then reads what
     * GooglePlayBilling sent to it.
     */
    private final GooglePlayBillingProxy client = (GooglePlayBillingProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {GooglePlayBillingProxy.class}, (proxy, method, args) -> {
                calls.add(method.getName() + (args == null ? List.of() : Arrays.asList(args)));
                // Null is a fit answer only for void callbacks; a proxied method returning a
                // primitive would fail on it.
                return null;
            });

    @Before
    public void launchAndAddCatalog() {
        // The activity must be launched and its billing set up before the static GooglePlayBilling
        // calls in the tests.
        JackpotPartyActivityTest.launch().get().initializeGooglePlayBilling();
        // The setup code and feature flag live in static fields of BillingClient, and some tests
        // change them, so both are set again before every test.
        BillingClient.setSetupResponseCode(BillingResponseCode.OK);
        BillingClient.setProductDetailsSupported(true);
        // addProduct puts by id, so adding the same two products before each test replaces them
        // rather than growing the catalog; prices are in micros, 1990000 being 1.99.
        BillingClient.addProduct("coins_100", "100 Coins", "A stack of coins", 1990000, "USD");
        BillingClient.addProduct("gems_5", "5 Gems", "A pouch of gems", 4990000, "USD");
    }

    private String last() {
        // Throws IndexOutOfBoundsException when no callback has arrived yet.
        return calls.get(calls.size() - 1);
    }

    private JsonObject lastJson(String callback) {
        String call = last();
        // Precondition: the last call went to the named callback; the call text is the assertion
        // message, so a failure shows what arrived instead.
        assertTrue(call, call.startsWith(callback + "["));
        // Strips "callback[" and the closing "]" to leave the lone argument, so
        // OnPurchaseComplete[{...}] gives {...}; this works only for callbacks whose single
        // argument is a JSON object.
        return JsonParser.parseString(call.substring(callback.length() + 1, call.length() - 1)).getAsJsonObject();
    }

    @Test
    public void initializeCompletesAndChoosesTheProductFormat() {
        // A first argument of true turns on the [GooglePlayBilling] log, as the count at the end
        // of this test shows.
        GooglePlayBilling.Initialize(client, true, false, false);
        assertEquals(List.of("OnInitializeComplete[OK]"), calls);
        assertFalse(GooglePlayBilling.isLegacyProductFormat());
        assertEquals(List.of("Initialize() - INVOKED"), JackpotPartyActivityTest.logs("[GooglePlayBilling]", "Initialize"));

        // The second flag asks for the legacy format and the third overrides it, as the next two
        // checks show.
        GooglePlayBilling.Initialize(client, false, true, false);
        assertTrue(GooglePlayBilling.isLegacyProductFormat());
        GooglePlayBilling.Initialize(client, false, true, true); // force new wins
        assertFalse(GooglePlayBilling.isLegacyProductFormat());

        // With PRODUCT_DETAILS unsupported, isFeatureSupported answers FEATURE_NOT_SUPPORTED, and
        // the legacy format is chosen even with no flag set.
        BillingClient.setProductDetailsSupported(false);
        GooglePlayBilling.Initialize(client, false, false, false);
        assertTrue(GooglePlayBilling.isLegacyProductFormat());
        // Logging off: only the first Initialize logged.
        assertEquals(1, JackpotPartyActivityTest.logs("[GooglePlayBilling]", "Initialize").size());
    }

    @Test
    public void initializeReportsAFailingSetup() {
        BillingClient.setSetupResponseCode(BillingResponseCode.BILLING_UNAVAILABLE);
        GooglePlayBilling.Initialize(client, false, false, false);
        // BILLING_UNAVAILABLE is 3, and the message is the one startConnection gives whenever
        // setup is not OK.
        assertEquals(List.of("OnInitializeFailure[3, Billing setup failed]"), calls);
    }

    @Test
    public void initializeProductsListsTheCatalogInBothFormats() {
        // Gson's JsonParser accepts single quotes. %s takes the productType field, which only the
        // new format carries. The price text comes from getFormattedPrice, so $1.99 assumes a
        // default locale that writes USD that way.
        String coins = "{'productId':'coins_100',%s'title':'100 Coins','description':'A stack of coins','price':'$1.99',"
                + "'price_amount_micro':1990000,'price_currency_code':'USD'}";
        String gems = "{'productId':'gems_5',%s'title':'5 Gems','description':'A pouch of gems','price':'$4.99',"
                + "'price_amount_micro':4990000,'price_currency_code':'USD'}";
        String type = "'productType':'inapp',";

        GooglePlayBilling.Initialize(client, false, false, false);
        GooglePlayBilling.InitializeProducts("coins_100,gems_5");
        // JsonObject equality ignores key order but JsonArray equality does not, so the products
        // must come back in the order requested.
        assertEquals(JsonParser.parseString("{'skus':[" + String.format(coins, type) + "," + String.format(gems, type)
                + "],'legacy':false}"), lastJson("OnInitializeProductsComplete"));

        GooglePlayBilling.Initialize(client, false, true, false);
        GooglePlayBilling.InitializeProducts("coins_100,gems_5");
        assertEquals(JsonParser.parseString("{'skus':[" + String.format(coins, "") + "," + String.format(gems, "")
                + "],'legacy':true}"), lastJson("OnInitializeProductsComplete"));
    }

    @Test
    public void purchaseIsUnpaidUntilPaidThenPendingAcknowledgedAndConsumed() {
        // With legacy on, the purchase still goes through the flow and fails with code 1, since no
        // payment was set.
        GooglePlayBilling.Initialize(client, false, true, false);
        GooglePlayBilling.InitializeProducts("coins_100");
        GooglePlayBilling.InitiatePurchase("coins_100");
        assertEquals("OnPurchaseFailure[1, Not paid]", last());

        GooglePlayBilling.Initialize(client, false, false, false);
        GooglePlayBilling.InitializeProducts("coins_100");
        // gems_5 is in the catalog but was not loaded by InitializeProducts, so the purchase fails
        // with code 4 and a message BillingClient never gives, before any flow starts.
        GooglePlayBilling.InitiatePurchase("gems_5"); // not loaded
        assertEquals("OnPurchaseFailure[4, Item has not been registered]", last());
        GooglePlayBilling.InitiatePurchase("coins_100");
        assertEquals("OnPurchaseFailure[1, Not paid]", last());

        // payNextFlow holds for one flow only: launchBillingFlow clears it when it records the
        // purchase.
        BillingClient.payNextFlow();
        GooglePlayBilling.InitiatePurchase("coins_100");
        JsonObject receipt = lastJson("OnPurchaseComplete").getAsJsonArray("purchases").get(0).getAsJsonObject();
        String token = receipt.get("TransactionID").getAsString();
        assertEquals("GooglePlay", receipt.get("Store").getAsString());
        // productId is sent as a JSON array, since Purchase.getProducts returns a list.
        assertEquals("[\"coins_100\"]", receipt.get("productId").toString());
        // 1 is PurchaseState.PURCHASED, the only state a Purchase here reports.
        assertEquals(1, receipt.get("purchaseState").getAsInt());
        assertEquals(token, JsonParser.parseString(receipt.get("originalJson").getAsString()).getAsJsonObject().get("purchaseToken").getAsString());

        GooglePlayBilling.GetPendingPurchases();
        // contains, not equals: BillingClient holds owned purchases statically, so others may be
        // listed too.
        assertTrue(lastJson("OnGetPendingPurchasesComplete").getAsJsonArray("purchases").contains(receipt));
        GooglePlayBilling.AcknowledgePurchase(token);
        assertEquals("OnAcknowledgePurchaseComplete[]", last());
        // An unknown token gives ITEM_NOT_OWNED, code 8, with the token in the message.
        GooglePlayBilling.AcknowledgePurchase("unknown-token");
        assertEquals("OnAcknowledgePurchaseFailure[8, Not owned: unknown-token]", last());
        // Consuming removes the token from the owned purchases, unlike acknowledging, so a second
        // consume fails with code 8.
        GooglePlayBilling.ConsumePurchase(token);
        assertEquals("OnConsumeComplete[" + token + "]", last());
        GooglePlayBilling.ConsumePurchase(token);
        assertEquals("OnConsumeFailure[8, Not owned: " + token + "]", last());
    }

    @Test
    public void logOutEndsTheConnectionAndEmptiesTheProducts() {
        GooglePlayBilling.Initialize(client, false, false, false);
        GooglePlayBilling.InitializeProducts("coins_100");
        // Taken before LogOut so the readiness check is on the client that was connected.
        BillingClient billing = GooglePlayBilling.getBilling();
        GooglePlayBilling.LogOut();
        assertFalse(billing.isReady());
        GooglePlayBilling.InitiatePurchase("coins_100");
        // LogOut also drops the loaded products: this failure is code 4 from GooglePlayBilling's
        // own check, not from a flow.
        assertEquals("OnPurchaseFailure[4, Item has not been registered]", last());
    }

    @Test
    public void serviceLossReachesTheClient() {
        GooglePlayBilling.Initialize(client, false, false, false);
        // dropService calls the listener kept by startConnection, which reaches the proxy as a
        // call with no arguments.
        GooglePlayBilling.getBilling().dropService();
        assertEquals("OnServiceDisconnect[]", last());
    }
}
