/*
 * Robolectric tests of GetDeviceHash. The device string is Build.SERIAL followed by a MAC address
 * taken from the host's interfaces, or ANDROID_ID alone when the serial is UNKNOWN.
 */
package jp.obririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GetDeviceHashTest {

    @Test
    public void serialWithWlanOrEthMacAppended() {
        Activity activity = GameStart.launch();
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "ABC123"); // reset after each test

        // The host's own interfaces: wlan0 wins, eth0 is the fallback.
        Map<String, String> macs = GetDeviceHash.getMacAddress();
        for (String mac : macs.values()) {
            // Each MAC must be upper-case hex pairs joined by colons, or empty.
            assertTrue(mac, mac.matches("([0-9A-F]{2}(:[0-9A-F]{2})*)?"));
        }
        // A present but empty wlan0 falls through to eth0, and with no eth0 the MAC is the empty
        // string.
        String mac = macs.containsKey("wlan0") && !macs.get("wlan0").isEmpty() ? macs.get("wlan0")
                : macs.containsKey("eth0") ? macs.get("eth0") : "";

        assertEquals(mac, GetDeviceHash.getMacAddressStringOS6());
        // The result is the serial followed directly by the MAC, with no separator between them.
        assertEquals("ABC123" + mac, new GetDeviceHash().get(activity, "salt"));
    }

    @Test
    public void unknownSerialFallsBackToAndroidId() {
        Activity activity = GameStart.launch();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "UNKNOWN");

        // With serial UNKNOWN no MAC is appended, and the result is the ANDROID_ID alone.
        assertEquals("a1b2c3d4", new GetDeviceHash().get(activity, "salt"));
    }
}
