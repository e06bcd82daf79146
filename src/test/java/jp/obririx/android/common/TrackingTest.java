/*
 * Runs Tracking through GameActivity's lifecycle and checks what reaches the Adjust classes. This
 * covers the sandbox config, the start event, the adid and Android ID, and mapped events carrying
 * the user ID. It also covers a new session on resume, opened deep links and the third-party
 * sharing switches. Tracking does its work on its own thread, so each check waits through await.
 */
package jp.obririx.android.common;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.epicgames.ue4.GameActivity;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Tracking through the Adjust stand-in, as GameActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /** Tracking hands its work to its own thread; wait for what it leaves in the stand-in. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Waits at most five seconds, polling every 10 ms, and fails with "timed out" once the
        // deadline passes.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void startEventsIdsDeepLinksAndSharing() throws Exception {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        await(() -> !Tracking.getAdjustId().isEmpty());
        assertEquals(Adjust.getAdid(), Tracking.getAdjustId());
        assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, Adjust.config.environment);
        assertTrue(Adjust.events.stream().anyMatch(e -> e.eventToken.equals("8phn6s")));
        assertEquals(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID), Tracking.getAndroidId());

        // Clears events from startup so that indices 0 and 1 are the ones sent below.
        Adjust.events.clear();
        // The event sent before setUserId has no callback parameters. The event sent after it
        // carries open_user_id "u1".
        Tracking.sendEventToAdjust(activity, 0);
        Tracking.setUserId(activity, "u1");
        Tracking.sendEventToAdjust(activity, 1);
        Tracking.sendEventToAdjust(activity, 7); // not mapped: dropped
        await(() -> Adjust.events.size() == 2);
        AdjustEvent register = Adjust.events.get(0), tutorial = Adjust.events.get(1);
        assertEquals("wp8hmr", register.eventToken);
        assertTrue(register.callbackParameters.isEmpty());
        assertEquals("l79pto", tutorial.eventToken);
        assertEquals("u1", tutorial.callbackParameters.get("open_user_id"));

        // Pausing clears resumed, and resuming must add exactly one session to the count taken
        // beforehand.
        int sessions = Adjust.sessionCount;
        controller.pause();
        await(() -> !Adjust.resumed);
        controller.resume();
        await(() -> Adjust.sessionCount == sessions + 1);

        Uri link = Uri.parse("pesan://open?id=5");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, link));
        await(() -> Adjust.openedUrls.contains(link));
        assertTrue(Adjust.receiveDeferredDeeplink(Uri.parse("pesan://deferred")));

        // These calls are checked straight away, without await, so they take effect on the calling
        // thread.
        Tracking.disableThirdPartySharing();
        assertEquals(Boolean.FALSE, Adjust.thirdPartySharing);
        Tracking.trackThirdPartySharing();
        assertEquals(Boolean.TRUE, Adjust.thirdPartySharing);
    }
}
