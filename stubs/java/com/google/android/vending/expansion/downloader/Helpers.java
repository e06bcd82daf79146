/* Stand-in for Play's expansion-file downloader library's Helpers (used by DownloaderManager; not served by any
 * registry here): the name of an expansion file and whether it is in the OBB dir with the expected size. */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

public class Helpers {
    /** "main." or "patch." + version + "." + package + ".obb"; an empty packageName means the app's own. */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, String versionCode, String packageName) {
        String pkg = packageName == null || packageName.isEmpty() ? c.getPackageName() : packageName;
        return (mainFile ? "main." : "patch.") + versionCode + "." + pkg + ".obb";
    }

    /** Whether fileName is in the OBB dir with fileSize bytes; a file of another size is deleted when asked. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(c.getObbDir(), fileName);
        if (!file.exists()) return false;
        if (file.length() == fileSize) return true;
        if (deleteFileOnMismatch) file.delete();
        return false;
    }
}
