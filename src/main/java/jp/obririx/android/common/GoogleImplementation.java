/*
 * Manages Google Play Games sign-in for one Activity held in static state. onCreate stores the
 * activity, reads the build mode, checks Play Services and builds the sign-in client with the
 * games-lite scope and an ID token request; most other calls need it to have run. onStart repeats
 * the Play Services check. On the first start, or after a user-driven sign-in, it reuses the last
 * signed-in account or tries a silent sign-in. Interactive sign-in goes out through
 * startActivityForResult and comes back through onActivityResult. Each route ends in
 * updateCurrentAccountIfNecessary, which stores the account and ID token and fetches the player id
 * asynchronously while isUpdating stays true.
 */
package jp.obririx.android.common;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.atomic.AtomicBoolean;

import jp.obririx.AndroidUtil;
import jp.obririx.Logger;
import jp.obririx.pesan.R;

public class GoogleImplementation {
    // 変数が Master ビルド用か否かを表すフラグ
    private static boolean s_isMasterBuild;

    // ログに付与するタグ
    private static String TAG = "GoogleImpl";

    // ログが有効かを表すフラグ
    private static boolean s_isLogValid = true;

    // デバッグ出力
    public static void LogV(String message) {
        if (s_isLogValid == false) {
            return;
        }

        Logger.v(TAG, message);
    }

    // デバッグ出力
    public static void LogD(String message) {
        if (s_isLogValid == false) {
            return;
        }

        Logger.d(TAG, message);
    }

    // ワーニング出力
    public static void LogW(String message) {
        if (s_isLogValid == false) {
            return;
        }

        Logger.w(TAG, message);
    }

    // 変数が Master ビルド用か否かを取得する
    public static boolean isMasterBuild() {
        return s_isMasterBuild;
    }

    // Google Play Services の使用可否
    private static AtomicBoolean s_isGooglePlayServicesAvailable = new AtomicBoolean(false);

    // Google Play Services の使用可否を取得する
    public static boolean isGooglePlayServicesAvailable() {
        return s_isGooglePlayServicesAvailable.get();
    }

    /**
     * Used as the context for the Google API calls here and as the owner of their completion
     * listeners; it is set only by onCreate.
     */
    private static Activity s_activity;
    /**
     * onActivityResult handles only this request code and ignores all others.
     */
    private static final int RC_SIGN_IN = 573_0123;
    private static GoogleSignInClient s_signInClient = null;
    private static GoogleSignInAccount s_signInAccount = null;
    private static String s_playerId = "";
    private static String s_idToken = "";
    /**
     * Set when the user asks to sign in, with or without UI, and cleared on sign-out; while it is
     * true, every onStart tries to restore the session.
     */
    private static boolean s_executeSilentSigninOnStartByUserSignIn = false;
    /**
     * Cleared by the first onStart, so the automatic attempt at app boot happens once.
     */
    private static boolean s_executeSilentSigninOnStartByAppBoot = true;
    private static boolean s_isSignInDialogOpen = false;
    /**
     * Both public sign-in entry points return at once while this is true, so sign-in work does not
     * overlap.
     */
    private static boolean s_isExecutingSignIn = false;

    // onCreate のタイミングで呼び出される
    public static void onCreate(Activity activity) {
        final boolean MASTER_BUILD = true;
        final boolean NOT_MASTER_BUILD = false;

        s_activity = activity;

        // MasterBuild フラグを取得する
        int masterBuild = 0;
        try {
            // Same parse rule as in FirebaseImplementation: a failure leaves 0, and any non-zero
            // value means master.
            masterBuild = Integer.parseInt(AndroidUtil.getMetaData(activity, "MasterBuild"));
        }
        catch (Exception e) {
            LogW("Failed to parseInt \"MasterBuild\".");
        }

        // Master ビルドの場合、変数を True に設定してログを抑制する
        // それ以外のビルド（Dev ビルド等）の場合は、False を設定する
        if (masterBuild != 0) {
            s_isMasterBuild = MASTER_BUILD;
            s_isLogValid = false;
        }
        else {
            s_isMasterBuild = NOT_MASTER_BUILD;
        }

        // Google Play Services の使用可否をチェックする
        checkGpsAvailability();

        // サインインオプションを作成する
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes(Games.SCOPE_GAMES_LITE)
                .requestIdToken(s_activity.getString(R.string.default_web_client_id))
                .build();
        // The client is created only here; startSignInIntent and signOut return early if it is
        // still null.
        s_signInClient = GoogleSignIn.getClient(s_activity, gso);
    }

    // 各activityの特定のライフサイクルのタイミングで呼び出される
    public static void onStart() {
        // Google Play Services の使用可否をチェックする
        checkGpsAvailability();

        // サインイン
        if (s_executeSilentSigninOnStartByAppBoot || s_executeSilentSigninOnStartByUserSignIn) {
            // Cleared before the checks, so later onStart calls retry only while the user sign-in
            // flag is set.
            s_executeSilentSigninOnStartByAppBoot = false;

            // 前回サインインされているか否かを確認
            checkLastSignedInAccount(false);

            // 未サインインなら自動サインインを試みる
            if (s_signInAccount == null || s_playerId.length() == 0 || s_idToken.length() == 0) {
                // The player id is fetched asynchronously, so it can still be empty right after
                // checkLastSignedInAccount; in that case a silent sign-in also runs.
                signInSilently(false);
            }
        }
    }

    // サインインは、SDKから呼び出される別activityでの処理となるため、
    // 元のactivityにてonActivityResult()にオーバーライドして、SDKから呼び出されたactivityの結果を
    // Main側で処理する。
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_SIGN_IN:
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // getResult throws ApiException when the sign-in did not succeed, and that
                    // path clears the stored account.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    LogV("onActivityResult() success");
                    // A successful interactive sign-in forces a full refresh even when the same
                    // account was already stored.
                    updateCurrentAccountIfNecessary(account, true);
                }
                catch (ApiException e) {
                    LogV("onActivityResult() failure. ApiException getStatus() = " + e.getStatus());
                    updateCurrentAccountIfNecessary(null);
                }
                // The dialog flag clears for both outcomes, after the account update has started.
                s_isSignInDialogOpen = false;
                break;
        }
    }

    // Google Play Services の使用可否をチェックする
    private static void checkGpsAvailability() {
        if (s_activity == null) {
            LogW("activityがnullのため Google Play Services の確認が出来ません.");
            return;
        }

        // 接続状態を確認する
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // Any status other than SUCCESS marks services unavailable, including statuses the user
        // could resolve.
        int result = availability.isGooglePlayServicesAvailable(s_activity);

        // 接続が成功なら true、何らかの問題があれば false を格納する
        if (result == ConnectionResult.SUCCESS) {
            s_isGooglePlayServicesAvailable.set(true);
            LogV("Google Play Services 使用可能");
        }
        else {
            s_isGooglePlayServicesAvailable.set(false);
            LogW("Google Play Services 使用不可のため Firebase Messaging は使用できません.");
        }
    }

    // 前回サインインされているか否かを確認する
    private static void checkLastSignedInAccount(boolean forceUpdateAccountInfo) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(s_activity);
        LogV("getLastSignedInAccount() = " + (account != null ? "Exist" : "Not exist"));
        // Set before the update so isUpdating reports true. updateCurrentAccountIfNecessary clears
        // it at once for an unchanged or null account, and otherwise in the player-id callback.
        s_isExecutingSignIn = true;
        updateCurrentAccountIfNecessary(account, forceUpdateAccountInfo);
    }

    // 自動サインインを試みる
    private static void signInSilently(final boolean forceUpdateAccountInfo) {
        s_isExecutingSignIn = true;
        // The listener is tied to s_activity's lifecycle and is called on the main thread.
        s_signInClient.silentSignIn()
            .addOnCompleteListener(s_activity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    LogV("signInSilently(): success");
                    updateCurrentAccountIfNecessary(task.getResult(), forceUpdateAccountInfo);
                }
                else {
                    if (!isMasterBuild()) {
                        String message = "signInSilently(): failure " + task.getException().getMessage();
                        // In non-master builds, a message starting with "4:" is annotated as
                        // sign-in required; any other message gets a pointer to the status code
                        // list instead.
                        if (task.getException().getMessage().substring(0,2).equals("4:")) {
                            message += " (4 = SIGN_IN_REQUIRED)";
                        }
                        else {
                            message += ". See https://developers.google.com/android/reference/com/google/android/gms/common/api/CommonStatusCodes";
                        }
                        LogD(message);
                    }
                    // A failed silent sign-in clears the stored account, id and token.
                    updateCurrentAccountIfNecessary(null);
                }
            }
        });
    }

    // サインイン用の画面に遷移する
    private static void startSignInIntent() {
        LogV("startSignInIntent() is called");

        if (s_signInClient == null) {
            return;
        }

        s_isExecutingSignIn = true;
        // The dialog flag stays true until onActivityResult receives RC_SIGN_IN.
        s_isSignInDialogOpen = true;
        Intent intent = s_signInClient.getSignInIntent();
        s_activity.startActivityForResult(intent, RC_SIGN_IN);
    }

    // サインアウトを実行する
    private static void signOut() {
        if (s_signInClient == null) {
            return;
        }

        // Local state is cleared before the sign-out request is sent, so isSignedIn is false even
        // if the request later fails.
        updateCurrentAccountIfNecessary(null);

        s_signInClient.signOut()
                .addOnCompleteListener(s_activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            LogV("signOut(): success");
                        }
                        else {
                            LogW("signOut(): failure. Exception message = " + task.getException().getMessage());
                        }
                    }
                });
    }

    // アカウントを更新する
    private static void updateCurrentAccountIfNecessary(final GoogleSignInAccount newAccount) {
        updateCurrentAccountIfNecessary(newAccount, false);
    }

    // アカウントを更新する
    private static void updateCurrentAccountIfNecessary(final GoogleSignInAccount newAccount, final boolean forceUpdateAccountInfo) {
        // Without force, the update is skipped when the new account equals the stored one or both
        // are null; for example, onStart finding the same account again only clears the busy flag.
        if (forceUpdateAccountInfo == false) {
            // 既に前回からアカウント情報が変更されていない場合
            if ((s_signInAccount != null && s_signInAccount.equals(newAccount))
                    || (s_signInAccount == null && newAccount == null))
            {
                s_isExecutingSignIn = false;
                return;
            }
            LogV("updateCurrentAccountIfNecessary(): Execute update as account changed");
        }

        // アカウントが変更されているか全ての情報を強制的に更新するモードの場合
        LogV("updateCurrentAccountIfNecessary(): Execute update as forceUpdate is true");
        s_signInAccount = newAccount;
        // A null account clears the player id and token and ends the busy state at once.
        if (newAccount == null) {
            LogV("updateCurrentAccountIfNecessary(): clear id and token because newAccount is null.");
            s_playerId = "";
            s_idToken = "";
            s_isExecutingSignIn = false;
            return;
        }

        // The player id is fetched asynchronously. s_isExecutingSignIn stays true until the
        // callback runs, and isUpdating reports that state.
        PlayersClient playersClient = Games.getPlayersClient(s_activity, newAccount);
        LogD("updateCurrentAccountIfNecessary(): getCurrentPlayerId() start.");
        playersClient.getCurrentPlayerId().addOnCompleteListener(s_activity, new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                try {
                    if (task.isSuccessful()) {
                        // Only a successful task stores an id; a failed task resets it to empty.
                        s_playerId = task.getResult();
                        LogD("updateCurrentAccountIfNecessary(): getCurrentPlayerId() success. playerId = " + s_playerId);
                    }
                    else {
                        s_playerId = "";
                        LogD("updateCurrentAccountIfNecessary(): getCurrentPlayerId() failure.");
                    }
                }
                catch (Exception e) {
                    // After an exception, s_playerId keeps whatever value it had before.
                    LogW("updateCurrentAccountIfNecessary(): getCurrentPlayerId() failure with exception. " + e.getMessage());
                }
                // Runs after success, failure or exception, so isUpdating turns false once this
                // callback has run.
                s_isExecutingSignIn = false;
            }
        });
        // The token is read from the account right away, while the player id arrives later; a null
        // token is stored as an empty string.
        s_idToken = s_signInAccount.getIdToken() != null ? s_signInAccount.getIdToken() : "";
        LogD("updateCurrentAccountIfNecessary : Token = " + (s_idToken == null || s_idToken.isEmpty() ? "empty" : "obtained"));
    }

    // サインインの呼び出しを行う
    public static void signInWithUiBySysAccount() {
        // Ignored while any sign-in or account update is still running.
        if (s_isExecutingSignIn) {
            return;
        }
        startSignInIntent();
        // Set after the intent is launched, so later onStart calls keep restoring the session.
        s_executeSilentSigninOnStartByUserSignIn = true;
    }

    // 明示的な画面呼び出しは行わず、サインインの呼び出しを行う
    public static void signInWithoutUiBySysAccount() {
        if (s_isExecutingSignIn) {
            return;
        }
        // Forced mode refreshes the player id and token even when the last account matches the
        // stored one.
        checkLastSignedInAccount(true);

        // 未サインインなら自動サインインを試みる
        if (s_signInAccount == null || s_playerId.length() == 0 || s_idToken.length() == 0) {
            // Uses the same fallback condition as onStart, but the silent result is also applied
            // with force.
            signInSilently(true);
        }
        s_executeSilentSigninOnStartByUserSignIn = true;
    }

    public static void signOutBySysAccount() {
        signOut();
        // Keeps later onStart calls from signing in again, unless the one-time boot attempt has
        // not run yet.
        s_executeSilentSigninOnStartByUserSignIn = false;
    }

    public static boolean isSignedIn() {
        // Reflects only the stored account; the player id and token may still be empty or pending.
        return s_signInAccount != null;
    }

    public static boolean isSignInDialogOpen() {
        return s_isSignInDialogOpen;
    }

    public static boolean isUpdating() {
        // True from the start of a sign-in attempt until the account update finishes, including
        // the asynchronous player-id fetch.
        return s_isExecutingSignIn;
    }

    public static String getPlayerId() {
        return s_playerId;
    }

    public static String getAccessToken() {
        // Returns the ID token taken from the account by updateCurrentAccountIfNecessary, or an
        // empty string when there is none.
        return s_idToken;
    }
}
