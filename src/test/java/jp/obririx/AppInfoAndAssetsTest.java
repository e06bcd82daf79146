/*
 * Robolectric tests of AndroidUtil's read-only queries: package meta-data, app directories,
 * display density, version and name, OBB paths and asset access. Each is checked against what the
 * platform reports, along with the defaults returned for an unknown package or a missing asset.
 */
package jp.obririx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.view.Display;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppInfoAndAssetsTest {

    @Test
    public void appInfoAndPaths() {
        Activity activity = GameStart.launch();
        Display display = activity.getWindowManager().getDefaultDisplay();
        // The X and Y densities differ, so the expected 410 is their mean, (400 + 420) / 2, and
        // not either axis alone.
        shadowOf(display).setXdpi(400f);
        shadowOf(display).setYdpi(420f);
        String obb = activity.getObbDir() + "/";

        assertEquals("308010001", AndroidUtil.getMetaData(activity, "VersionObb0"));
        // A missing key comes back as the four-letter string "null", whereas an unknown package
        // gives an empty string.
        assertEquals("null", AndroidUtil.getMetaData(activity, "NoSuchKey"));
        assertEquals(activity.getFilesDir().getPath(), AndroidUtil.getApplicationDirectory(activity));
        assertEquals(activity.getCacheDir().getPath(), AndroidUtil.getCacheDirectory(activity));
        String external = activity.getExternalFilesDir(null).getPath();
        assertEquals(external, AndroidUtil.getExternalFilesDirectory(activity));
        // The debug directory is the external files directory itself.
        assertEquals(external, AndroidUtil.getDebugDirectory(activity));
        assertEquals(410f, AndroidUtil.getDisplayDPI(activity), 0f);
        assertEquals(35, AndroidUtil.getOSVersion());
        // versionCode 308010001 in the manifest
        assertEquals(80100, AndroidUtil.getAppVersionCode(activity));
        assertEquals("pesan", AndroidUtil.getApplicationName(activity));
        // Expansion paths carry 308010001, the VersionObb0 value, not the 80100 reported as the
        // version code, followed by the package name inside the OBB dir.
        assertEquals(obb + "main.308010001.jp.obririx.pesan.obb", AndroidUtil.getMainExpansionFilePath(activity));
        assertEquals(obb + "patch.308010001.jp.obririx.pesan.obb", AndroidUtil.getPatchExpansionFilePath(activity));
    }

    @Test
    public void unknownPackageGivesEmptyDefaults() {
        Activity activity = GameStart.launch();
        ContextWrapper other = new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "no.such.pkg";
            }
        };
        // The wrapper reports a package that isn't installed, so every package lookup fails and
        // each call returns its empty default.
        assertEquals("", AndroidUtil.getMetaData(other, "VersionObb0"));
        assertEquals(0, AndroidUtil.getAppVersionCode(other));
        assertEquals("", AndroidUtil.getApplicationName(other));
    }

    @Test
    public void assetExistsSizeAndRead() {
        Activity activity = GameStart.launch();
        // The app ships no assets; the platform's own assets are served by the same AssetManager.
        String name = "images/clock_font.png";

        assertTrue(AndroidUtil.isExistAssetFile(activity, name));
        byte[] data = AndroidUtil.AssetFileRead(activity, name);
        // Size and read agree, and the first four bytes are the PNG signature, so the read starts
        // at the file's beginning and covers all of it.
        assertEquals(AndroidUtil.AssetFileSize(activity, name), data.length);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(data, 4));
    }

    @Test
    public void missingAssetGivesFalseZeroAndOneZeroByte() {
        Activity activity = GameStart.launch();
        assertFalse(AndroidUtil.isExistAssetFile(activity, "missing.bin"));
        assertEquals(0, AndroidUtil.AssetFileSize(activity, "missing.bin"));
        // A missing asset reads as a single zero byte rather than an empty array or null, while
        // its size is 0.
        assertArrayEquals(new byte[]{0}, AndroidUtil.AssetFileRead(activity, "missing.bin"));
    }
}
