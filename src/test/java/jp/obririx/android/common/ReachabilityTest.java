/*
 * Checks Reachability against ConnectivityManager shadow states: an active Wi-Fi network,
 * Robolectric's default cellular network, and no default network. It covers canUseWiFi and the
 * "ACTIVENETWORK:… WIFI:… CELLULAR:… ETHERNET:…" summary string.
 */
package jp.obririx.android.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ReachabilityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);

    @Test
    public void wifiActive() {
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertTrue(Reachability.canUseWiFi(context));
        assertEquals("ACTIVENETWORK:WIFI WIFI:OK CELLULAR:OK ETHERNET:NG", Reachability.getCurrentNetworkInfo(context));
    }

    @Test
    public void cellularActiveThenNoNetwork() {
        // With no setup the shadow's active network is cellular, so Wi-Fi is not usable.
        assertFalse(Reachability.canUseWiFi(context));
        // WIFI:OK and CELLULAR:OK appear whichever network is active, so those fields do not
        // follow the active network.
        assertEquals("ACTIVENETWORK:CELLULAR WIFI:OK CELLULAR:OK ETHERNET:NG", Reachability.getCurrentNetworkInfo(context));

        shadowOf(cm).setDefaultNetworkActive(false);
        assertFalse(Reachability.canUseWiFi(context));
        // With no default network active the summary is the empty string.
        assertEquals("", Reachability.getCurrentNetworkInfo(context));
    }
}
