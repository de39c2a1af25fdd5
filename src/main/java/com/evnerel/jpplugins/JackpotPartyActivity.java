package com.evnerel.jpplugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;

import androidx.core.app.ActivityCompat;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import io.teak.sdk.Teak;
import io.teak.sdk.wrapper.unity.TeakUnity;

/**
 * Static methods here cast or use UnityPlayer.currentActivity, so they assume this activity is the
 * current one.
 */
public class JackpotPartyActivity extends UnityPlayerActivity {
    private boolean HasRequestPermsReturned;
    private boolean _initializeTeak;
    private ANRWatchDog smallAnrWatchDog, mediumAnrWatchDog, largeAnrWatchDog;

    public static void RequestPermissons(String[] permissions) {
        // We don't know when the permission request call back is, so we need to block c#
        //  in order to prevent an allow permissions from being dismissed prematurely
        // (i.e. in invoking push notification permission and then invoking location permission).
        Activity activity = UnityPlayer.currentActivity;

        ((JackpotPartyActivity) activity).HasRequestPermsReturned = false;
        // Request code 0 is not checked in onRequestPermissionsResult, so any permission result
        // clears the wait.
        ActivityCompat.requestPermissions(activity, permissions, 0);
    }

    /// Set flag to signal that the permission request has finished.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Set for any result, granted or denied. Only completion is tracked.
        HasRequestPermsReturned = true;
    }

    // Returns false while waiting for request callback.
    // This prevents immediate application termination when nested requests are made.
    public boolean HasPermissionsRequestFinished() {
        // This is true from the end of onCreate until a request is made, so polling before any
        // request does not block.
        return HasRequestPermsReturned;
    }

    // Return the location of the internal device local files directory.
    public String GetFilesDir() {
        // Reads the directory from UnityPlayer.currentActivity, not from this instance.
        return UnityPlayer.currentActivity.getFilesDir().getAbsolutePath();
    }

    // Returns true if the device is in landscape mode.
    public boolean IsDeviceLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    // Returns true if the device is portrait mode.
    public boolean IsDevicePortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    // Returns the android ID.
    public String getAndroidId() {
        return Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void initializeGooglePlayBilling(){
        // Must run before GooglePlayBilling.Initialize, which builds its client from appContext.
        GooglePlayBilling.appContext = getApplicationContext();
        GooglePlayBilling.appActivity = this;
    }

    // Blocks the main thread to trigger an ANR.
    public static void CauseANR() {
        // The 6000 ms sleep on the main thread exceeds all three watchdog thresholds (400, 1900
        // and 4000 ms), so each handler should report.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(6000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void DataUpdated() {
        BackupManager bm = new BackupManager(UnityPlayer.currentActivity);
        // This only schedules a backup. Call it after the UUID files are written, since
        // JPSCBackupAgent reads them later.
        bm.dataChanged();
    }

    // method to display back button confirmation dialog.
    public static void ShowBackButtonConfirmDialog(String titleMessage, String bodyMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(UnityPlayer.currentActivity, android.R.style.Theme_Holo_Dialog));
        builder.setTitle(titleMessage);
        builder.setMessage(bodyMessage);

        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Unity receives "1" for Confirm and "0" for Cancel, and also "0" when the dialog
                // is dismissed with back or an outside tap.
                UnityPlayer.UnitySendMessage("JPClientView", "HandleAndroidBackButtonCallback", "1");
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                UnityPlayer.UnitySendMessage("JPClientView", "HandleAndroidBackButtonCallback", "0");
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                 UnityPlayer.UnitySendMessage("JPClientView", "HandleAndroidBackButtonCallback", "0");
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    public static void MoveAppToBackground() {
        // Posted to the UI thread so it works when called from a non-UI thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		UnityPlayer.currentActivity.moveTaskToBack(true);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Start watchdogs that report small, medium and large ANRs to Unity. onDestroy stops them.
        smallAnrWatchDog = new ANRWatchDog(400);
        smallAnrWatchDog.setIgnoreDebugger(true);
        smallAnrWatchDog.setANRListener(new ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(ANRError ANRerror) {
                Log.e("anrwatchdog", "ANR in native code, sending to Unity.");
                UnityPlayer.UnitySendMessage("JPClientView", "HandleSmallAnr", Log.getStackTraceString(ANRerror));
            }
        });
        smallAnrWatchDog.start(); 

        mediumAnrWatchDog = new ANRWatchDog(1900);
        mediumAnrWatchDog.setIgnoreDebugger(true);
        mediumAnrWatchDog.setANRListener(new ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(ANRError ANRerror) {
                Log.e("anrwatchdog", "ANR in native code, sending to Unity.");
                UnityPlayer.UnitySendMessage("JPClientView", "HandleMediumAnr", Log.getStackTraceString(ANRerror));
            }
        });
        mediumAnrWatchDog.start(); 

        largeAnrWatchDog = new ANRWatchDog(4000);
        largeAnrWatchDog.setIgnoreDebugger(true);
        largeAnrWatchDog.setANRListener(new ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(ANRError ANRerror) {
                Log.e("anrwatchdog", "ANR in native code, sending to Unity.");
                UnityPlayer.UnitySendMessage("JPClientView", "HandleLargeAnr", Log.getStackTraceString(ANRerror));
            }
        });
        largeAnrWatchDog.start(); 

        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            Log.d("JackpotPartyActivity", "onCreate - Intent: " + activityIntent.toUri(0));
        } else {
            Log.d("JackpotPartyActivity", "onCreate - Intent == null");
        }

        // Check to see if the application meta-data has a flag to forcibly initialize Teak.
        try {
            // metaData is null when the manifest declares none. The NullPointerException catch
            // then leaves _initializeTeak false, and Teak is skipped.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            _initializeTeak = bundle.getBoolean("initialize_teak");
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.e("JackpotPartyActivity", "Failed to load meta-data, NameNotFound: " + nnfe.getMessage());
        } catch (NullPointerException npe) {
            Log.e("JackpotPartyActivity", "Failed to load meta-data, NullPointer: " + npe.getMessage());
        }

        if (_initializeTeak) {
            // Keep this order: Teak.onCreate runs before super.onCreate, and TeakUnity.initialize
            // runs after it.
            Teak.onCreate(this);
        }

        // call UnityPlayerActivity.onCreate()
        super.onCreate(savedInstanceState);

        if (_initializeTeak) {
            TeakUnity.initialize();
        }
    
        // Starts true so HasPermissionsRequestFinished does not report a wait before any request
        // is made.
        HasRequestPermsReturned = true; 
    }

    @Override
    protected void onDestroy() {
        smallAnrWatchDog.interrupt();
        mediumAnrWatchDog.interrupt();
        largeAnrWatchDog.interrupt();
        super.onDestroy();
    }

    // Unity App Overrides.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("JackpotPartyActivity", "onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode + "\nIntent: " + (data != null ? data.toUri(0) : "null"));
        if (_initializeTeak) {
            Teak.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("JackpotPartyActivity", "onNewIntent - Intent: " + (intent != null ? intent.toUri(0) : "null"));
        super.onNewIntent(intent);
        // Without setIntent, a later getIntent() would still return the launch intent rather than
        // this one.
        setIntent(intent);
    }

  
}
