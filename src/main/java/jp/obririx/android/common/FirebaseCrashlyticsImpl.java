/*
 * Wraps Firebase Crashlytics so that crash collection is switched on only for master builds.
 * Custom keys and log lines reach Crashlytics only after two static flags are both set. onCreate
 * reads the build mode from FirebaseImplementation, so FirebaseImplementation.onCreate must set it
 * first. onCreate also stops early when Tracking reports do-not-send. Custom data needs both a
 * successful onCreate and a separate call to enableCustomLogging, in either order.
 */
package jp.obririx.android.common;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Firebase Crashlytics を実装するクラス
 */

public class FirebaseCrashlyticsImpl {
    // Firebase の出力に付与する接頭辞
    private static final String PREFIX = "Crashlytics / ";

    // Crashlytics の初期化が成功しているかを表すフラグ
    private static AtomicBoolean s_isInitializedCrashlytics = new AtomicBoolean(false);

    // Crashlytics のカスタムログ設定が有効かを表すフラグ
    private static AtomicBoolean s_isValidCustomLogging = new AtomicBoolean(false);

    // onCreate() が呼び出された際の処理
    public static void onCreate() {
        // do not send が true なら初期化しない
        if (Tracking.isDoNotSend()) {
            FirebaseImplementation.LogD(PREFIX + "onCreate : Cancel initialization of Crashlytics.");
            // Returning here leaves the initialized flag false, so later custom keys and log lines
            // are dropped without any error.
            return;
        }

        // 前回クラッシュしたかをログに出力するだけのコード
        if (!FirebaseImplementation.isMasterBuild()) {
            // Runs only in non-master builds and only reports whether the previous run crashed; it
            // does not change collection.
            if (FirebaseCrashlytics.getInstance() == null) {
                FirebaseImplementation.LogD(PREFIX + "getInstance()がnullのため前回のクラッシュ状況を取得できず");
            }
            else if (FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution() == true) {
                FirebaseImplementation.LogD(PREFIX + "前回クラッシュした模様");
            }
            else {
                FirebaseImplementation.LogD(PREFIX + "前回クラッシュは無かった模様");
            }
        }

        // Master ビルドの場合のみ情報収集を有効にする
        if (FirebaseImplementation.isMasterBuild()) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            // The initialized flag is set only on this branch, so in a non-master build
            // setCustomKeyString and setCustomLog never forward anything.
            s_isInitializedCrashlytics.set(true);
            FirebaseImplementation.LogD(PREFIX + "情報収集を有効にしました");
        }
        else {
            FirebaseImplementation.LogD(PREFIX + "情報収集はMasterビルド以外は行いません");
        }
    }

    // Crashlytics 動作確認用にクラッシュする
    public static void forceCrash() {
        FirebaseImplementation.LogD(PREFIX + "Crash in java");
        // The unchecked exception is not caught here and propagates to the caller; if nothing
        // catches it, the app crashes and Crashlytics gets a report.
        throw new RuntimeException("Test Crash for Firebase Crashlytics");
    }

    // Crashlytics のカスタムログ設定を有効化する
    public static void enableCustomLogging() {
        FirebaseImplementation.LogD(PREFIX + "enableCustomLogging is called.");
        s_isValidCustomLogging.set(true);
    }

    // Crashlytics のカスタムキーと文字列値を設定する
    public static void setCustomKeyString(String key, String value) {
        // The debug line is written before the flag check, so calls are traced even when the key
        // is not sent.
        FirebaseImplementation.LogD(PREFIX + "setCustomKeyString(" + key + "," + value + ") is called.");

        // Both flags must be true; if either is false the key is silently dropped.
        if (s_isInitializedCrashlytics.get() && s_isValidCustomLogging.get()) {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value);
        }
    }

    // Crashlytics のカスタムログメッセージを記録する
    public static void setCustomLog(String message) {
        FirebaseImplementation.LogD(PREFIX + "setCustomLog(" + message + ") is called.");

        // Uses the same two-flag gate as setCustomKeyString.
        if (s_isInitializedCrashlytics.get() && s_isValidCustomLogging.get()) {
            FirebaseCrashlytics.getInstance().log(message);
        }
    }
}
