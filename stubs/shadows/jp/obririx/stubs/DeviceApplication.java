/*
 * Stand-in for what a device has before the app starts and Robolectric lacks: the settings
 * provider's ANDROID_ID, a 64-bit hex number made once for this device, and a shared storage
 * (with the app's OBB dir).
 */
package jp.obririx.stubs;

import android.app.Application;
import android.provider.Settings;

import java.util.Random;

import org.robolectric.shadows.ShadowEnvironment;

public class DeviceApplication extends Application {
    /**
     * New each run; a device keeps ANDROID_ID across app launches.
     */
    private static final String ANDROID_ID = Long.toHexString(new Random().nextLong());

    @Override
    public void onCreate() {
        super.onCreate();
        ShadowEnvironment.addExternalDir("emulated");
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }
}
