/*
 * Drives a storage-permission check as a step machine that the caller polls through
 * PermissionRequestCheck until it returns true, with all progress held in static fields. A first
 * denial leads to the system permission dialog on the next poll; its result arrives through
 * onRequestPermissionsResult, which the activity must forward, and moves the step on to a possible
 * jump to the app's settings page. Once a request has been made, a still-missing permission brings
 * up an app dialog whose buttons open settings or end the process, and the return from settings
 * comes through onActivityResult, which restarts the check. Separate helpers handle the
 * notification permission.
 */
package jp.obririx;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionRequest {

    // パーミッション確認の進行状態
    private enum STEP {
        CHECK,
        WAIT_APP_DIALOG,
        OPEN_SYSTEM_DIALOG,
        WAIT_SYSTEM_DIALOG,
        OPEN_SYSTEM_SETTINGS,
        WAIT_SYSTEM_SETTINGS,
    };

    /**
     * Every entry must be granted for PermissionCheck to pass, and the whole table is requested at
     * once.
     */
    private static String[] PermTable = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * True only when every grant result was granted; an empty result array also leaves it true.
     */
    private static boolean PermResult = false;
    /**
     * Used for both the permission request and the settings screens, so each callback can tell its
     * own results from others.
     */
    private static int PermRequestCode = 10573;

    private static STEP ShowDialogStep = STEP.CHECK;
    /**
     * Set the first time the system dialog is requested and never cleared in this class, so later
     * denials lead to the app dialog instead.
     */
    private static boolean OnceRequested = false;



    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // Results for other request codes, such as the notification request, are ignored.
        if (requestCode != PermRequestCode)
        {
            return;
        }

        PermResult = true;

        for (int i = 0; i < grantResults.length; i++)
        {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                PermResult = false;
                break;
            }
        }

        ShowDialogStep = STEP.OPEN_SYSTEM_SETTINGS; // 次の更新でSETTINGSを表示してみる
    }

    public static boolean onActivityResult(int requestCode) {
        if(requestCode != PermRequestCode){
            return false;
        }

        // Coming back from settings restarts at CHECK so the next poll reads the grants again.
        ShowDialogStep = STEP.CHECK;
        return true;
    }



    /**
     * Returns true at once below Android 6 and from Android 13 up; otherwise every poll returns
     * false except a CHECK that finds all permissions granted, so the caller must keep polling.
     */
    public static boolean PermissionRequestCheck(Context context)
    {
        // Android 6未満とAndroid 13以上では確認しない
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }

        boolean ret = false;

        // No WAIT_ step has a case here, so polls in those steps do nothing and return false until
        // a callback or a dialog button changes the step.
        switch(ShowDialogStep)
        {
            case CHECK:
                if (PermissionCheck(context))
                {
                    ret = true;
                }
                else
                {
                    if (OnceRequested) {
                        // 一回システムから質問している場合は許可してもらうための導線を貼ってあげる
                        ShowDialogStep = STEP.WAIT_APP_DIALOG;
                        // The step is set before the dialog is posted, so polls made while it is
                        // open do nothing.
                        ShowDialogToSettings(context);
                    } else {
                        // まずはシステムダイアログを使い「権限」を求める
                        ShowDialogStep = STEP.OPEN_SYSTEM_DIALOG;
                    }
                }
                break;
            case OPEN_SYSTEM_DIALOG:
                // The system dialog opens on the poll after the one that found the denial, and its
                // answer comes back through onRequestPermissionsResult.
                ActivityCompat.requestPermissions((Activity) context, PermTable, PermRequestCode);
                ShowDialogStep = STEP.WAIT_SYSTEM_DIALOG;
                OnceRequested = true;
                break;
            case OPEN_SYSTEM_SETTINGS:
                // shouldShowRequestPermissionRationale returns false after "don't ask again".
                // isRationaleUnavailable is set when any permission reports false, so only settings can
                // grant it.
                boolean isRationaleUnavailable = false;
                // Defaults back to CHECK, so if a rationale is still possible or the grant
                // succeeded the next poll checks again, and with OnceRequested set a denial then
                // shows the app dialog.
                ShowDialogStep = STEP.CHECK;
                for (int i = 0; i < PermTable.length; i++){
                    if(!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, PermTable[i])){
                        isRationaleUnavailable = true;
                    }
                }
                // For example, READ granted with rationale false and WRITE denied with rationale
                // true give isRationaleUnavailable true; with PermResult false the settings page
                // opens.
                if(isRationaleUnavailable){
                    if(!PermResult){
                        // 許可されなかった場合は設定画面を開く
                        ShowSettings(context);
                        ShowDialogStep = STEP.WAIT_SYSTEM_SETTINGS;
                    }
                }
                break;
        }
        return ret;
    }

    public static boolean PermissionCheck(Context context)
    {
        boolean result = true;

        for (int i = 0; i < PermTable.length; i++)
        {
            // No early exit: every permission is checked, and any one not granted makes the result
            // false.
            if(ContextCompat.checkSelfPermission(context, PermTable[i]) != PackageManager.PERMISSION_GRANTED){
                result = false;
            }
        }
        return result;
    }


    public static void ShowDialogToSettings(Context context)
    {
        Resources res = context.getResources();

        //アプリケーション名を取得
        final String app_name = res.getString(res.getIdentifier("app_name", "string", context.getPackageName()));

        //ダイアログのメッセージを作成
        String message = "";
        message += res.getString(res.getIdentifier("PermissionString3", "string", context.getPackageName()));
        message += app_name;
        message += res.getString(res.getIdentifier("PermissionString4", "string", context.getPackageName()));
        message += app_name;
        // The message is PermissionString3, app name, PermissionString4, app name and
        // PermissionString5, joined with no spaces added.
        message += res.getString(res.getIdentifier("PermissionString5", "string", context.getPackageName()));

        final String msgSkip = res.getString(res.getIdentifier("PermissionStringSkip", "string", context.getPackageName()));
        final String msgSettings = res.getString(res.getIdentifier("PermissionStringSettings", "string", context.getPackageName()));

        final Context ctx = context;
        final String settingDialogMessage = message;
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //AlertDialogを表示
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage(settingDialogMessage);
                // Not cancelable, so a button press is the only way out of WAIT_APP_DIALOG.
                builder.setCancelable(false);

                builder.setPositiveButton(msgSettings,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // 設定画面を開き、復帰時にパーミッションを再チェックする
                                PermissionRequest.ShowSettings(ctx);
                                // The step is set after the settings activity is launched, and
                                // onActivityResult moves it back to CHECK on return.
                                PermissionRequest.ShowDialogStep = PermissionRequest.STEP.WAIT_SYSTEM_SETTINGS;
                            }
                        });

                builder.setNegativeButton(msgSkip,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // アプリ強制終了用
                                Process.killProcess(Process.myPid());
                            }
                        });

                //ダイアログの表示
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    public static void ShowSettings(Context context)
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Points at this app's details page through a package: URI.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        try {
            ((Activity) context).startActivityForResult(intent,PermRequestCode);
        } catch (ActivityNotFoundException e) {
            // If no activity handles the details page, the general settings screen opens with the
            // same request code.
            intent = new Intent();
            intent.setAction(Settings.ACTION_SETTINGS);
            ((Activity) context).startActivityForResult(intent,PermRequestCode);
        }
    }


    // 通知系対応
    // Android13よりpostNotification()する際は明示的なアプリ側のパーミションダイアログ出力が必要
    public static boolean IsNotificationPermissionNeeded(Context context)
    {
        // Only Android 13 and later need the notification permission; below that it counts as
        // granted.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU));
    }

    public static boolean IsNotificationPermissionGranted(Context context)
    {
        if (!IsNotificationPermissionNeeded(context)) {
            return true;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean ShouldShowRequestNotificationPermissionRationale(Context context)
    {
        if (IsNotificationPermissionGranted(context))
        {
            return false;
        } else {
            // A rationale is asked for only when the permission is needed and not yet granted.
            return ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    public static boolean PushNotifyConfirmSystemDialogDisp(Context context)
    {
        if (!IsNotificationPermissionNeeded(context)) {
            return false;
        } else {
            // Request code 1 differs from PermRequestCode, so onRequestPermissionsResult ignores
            // this result; true only means the dialog was requested.
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            return true;
        }
    }
}
