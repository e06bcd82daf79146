/*
 * Checks AndroidUtil's screen and process controls on a GameActivity under Robolectric: the
 * keep-screen-on window flag, sending the task to the back, killing the process, and a reboot that
 * restarts the activity once it is destroyed. PesReboot leaves the static RebootFlag set, so the
 * @After method resets it to false by reflection. Without that reset, a plain close in a later
 * test would also restart and kill.
 */
package jp.obririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;
import android.view.WindowManager;

import com.epicgames.ue4.GameActivity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ScreenAndAppControlTest {

    /** PesReboot's flag lives for the process; a later test's process has none. */
    @After
    public void forgetReboot() throws Exception {
        // getDeclaredField throws NoSuchFieldException if RebootFlag is renamed, and every test in
        // the class then fails at teardown.
        Field flag = AndroidUtil.class.getDeclaredField("RebootFlag");
        flag.setAccessible(true);
        flag.set(null, false);
    }

    /**
     * Reads the bit from the window's current layout params, so it sees only a change that has
     * been applied, not one still queued.
     */
    private static boolean keepsScreenOn(GameActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void keepsTheScreenOnAndOffStopsToBackgroundAndExits() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The engine calls from its own thread; the flag changes on the UI thread.
        Thread engine = new Thread(() -> AndroidUtil.KeepScreenON(activity));
        // Joining ensures KeepScreenON has returned before the check, yet the flag is still clear
        // because the change waits on the main looper.
        engine.start();
        engine.join();
        assertFalse(keepsScreenOn(activity));
        // Running the paused main looper applies the posted change.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keepsScreenOn(activity));
        // Called here on the test's main thread, KeepScreenOFF takes effect with no idle.
        AndroidUtil.KeepScreenOFF(activity);
        assertFalse(keepsScreenOn(activity));

        // PesStop only moves the task back; the activity is not finishing.
        AndroidUtil.PesStop(activity);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        AndroidUtil.PesExit(activity);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void onlyARebootRestartsTheGameWhenItIsDestroyed() {
        // A close without PesReboot: destroying starts no activity and kills nothing.
        ActivityController<GameActivity> closed = Robolectric.buildActivity(GameActivity.class).setup();
        closed.pause().stop().destroy();
        assertNull(shadowOf(closed.get()).getNextStartedActivity());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // PesReboot finishes the activity at once, but the restart and the kill happen only when
        // it is destroyed.
        AndroidUtil.PesReboot(game.get());
        assertTrue(game.get().isFinishing());
        game.pause().stop().destroy();
        assertEquals(GameActivity.class.getName(), shadowOf(game.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
