// Stand-in for the Teak SDK (marketing and push service), which is not served: it logs each call
// under the tag "Teak" and does nothing else.
package io.teak.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class Teak {
    public static void onCreate(Activity activity) {
        Log.i("Teak", "Teak.onCreate(" + activity.getClass().getSimpleName() + ")");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("Teak", "Teak.onActivityResult(" + requestCode + ", " + resultCode + ")");
    }
}
