package jp.obririx;

import android.provider.Settings;

import com.epicgames.ue4.GameActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** GameActivity as the app starts it, on a device with an ANDROID_ID (Tracking.initialize reads it; Robolectric has none). */
public final class GameStart {
    private GameStart() {}

    public static GameActivity launch() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e");
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }
}
