/*
 * Launches the activity, sets up billing through it and calls Initialize once with a printing
 * proxy; nothing is asserted, and the printed output is the result.
 */
package com.evnerel.jpplugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.Arrays;

// The start: does Unity's part and no more. Android (Robolectric) launches JackpotPartyActivity, then
// the game's C# side hands in its GooglePlayBillingProxy, here one that prints each callback.
// Run with: mvn -B test -Dtest=UnityHostExample
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        ShadowLog.stream = System.out; // the Unity, Teak and activity log lines
        JackpotPartyActivity activity = JackpotPartyActivityTest.launch().get();
        activity.initializeGooglePlayBilling();
        GooglePlayBillingProxy client = (GooglePlayBillingProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GooglePlayBillingProxy.class}, (proxy, method, args) -> {
                    // A callback with no arguments prints (); others print their argument list,
                    // such as [OK].
                    System.out.println("GooglePlayBillingProxy." + method.getName() + (args == null ? "()" : Arrays.asList(args)));
                    return null;
                });
        // The first argument true turns on the [GooglePlayBilling] log lines; no products are
        // added, so only initialization runs.
        GooglePlayBilling.Initialize(client, true, false, false);
    }
}
