/*
 * Robolectric tests of DeviceInfo's locale code, total memory and dark-mode check. The resource
 * qualifiers and the ActivityManager shadow supply the device state.
 */
package jp.obririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    @Config(qualifiers = "ja-rJP-night")
    public void localeMemoryAndDarkMode() {
        Activity activity = GameStart.launch();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 3L << 30 is 3 GiB, 3221225472 bytes; the long shift keeps it beyond int range.
        info.totalMem = 3L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);

        // The ja-rJP qualifiers yield the language and region joined by an underscore.
        assertEquals("ja_JP", DeviceInfo.getLocaleCode());
        assertEquals(3L << 30, DeviceInfo.getTotalMemory(activity));
        assertTrue(DeviceInfo.IsDarkMode(activity));
    }

    @Test
    public void lightAndUndefinedNightModeAreNotDark() {
        Activity activity = GameStart.launch();
        assertFalse(DeviceInfo.IsDarkMode(activity));

        Configuration undefined = new Configuration(activity.getResources().getConfiguration());
        // UI_MODE_NIGHT_UNDEFINED must count as not dark, just like the default light mode checked
        // above.
        undefined.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_UNDEFINED;
        assertFalse(DeviceInfo.IsDarkMode(activity.createConfigurationContext(undefined)));
    }
}
