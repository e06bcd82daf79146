/*
 * Checks that BroadcastPermitter holds a Wi-Fi multicast lock between EnableBroadcasting and
 * DisableBroadcasting, counted through ShadowWifiManager's active locks. A context with no Wi-Fi
 * service makes EnableBroadcasting log the failure instead of throwing.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obririx.GameStart;
import jp.obririx.stubs.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class BroadcastPermitterTest {

    @Test
    public void enableHoldsTheMulticastLockAndDisableReleasesIt() {
        Activity activity = GameStart.launch();
        ShadowWifiManager wifi = shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE));

        BroadcastPermitter.DisableBroadcasting(activity); // nothing held: no release, no throw
        BroadcastPermitter.EnableBroadcasting(activity);
        // Exactly one lock is held after enabling, and disabling brings the count back to zero.
        assertEquals(1, wifi.getActiveLockCount());
        BroadcastPermitter.DisableBroadcasting(activity);
        assertEquals(0, wifi.getActiveLockCount());
    }

    @Test
    public void noWifiServiceIsLoggedNotThrown() {
        Activity activity = GameStart.launch();
        // Clearing the recorded native calls drops the launch's log lines, so only this call's
        // output is compared.
        NativeCalls.clear();
        // The wrapper returns null for every service name, so the Wi-Fi service lookup yields
        // null.
        BroadcastPermitter.EnableBroadcasting(new ContextWrapper(activity) {
            @Override
            public Object getSystemService(String name) {
                return null;
            }
        });
        List<Object> logs = new ArrayList<Object>();
        for (Object[] call : NativeCalls.of("Logger.PrintNative")) {
            // Only lines with the permitter's tag are kept. The expected text, including its
            // spelling and trailing newlines, must match exactly and in order.
            if (((String) call[1]).startsWith("[PESAM_BroadcastPermitter]")) {
                logs.add(call[0] + " " + call[1]);
            }
        }
        assertEquals(Arrays.asList("3 [PESAM_BroadcastPermitter][NET]Enable Broacasting\n",
                "3 [PESAM_BroadcastPermitter][NET] multicastLock.acquire nullexception!\n"), logs);
    }
}
