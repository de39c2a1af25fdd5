/*
 * Launches JackpotPartyActivity through Robolectric as Android would, then checks what it leaves
 * behind. The checks cover ShadowLog entries for Teak, Unity and the activity, shadow state for
 * permissions, backup and task moves, and the ANRWatchDog threads it starts. launch() and logs()
 * are also used by the billing test and UnityHostExample. Work that the activity posts to the main
 * thread runs only when a test idles the main looper, so such tests idle it before asserting.
 */
package com.evnerel.jpplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.github.anrwatchdog.ANRWatchDog;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class JackpotPartyActivityTest {
    // Launches the activity that the manifest names as the launcher, as Android does.
    static ActivityController<JackpotPartyActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The package's launch intent resolves to whichever activity the manifest marks as
        // launcher; the assertion fails if that is not JackpotPartyActivity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(JackpotPartyActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // tests see it as a running foreground activity.
        return Robolectric.buildActivity(JackpotPartyActivity.class, intent).setup();
    }

    // The messages logged under a tag: "Unity" holds the traffic to the game.
    static List<String> logs(String tag, String prefix) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // An empty prefix matches every message, since startsWith("") is always true; lines
            // come back in log order.
            if (item.msg.startsWith(prefix)) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    private static void idleMainLooper() {
        // Runs every task that is due on the paused main looper, including ones posted from other
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchFromManifestLogsTheIntentAndInitializesTeakAndUnity() {
        JackpotPartyActivity activity = launch().get();
        // Launch sets UnityPlayer.currentActivity to this activity.
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals(1, logs("JackpotPartyActivity", "onCreate - Intent: ").size());
        // Teak is set up once, in this order: onCreate with the activity, then TeakUnity.
        assertEquals(List.of("Teak.onCreate(JackpotPartyActivity)", "TeakUnity.initialize()"), logs("Teak", ""));

        // Request code 7 and RESULT_OK, which is -1, so the forwarded call logs as (7, -1).
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        assertEquals("Teak.onActivityResult(7, -1)", logs("Teak", "Teak.onActivityResult").get(0));
    }

    @Test
    public void withoutMetaDataTeakIsSkipped() {
        Context context = RuntimeEnvironment.getApplication();
        // With no meta-data at launch, neither the setup nor the forwarded onActivityResult leaves
        // any Teak line.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = null;
        JackpotPartyActivity activity = launch().get();
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        assertEquals(List.of(), logs("Teak", ""));
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void newIntentBecomesTheActivityIntent() {
        ActivityController<JackpotPartyActivity> controller = launch();
        Intent intent = new Intent("com.evnerel.jpplugins.PUSH");
        // newIntent delivers onNewIntent; assertSame shows the activity keeps that very intent as
        // its own.
        controller.newIntent(intent);
        assertSame(intent, controller.get().getIntent());
    }

    // Watchdogs of earlier launches may report at any time: look for the stall among the new reports.
    private static boolean reportsTheStall(String method, int before) {
        // Reports arrive as JPClientView.<method> lines under the Unity tag and carry the stalled
        // thread's stack text.
        List<String> reports = logs("Unity", "JPClientView." + method);
        // Only reports from index before on are checked: with before 2 and 4 reports, indexes 2
        // and 3. JackpotPartyActivity$1 is the first anonymous class in JackpotPartyActivity,
        // whose run frame marks the stall.
        return reports.subList(before, reports.size()).stream().anyMatch(report -> report.contains("JackpotPartyActivity$1.run"));
    }

    @Test
    public void causeAnrIsReportedToUnityWithTheStallsStackTrace() {
        launch();
        // Counts taken before the stall, so reports already logged are skipped.
        int small = logs("Unity", "JPClientView.HandleSmallAnr").size();
        int medium = logs("Unity", "JPClientView.HandleMediumAnr").size();
        JackpotPartyActivity.CauseANR();
        idleMainLooper(); // runs the 6 s stall on the main thread
        // Both the small and the medium report must name the stall's frame.
        assertTrue(reportsTheStall("HandleSmallAnr", small));
        assertTrue(reportsTheStall("HandleMediumAnr", medium));
    }

    private static Set<Thread> watchdogs() {
        // getAllStackTraces gives every live thread; copying into a HashSet lets removeIf trim it
        // to ANRWatchDog threads.
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(thread -> !(thread instanceof ANRWatchDog));
        return threads;
    }

    @Test
    public void destroyingTheActivityStopsItsWatchdogs() throws InterruptedException {
        // Watchdogs from launches in earlier tests may still be alive, so only those that appear
        // during this launch are counted.
        Set<Thread> before = watchdogs();
        ActivityController<JackpotPartyActivity> controller = launch();
        Set<Thread> started = watchdogs();
        started.removeAll(before);
        // Each launch starts three.
        assertEquals(3, started.size());
        controller.destroy();
        for (Thread thread : started) {
            // Waits up to 2 s for each to finish, then requires it to be dead.
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void permissionRequestIsOutUntilItsResultArrives() {
        JackpotPartyActivity activity = launch().get();
        // True before any request has been made.
        assertTrue(activity.HasPermissionsRequestFinished());
        String[] permissions = {"android.permission.POST_NOTIFICATIONS"};
        JackpotPartyActivity.RequestPermissons(permissions);
        assertFalse(activity.HasPermissionsRequestFinished());
        // assertEquals on arrays compares references, so this checks that the very array passed in
        // was requested.
        assertEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A denial ends the request as well: finishing depends on the result arriving, not on what
        // it grants.
        activity.onRequestPermissionsResult(0, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.HasPermissionsRequestFinished());
    }

    @Test
    public void filesDirIsTheAppsAbsoluteFilesDirectory() {
        JackpotPartyActivity activity = launch().get();
        // Compared as an absolute path string.
        assertEquals(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath(), activity.GetFilesDir());
    }

    @Test
    public void orientationFollowsTheConfiguration() {
        ActivityController<JackpotPartyActivity> controller = launch();
        // Robolectric's default qualifiers give a portrait configuration.
        assertTrue(controller.get().IsDevicePortrait());
        assertFalse(controller.get().IsDeviceLandscape());
        // +land adds landscape to the current qualifiers; configurationChange then passes the new
        // configuration to the activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertTrue(controller.get().IsDeviceLandscape());
        assertFalse(controller.get().IsDevicePortrait());
    }

    @Test
    public void androidIdIsTheSecureSetting() {
        JackpotPartyActivity activity = launch().get();
        // Written through the activity's content resolver, so the getter must read the same secure
        // setting.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", activity.getAndroidId());
    }

    @Test
    public void dataUpdatedSchedulesABackup() {
        JackpotPartyActivity activity = launch().get();
        JackpotPartyActivity.DataUpdated();
        // A fresh BackupManager's shadow reports the changed flag, so the static call reached the
        // backup service.
        assertTrue(shadowOf(new BackupManager(activity)).isDataChanged());
    }

    @Test
    public void backButtonDialogAnswersConfirmCancelAndDismiss() {
        launch();
        // 0 is not a DialogInterface button constant, so here it selects cancelling the dialog
        // instead of pressing a button.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, 0}) {
            JackpotPartyActivity.ShowBackButtonConfirmDialog("Leave?", "Your spins are saved.");
            // Each pass shows a new dialog, so the latest is the one just shown.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            if (button == 0) {
                dialog.cancel(); // back or an outside tap
            } else {
                dialog.getButton(button).performClick();
            }
            // Runs anything the answer posted to the main looper before the next dialog.
            idleMainLooper();
        }
        // The positive button answers 1; the negative button and a cancel both answer 0.
        assertEquals(List.of("JPClientView.HandleAndroidBackButtonCallback(1)", "JPClientView.HandleAndroidBackButtonCallback(0)",
                "JPClientView.HandleAndroidBackButtonCallback(0)"), logs("Unity", "JPClientView.HandleAndroidBackButtonCallback"));
    }

    @Test
    public void moveAppToBackgroundRunsOnTheUiThread() throws InterruptedException {
        JackpotPartyActivity activity = launch().get();
        // Called from a thread other than the main one.
        Thread caller = new Thread(JackpotPartyActivity::MoveAppToBackground);
        caller.start();
        caller.join();
        // After the caller has finished, the move is still pending: it was posted to the main
        // looper rather than made on the caller's thread.
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        idleMainLooper();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
