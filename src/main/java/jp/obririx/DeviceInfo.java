/*
 * Static device queries: the default locale as text, total physical memory in bytes from
 * ActivityManager, and whether the current configuration is in night mode.
 */
package jp.obririx;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class DeviceInfo {

	public static String getLocaleCode(){
		// Locale.toString form, for example ja_JP.
		return Locale.getDefault().toString();
	}
	
	public static long getTotalMemory(Context context){
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return memInfo.totalMem;
	}

	public static boolean IsDarkMode(Context context) {
		// Only the night bits of uiMode are kept; the undefined value falls through to false.
		int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		switch (nightModeFlags) {
			case Configuration.UI_MODE_NIGHT_YES:
				return true;
			case Configuration.UI_MODE_NIGHT_NO:
				return false;
		}
		return false;
	}
}
