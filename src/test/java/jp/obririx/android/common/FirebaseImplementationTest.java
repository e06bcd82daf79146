/*
 * Tests FirebaseImplementation's build switch and the Crashlytics wrapper against the
 * FirebaseCrashlytics instance; the test reads its collectionEnabled, customKeys and logs fields
 * directly. On a dev build the wrapper's key and log calls store nothing. Putting MasterBuild
 * meta-data of "1" and running onCreate again turns collection on, after which keys and logs are
 * kept.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.epicgames.ue4.GameActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Collections;

import jp.obririx.stubs.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Firebase start and Crashlytics. Only the first test turns on a Master build, after its dev-build
 * checks: that turns Firebase logging off for the rest of the process.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseImplementationTest {
    /**
     * Builds and fully sets up a GameActivity. Other tests in this package share it through a
     * static import.
     */
    static GameActivity launch() {
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /**
     * Returns the installed package's live application meta-data, so a value put here is what the
     * next FirebaseImplementation.onCreate reads.
     */
    private static Bundle metaData(Activity a) {
        return shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).applicationInfo.metaData;
    }

    @Test
    public void crashlyticsCollectsOnlyOnMasterBuild() {
        GameActivity activity = launch();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        assertFalse(FirebaseImplementation.isMasterBuild());
        boolean devLogged = false;
        for (Object[] call : NativeCalls.of("Logger.PrintNative")) {
            // The dev-build line, which says collection is done only on Master builds, is matched
            // as a substring of any recorded message.
            devLogged |= ((String) call[1]).contains("Crashlytics / 情報収集はMasterビルド以外は行いません");
        }
        assertTrue(devLogged);
        // On a dev build these calls reach nothing: collection stays off and no key is stored.
        FirebaseCrashlyticsImpl.enableCustomLogging();
        FirebaseCrashlyticsImpl.setCustomKeyString("stage", "1-1");
        assertFalse(crashlytics.collectionEnabled);
        assertTrue(crashlytics.customKeys.isEmpty());

        metaData(activity).putString("MasterBuild", "1");
        // onCreate runs again by hand; the MasterBuild value is read at this call, not only at
        // launch.
        FirebaseImplementation.onCreate(activity);
        assertTrue(FirebaseImplementation.isMasterBuild());
        assertTrue(crashlytics.collectionEnabled);
        FirebaseCrashlyticsImpl.setCustomKeyString("stage", "2-3");
        FirebaseCrashlyticsImpl.setCustomLog("boss reached");
        // Only the key set after the switch is present; the earlier "1-1" was never stored.
        assertEquals(Collections.singletonMap("stage", "2-3"), crashlytics.customKeys);
        assertEquals(Collections.singletonList("boss reached"), crashlytics.logs);
        try {
            // forceCrash throws a RuntimeException with a fixed message.
            FirebaseCrashlyticsImpl.forceCrash();
            fail();
        } catch (RuntimeException e) {
            assertEquals("Test Crash for Firebase Crashlytics", e.getMessage());
        }
    }

    @Test
    public void unreadableMasterBuildCountsAsDev() {
        GameActivity activity = launch();
        // "yes" leaves the build as dev; only "1" is shown turning it on.
        metaData(activity).putString("MasterBuild", "yes");
        FirebaseImplementation.onCreate(activity);
        assertFalse(FirebaseImplementation.isMasterBuild());
    }
}
