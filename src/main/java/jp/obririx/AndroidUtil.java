/*
 * Static helpers that let the rest of the app, including native code, reach Android services:
 * manifest metadata, storage and expansion-file paths, display density, version numbers, asset
 * reads, window flags, task control, the clipboard and saving PNGs to the shared Pictures folder.
 * Methods that touch the window, task or clipboard cast the given Context to Activity, so they
 * need an Activity. Restarting is split in two: PesReboot sets a static flag and finishes the
 * activity, and PesRebootCheck, called afterwards, relaunches the same activity class and kills
 * the process if that flag is set.
 */
package jp.obririx;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AndroidUtil {

    /**
     * Set only by PesReboot and read only by PesRebootCheck; being a static field, it lasts across
     * finish() but not across a process kill.
     */
    private static boolean RebootFlag = false;

    public static String getMetaData(Context context, String key) {
        String value = "";
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName() , PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return value;
        }
        // Appending the bundle value to the empty string gives its text form, so a numeric entry
        // such as 3 becomes "3" and a missing key becomes "null".
        value += ai.metaData.get(key);
        return value;
    }
	
    public static String getApplicationDirectory(Context context){
        return context.getFilesDir().getPath();
    }

    public static String getCacheDirectory(Context context){
        return context.getCacheDir().getPath();
    }
    
    public static String getExternalFilesDirectory(Context context){
    	return context.getExternalFilesDir(null).getPath();
    }
    
    public static String getDebugDirectory(Context context){
    	// Returns the same path as getExternalFilesDirectory.
    	return context.getExternalFilesDir(null).getPath();
    }

    public static float getDisplayDPI(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Averages the horizontal and vertical physical density, so xdpi 400 and ydpi 420 give
        // 410.
        return (metrics.xdpi + metrics.ydpi) / 2.0f;
    }
    
    public static int getOSVersion(){
        return Build.VERSION.SDK_INT;
    }    
    
    public static int getAppVersionCode(Context context){
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
        // Drops the last two decimal digits and keeps the next six: versionCode 123456789 becomes
        // 1234567, then 234567.
        return (info.versionCode/100)%1000000;
    }    

    public static String getApplicationName(Context context) {
        String name = "";
        PackageManager pkgMgr = context.getPackageManager();
        ApplicationInfo info = null;
        try {
            info = pkgMgr.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return name;
        }
        name = (String) pkgMgr.getApplicationLabel(info);
        return name;
    }

    public static String getMainExpansionFilePath(Context context) {
        String obbVersion = AndroidUtil.getMetaData(context, "VersionObb0");
        // Builds <obbDir>/main.<VersionObb0>.<package>.obb; with VersionObb0 = 12 and package
        // com.example.app the name is main.12.com.example.app.obb, and a missing key puts "null"
        // into the name.
        return context.getObbDir() + "/main." + obbVersion +"." + context.getPackageName() + ".obb";
    }

    public static String getPatchExpansionFilePath(Context context) {
        String obbVersion = AndroidUtil.getMetaData(context, "VersionObb1");
        // Same layout as the main file, with the patch. prefix and the VersionObb1 metadata.
        return context.getObbDir() + "/patch." + obbVersion +"." + context.getPackageName() + ".obb";
    }
    
    public static boolean isExistAssetFile(Context context, String filename){
        try {
            // Opening is the existence test: an IOException from open means the asset is absent.
            InputStream inputStream = context.getResources().getAssets().open(filename);
            inputStream.close();
        } catch (IOException e) {
            return false;
        }
        return true;    	
    }
    
    public static int AssetFileSize(Context context, String filename){
        try {
            InputStream inputStream = context.getResources().getAssets().open(filename);
            // The size is whatever available() reports right after opening; any failure returns 0,
            // the same as an empty asset.
            int ret = inputStream.available();
            inputStream.close();
            return ret;
        } catch (IOException e) {
        }
        return 0;
    }
    
    public static byte[] AssetFileRead(Context context, String filename){
        try {
            InputStream inputStream = context.getResources().getAssets().open(filename);
            int fsize = inputStream.available();
            // The buffer is sized from available() and filled by one read call.
            byte[] buf = new byte[fsize];
            inputStream.read(buf);
            inputStream.close();
            return buf;
        } catch (IOException e) {
        }
        
        // On failure the result is a one-byte array holding 0, never null.
        byte[] ret = new byte[1];
        ret[0] = 0;
        return ret;
    }
    public static void KeepScreenON(final Context context) {
        ((Activity)context).runOnUiThread(new Runnable() {
            // The flag change runs in a task posted to the UI thread, so the method may return
            // before the flag is set.
            public void run() {
                ((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public static void KeepScreenOFF(final Context context) {
        ((Activity)context).runOnUiThread(new Runnable() {
            // Clears the flag set by KeepScreenON, also from the UI thread.
            public void run() {
                ((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public static void PesStop(Context context) {
     // ハードウェアキーのHOMEと同じ
        // アプリは消えずバックグラウンドへ
        ((Activity)context).moveTaskToBack(true);
    }
    
    public static void PesExit(Context context) {
    	// アプリのプロセスを終了する。
    	Process.killProcess(Process.myPid());
    }

    public static void PesReboot(Context context) {
        // The flag must be set before finish() so that PesRebootCheck, called later, sees it and
        // restarts.
        RebootFlag = true;
        ((Activity)context).finish();
    }

    public static void PesRebootCheck(Context context){
        if(RebootFlag){
            // Starts a new instance of the same Activity class, then kills this process right
            // after.
            Intent intent = new Intent();
            intent.setClass(((Activity)context), ((Activity)context).getClass());
            ((Activity)context).startActivity(intent);
            Process.killProcess(Process.myPid());
        }
    }

    // UIスレッドでクリップボードにテキストを設定する
    public static boolean SetTextOnClipboard(final Context context, final String text) {
        ((Activity)context).runOnUiThread(new Runnable() {
            // Runs on the UI thread; the outer method returns true as soon as this task is posted,
            // so the result does not reflect whether the copy worked, and a failure here is only
            // logged.
            public void run() {
                try {
                    ClipData.Item item = new ClipData.Item(text);
                    String[] mimeType = new String[1];
                    mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
                    // The clip holds one plain-text item under the label text_data.
                    ClipData cd = new ClipData(new ClipDescription("text_data", mimeType), item);

                    ClipboardManager cm = (ClipboardManager)((Activity)context).getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(cd);

                } catch (Exception e) {
                    Logger.e("PesApplication", "", e);
                    return;
                }
            }
        });

        return true;
    }

    public static boolean WriteToPhotosAlbum(Context context,byte[] image_data)
    {
        // If the bytes are not a decodable image, image is null and compress below throws, which
        // the catch turns into a false result.
        Bitmap image = BitmapFactory.decodeByteArray(image_data, 0, image_data.length);
        //日付でファイル名を作成
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // Saves go to the shared Pictures directory, created here when it does not exist.
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!path.exists()) {
            try {
                path.mkdir();
            } catch (Exception e) {
                Logger.e("PesApplication", "", e);
                return false;
            }
        }

                //ファイル名
        File file = new File(path, sdf.format(Calendar.getInstance().getTime()) + ".png");

        //保存処理開始
        FileOutputStream fos = null;
        // The name is the current local time to the second in yyyyMMddHHmmss form plus .png, so
        // two saves in the same second use the same file name.
        try {
            // The quality value 100 has no effect for lossless PNG output.
            fos = new FileOutputStream(file);

            //PNGで保存
            image.compress(Bitmap.CompressFormat.PNG, 100, fos);
            //保存処理終了
            fos.close();
        } catch (Exception e) {
            Logger.e("PesApplication", "", e);
            // A failed save leaves no file behind.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ce) {
            }
            file.delete();
            return false;
        }
                //アンドロイドのデータベースへ登録
        MediaScannerConnection.scanFile(context, new String[] {
                file.getPath()
        }, new String[] {
                "image/png"
        }, null);
        // The media scan starts with no callback, so true means the file was written, not that the
        // scan has finished.
        return true;
    }

    /**
     * Declared without a body; the implementation comes from a native library bound at run time.
     */
    static public native void OnPauseCallback(); 
    static public native void OnResumeCallback(); 
}
