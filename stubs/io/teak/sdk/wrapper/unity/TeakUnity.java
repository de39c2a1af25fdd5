// Stand-in for the Teak SDK's Unity wrapper, which is not served: it logs the call under the tag
// "Teak" and does nothing else.
package io.teak.sdk.wrapper.unity;

import android.util.Log;

public class TeakUnity {
    public static void initialize() {
        Log.i("Teak", "TeakUnity.initialize()");
    }
}
