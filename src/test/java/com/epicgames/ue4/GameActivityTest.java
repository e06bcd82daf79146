/*
 * Launches GameActivity with a deep-link intent under Robolectric. Through recorded native calls
 * it checks that creation set up one notification channel, the id code and billing. It also checks
 * that a pause and resume reach AndroidUtil's callbacks in order.
 */
package com.epicgames.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.List;

import jp.obririx.android.common.KonamiId;
import jp.obririx.stubs.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void startReachesEachHook() {
        NativeCalls.clear();
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("pes://app/konamiid?code=abc"));
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, launch).setup();
        // Idling the main looper runs anything the hooks posted to the main thread during setup
        // before the assertions read its effects.
        shadowOf(Looper.getMainLooper()).idle();
        GameActivity activity = controller.get();

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, nm.getNotificationChannels().size());
        assertEquals("abc", KonamiId.getCode());
        List<Object[]> setup = NativeCalls.of("KonamiIabBaseNativeActivity.nativeKonamiIabInitializationFinished");
        assertEquals(1, setup.size());
        assertEquals(true, setup.get(0)[0]);

        controller.pause().resume();
        List<String> names = NativeCalls.names();
        // indexOf finds the first pause and lastIndexOf the latest resume, so this holds only if
        // the pause was recorded before the second resume.
        assertTrue(names.indexOf("AndroidUtil.OnPauseCallback") < names.lastIndexOf("AndroidUtil.OnResumeCallback"));
        // Two resumes: one from setup and one after the pause.
        assertEquals(2, NativeCalls.of("AndroidUtil.OnResumeCallback").size());
    }
}
