/*
 * Stand-in for what a device has before the app starts and Robolectric lacks: the settings
 * provider's ANDROID_ID, a 64-bit hex number made once for this device.
 */
package jp.obririx.stubs;

import android.app.Application;
import android.provider.Settings;

import java.util.Random;

public class DeviceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        if (Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID,
                    Long.toHexString(new Random().nextLong()));
        }
    }
}
