/*
 * Decides the build mode from the MasterBuild meta-data value, which the Firebase classes read
 * through isMasterBuild. It then starts Crashlytics and Messaging, in that order. LogD and LogW
 * are the shared log helpers, and a master build turns them off for the rest of the process.
 */
package jp.obririx.android.common;

import android.content.Context;

import jp.obririx.AndroidUtil;
import jp.obririx.Logger;

/**
 * Firebase Crashlytics / Firebase Messaging を実装するクラス
 */

public class FirebaseImplementation {
    // 変数が Master ビルド用か否かを表すフラグ
    private static boolean s_isMasterBuild;

    // ログに付与するタグ
    private static String TAG = "Firebase";

    // ログが有効かを表すフラグ
    private static boolean s_isLogValid = true;

    // デバッグ出力
    static public void LogD(String message) {
        if (s_isLogValid == false) {
            return;
        }
        Logger.d(TAG, message);
    }

    // ワーニング出力
    static public void LogW(String message) {
        if (s_isLogValid == false) {
            return;
        }

        Logger.w(TAG, message);
    }

    // 変数が Master ビルド用か否かを取得する
    public static boolean isMasterBuild() {
        return s_isMasterBuild;
    }

    // onCreate のタイミングで呼び出される
    public static void onCreate(Context context) {
        final boolean MASTER_BUILD = true;
        final boolean NOT_MASTER_BUILD = false;

        // MasterBuild フラグを取得する
        int masterBuild = 0;
        try {
            // If parsing fails, for example on a non-numeric value, masterBuild stays 0 and the
            // build is treated as non-master.
            masterBuild = Integer.parseInt(AndroidUtil.getMetaData(context, "MasterBuild"));
        }
        catch (Exception e) {
            LogW("Failed to parseInt \"MasterBuild\".");
        }

        // Master ビルドの場合、変数を True に設定してログを抑制する
        // それ以外のビルド（Dev ビルド等）の場合は、False を設定する
        if (masterBuild != 0) {
            // Any non-zero value counts as master, so "1" and "-1" both turn it on; only 0 means
            // non-master.
            s_isMasterBuild = MASTER_BUILD;
            // Nothing here sets logging back on once it has been disabled.
            s_isLogValid = false;
        }
        else {
            s_isMasterBuild = NOT_MASTER_BUILD;
        }

        // 各サービスの初期設定をしてもらう
        FirebaseCrashlyticsImpl.onCreate();
        // This runs after Crashlytics is set up; the token fetch it starts completes
        // asynchronously.
        FirebaseMessagingServiceDerived.onCreate_();
    }
}
