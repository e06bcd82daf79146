/*
 * Robolectric tests of PermissionRequest, which asks for storage access on API 23 to 32 and for
 * notifications from API 33. PermissionRequestCheck is polled, and each call moves a static step
 * machine along. It first requests the permissions, and after a denial it either opens the app
 * settings or shows an app dialog offering Settings or Skip, until the permissions are held. setUp
 * resets those statics, and each test sets SDK_INT by reflection, which is restored afterwards.
 */
package jp.obririx;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.epicgames.ue4.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {
    /**
     * Request code for both the storage request and the settings screen; onActivityResult answers
     * false for any other code.
     */
    private static final int CODE = 10573;
    private static final String[] STORAGE = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
    /**
     * Captured per instance before any test changes SDK_INT, so restoreSdk can put it back.
     */
    private final int realSdk = Build.VERSION.SDK_INT;
    private GameActivity activity;

    @Before
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setUp() {
        activity = GameStart.launch();
        // The flow keeps its state in statics, which outlive one test.
        Class step = ReflectionHelpers.loadClass(getClass().getClassLoader(), "jp.obririx.PermissionRequest$STEP");
        ReflectionHelpers.setStaticField(PermissionRequest.class, "ShowDialogStep", Enum.valueOf(step, "CHECK"));
        ReflectionHelpers.setStaticField(PermissionRequest.class, "OnceRequested", false);
        ReflectionHelpers.setStaticField(PermissionRequest.class, "PermResult", false);
    }

    @After
    public void restoreSdk() {
        sdk(realSdk);
    }

    private static void sdk(int level) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
    }

    private boolean check() {
        boolean held = PermissionRequest.PermissionRequestCheck(activity);
        // Idling runs whatever the check posted to the main thread, such as a dialog or an
        // activity start, before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return held;
    }

    private ShadowActivity.IntentForResult nextStarted() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric also starts its permission controller for a system request.
        if (started != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction())) {
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        return started;
    }

    /**
     * The settings intent names the package as a package: URI, so the details screen opens for
     * this app.
     */
    private void assertAppSettings(ShadowActivity.IntentForResult started) {
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
        assertEquals("package:jp.obririx.pesan", started.intent.getDataString());
        assertEquals(CODE, started.requestCode);
    }

    @Test
    public void storageRequestDeniedForGoodOpensSettingsThenHolds() {
        sdk(30);
        // The first check requests nothing; the request goes out on the second.
        assertFalse(check());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(check());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(CODE, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);

        // Denied with "don't ask again": no rationale, so the next step opens the settings.
        activity.onRequestPermissionsResult(CODE, STORAGE, DENIED);
        assertFalse(check());
        ShadowActivity.IntentForResult settings = nextStarted();
        assertAppSettings(settings);
        // Neither this check nor the one after the result starts another activity, as the null at
        // the end shows.
        assertFalse(check());

        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // The result is RESULT_CANCELED, yet the next check answers true, so the outcome comes
        // from the granted permissions and not from the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(check());
        assertNull(nextStarted());
    }

    @Test
    public void deniedOnceThenAppDialogOffersSettingsOrSkip() {
        sdk(30);
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // A rationale flag means the system could still ask the user, so the denial leads to the
        // app's own dialog instead of the settings.
        for (String p : STORAGE) {
            pm.setShouldShowRequestPermissionRationale(p, true);
        }
        check();
        check();
        activity.onRequestPermissionsResult(CODE, STORAGE, DENIED);
        assertFalse(check()); // the system could still ask: no settings yet
        assertNull(nextStarted());

        // The next check shows the app's dialog, which can't be dismissed by back or by touching
        // outside it.
        assertFalse(check());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Storage access for pesan is off. To let pesan save its data, allow storage in the settings.",
                shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = nextStarted();
        assertAppSettings(settings);

        // Coming back from settings still denied brings the dialog again, used this time for its
        // Skip button.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertFalse(check());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Skip", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Skip ends the app: the process is killed.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void outsideApi23To32StorageIsNotAsked() {
        // 22 is below API 23 and 33 is above 32, so storage is reported as held and no request is
        // made.
        for (int level : new int[]{22, 33}) {
            sdk(level);
            assertTrue(check());
        }
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void settingsFallBackToGeneralScreen() throws Exception {
        // checkActivities makes a start fail unless an activity resolves, and only the general
        // settings screen is registered, so the app details intent fails and ShowSettings falls
        // back.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName general = new ComponentName("com.android.settings", "com.android.settings.Settings");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(general);
        IntentFilter filter = new IntentFilter(Settings.ACTION_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(general, filter);

        PermissionRequest.ShowSettings(activity);

        ShadowActivity.IntentForResult started = nextStarted();
        assertEquals(Settings.ACTION_SETTINGS, started.intent.getAction());
        assertEquals(CODE, started.requestCode);
        // A result for any code other than CODE is not claimed.
        assertFalse(PermissionRequest.onActivityResult(CODE + 1));
    }

    @Test
    public void notificationPermissionFromApi33() {
        // This runs at the default SDK level, which must be 33 or higher for these assertions to
        // hold.
        assertTrue(PermissionRequest.IsNotificationPermissionNeeded(activity));
        assertFalse(PermissionRequest.IsNotificationPermissionGranted(activity));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true);
        assertTrue(PermissionRequest.ShouldShowRequestNotificationPermissionRationale(activity));

        assertTrue(PermissionRequest.PushNotifyConfirmSystemDialogDisp(activity));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The notification request uses request code 1, not CODE.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        assertTrue(PermissionRequest.IsNotificationPermissionGranted(activity));
        // Once the permission is granted, no rationale is reported even though the rationale flag
        // is still set.
        assertFalse(PermissionRequest.ShouldShowRequestNotificationPermissionRationale(activity));
    }

    @Test
    public void notificationPermissionNotNeededBeforeApi33() {
        sdk(32);
        // Below 33, notifications count as granted without asking, and
        // PushNotifyConfirmSystemDialogDisp returns false with no request made.
        assertFalse(PermissionRequest.IsNotificationPermissionNeeded(activity));
        assertTrue(PermissionRequest.IsNotificationPermissionGranted(activity));
        assertFalse(PermissionRequest.ShouldShowRequestNotificationPermissionRationale(activity));
        assertFalse(PermissionRequest.PushNotifyConfirmSystemDialogDisp(activity));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
