/*
 * Stand-in for the device's launcher: starts GameActivity under Robolectric, as a tap on the app's
 * icon would, runs it through its lifecycle, and prints what it did; each call into the native
 * engine is printed by the shadows in this folder as it happens.
 */
package jp.obririx.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

public final class Launcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() {
            System.out.println("== start: GameActivity created, started and resumed");
            ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            GameActivity activity = controller.get();
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            for (NotificationChannel channel : nm.getNotificationChannels()) {
                System.out.println("notification channel: " + channel.getId() + " \"" + channel.getName() + "\"");
            }
            System.out.println("billing connection state: " + activity.getConnectionState());
            System.out.println("== pause, resume");
            controller.pause().resume();
            System.out.println("== close");
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== native calls in all: " + NativeCalls.names().size());
        }
    }
}
