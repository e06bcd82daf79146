/*
 * Bridges an app's Activity lifecycle and a few app events to the Adjust SDK, and collects the
 * Adjust ID, advertising ID and Android ID for later reads. onCreate records the master-build
 * flag, the launch URI and the application context. initialize then runs once: it builds the
 * Adjust config and queues the SDK start, launch URI, LAUNCH event, Adjust ID polling and
 * advertising ID lookup on one background thread. That single-thread executor runs Adjust calls in
 * the order they are submitted, so later lifecycle and event tasks follow the start. onResume,
 * onPause and onNewIntent do nothing until the start task sets the initialized flag, and all state
 * is static and shared by every caller.
 */
package jp.obririx.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jp.obririx.AndroidUtil;
import jp.obririx.Logger;

/**
 * Android用のトラッキング部品
 *
 */
public final class Tracking {


    // ------------------------------------------------------------------------
    // 設定項目
    // ------------------------------------------------------------------------

    // ログ出力設定
    private static final String LOG_TAG              = "Tracking(Adjust)";           // ログ出力用タグ名
    /**
     * Cleared by onCreate for master builds or unreadable metadata, after which all three Log
     * helpers return early; nothing in this class sets it back to true.
     */
    private static boolean s_outputLog                   = true;                     // デバッグログを出力するかどうか (true:する, false:しない)

    /** Adjustのアプリトークン・イベントトークン */
    private static final String  ADJUST_APP_TOKEN     = "YOUR_ADJUST_APP_TOKEN";
    /**
     * initialize's start task sends the LAUNCH token, and sendEventToAdjust picks the other two
     * for eventId 0 and 1.
     */
    private static final String  ADJUST_EVENT_LAUNCH  = "8phn6s";
    private static final String  ADJUST_EVENT_CREATE_USER_ID  = "wp8hmr";
    private static final String  ADJUST_EVENT_TUTORIAL_COMP   = "l79pto";

    // ------------------------------------------------------------------------

    private static final int       CHECK_ADJUST_ID_INTERVAL = 10;                   // [秒] Adjust ID取得のリトライ間隔

    /** 各種フラグ */
    private static AtomicReference<Boolean>      s_isInitialized = new AtomicReference<Boolean>( false );  // Adjustの初期化が完了しているかどうか
    /**
     * True from the moment initialize queues the SDK start until that task finishes; initialize
     * refuses a second run while this or s_isInitialized is set.
     */
    private static AtomicReference<Boolean>      s_isInitializing = new AtomicReference<Boolean>( false ); // Adjustの初期化が処理中かどうか
    /**
     * Launch URI captured by onCreate and handed to Adjust.appWillOpenUrl only after the SDK start
     * task has run.
     */
    private static AtomicReference<Uri>          s_uriOfIntentOnCreate = new AtomicReference<Uri>();
    /**
     * Set by onCreate and read on the executor thread by the appWillOpenUrl calls; it stays null
     * until onCreate has run past the isDoNotSend check.
     */
    private static AtomicReference<Context>      s_applicationContext = new AtomicReference<Context>();
    /**
     * Set by setUserId; initialize reads it for the session callback parameter, and
     * sendEventToAdjust copies its current value into each queued task, so later changes do not
     * alter events already queued.
     */
    private static String                        s_openUserId = null;
    /**
     * Chooses the Adjust log level and environment inside initialize.
     */
    private static AtomicReference<Boolean>      s_isMasterBuild = new AtomicReference<Boolean>( false );

    /**
     * One worker thread runs every queued task one at a time in submission order, including the
     * repeating Adjust ID poll, so tasks queued after initialize run after Adjust.onCreate.
     */
    private static final ScheduledExecutorService  s_executor = Executors.newSingleThreadScheduledExecutor();    // Adjust関連処理を実行するスレッド
    /**
     * Replaced on each tryToStartGettingAdjustId call after the previous one is cancelled, so at
     * most one poll is scheduled at a time.
     */
    private static ScheduledFuture                 s_adjustGetIdFuture = null;  // Adjust IDの取得処理
    private static Object                          s_adjustIdFutureLockObject = new Object();  // s_adjustGetIdFutureへの排他処理用オブジェクト
    /**
     * An empty string means no ID yet; once non-empty, tryToStartGettingAdjustId stops scheduling
     * new polls.
     */
    private static AtomicReference<String>         s_adjustAdid = new AtomicReference<String>( "" );           // 取得したAdjust ID
    /**
     * Not reset between pauses and resumes, so it caps the total number of attempts: with 12
     * attempts 10 seconds apart, an uninterrupted poll spans 0 to 110 seconds.
     */
    private static int                             s_checkAdjustIdCount = 12;   // Adjust IDをチェックする残り回数

    /** GoogleのID情報 */
    private static AtomicReference<String>                         s_androidId = new AtomicReference<String>("");  // AndroidID
    /**
     * Stays empty when ad tracking is limited or the lookup throws.
     */
    private static AtomicReference<String>                         s_advertisingId = new AtomicReference<String>("");  // 広告ID


    // ------------------------------------------------------------------------
    // ログ出力用関数
    // ------------------------------------------------------------------------

    /** VERBOSEログ出力 */
    private static void LogV(String format, Object... args) {
        if( !s_outputLog ) {
            return;
        }
        // 引数がない場合はメッセージをそのまま出力する（URI中の%を書式指定と解釈しないため）
        Logger.v(LOG_TAG, args.length > 0 ? String.format(format, args) : format);
    }

    /** INFOログ出力 */
    private static void LogI(String format, Object... args) {
        if( !s_outputLog ) {
            return;
        }
        Logger.i(LOG_TAG, args.length > 0 ? String.format(format, args) : format);
    }

    /** WARNINGログ出力 */
    private static void LogW(String format, Object... args) {
        if( !s_outputLog ) {
            return;
        }
        Logger.w(LOG_TAG, args.length > 0 ? String.format(format, args) : format);
    }


    // ------------------------------------------------------------------------
    // ライフサイクルイベント
    // ------------------------------------------------------------------------

    /**
     * Adjustを起動させないかどうか
     *
     * API Level 21未満、または64ビットABIに対応していない端末では起動しない。
     */
    public static Boolean isDoNotSend()  {
        try {
            // The SDK level must be checked first because Build.SUPPORTED_64_BIT_ABIS only exists
            // from API 21.
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
                return true;
            } else if( Build.SUPPORTED_64_BIT_ABIS.length > 0 ) {
                // A non-empty 64-bit ABI list allows sending; devices that support only 32-bit
                // ABIs fall through to return true.
                return false;
            } else {
                return true;
            }
        } catch( Exception e ) {
            LogW("isDoNotSend() caused exception. %s", e.getMessage());
            // Any exception during the checks is treated as "do not send".
            return true;
        }
    }

    /** Activityのライフサイクルイベント - onCreate */
    public static void onCreate(Activity activity) {
        // Adjustが起動しない場合はなにもせずに終了する
        if( isDoNotSend() ) {
            LogV( "onCreate : Cancel." );
            return;
        }

        // メタデータ読込
        // 読み込むメタデータの値が 0 以外(マスタービルド) ならば不要なログを出力しないように設定する
        try {
            // The "MasterBuild" meta-data is parsed as an int. For example, "1" marks a master
            // build and turns logging off, while "0" leaves logging as it was. A missing or
            // non-numeric value lands in the catch block, which treats the build as non-master.
            int value = Integer.parseInt(
                    AndroidUtil.getMetaData(activity.
                                    getApplicationContext(),
                            "MasterBuild"));

            // マスタービルドの場合はログを出力しない
            if (value != 0) {
                s_isMasterBuild.set( true );
                s_outputLog = false;
            } else {
                s_isMasterBuild.set( false );
            }

        } catch (Exception e) {
            s_isMasterBuild.set( false );
            s_outputLog = false;
            LogW( "onCreate : Failed to read definition \"MasterBuild\"." );
        }

        LogV( "onCreate : activity name is " + activity.getLocalClassName() );

        // DeepLinkによる起動かを判別するためIntentの情報を取得する
        Uri uri = null;
        // The URI is null when there is no intent or no data, and that null still overwrites any
        // URI saved earlier.
        Intent intent = activity.getIntent();
        if( intent != null ) {
            uri = intent.getData();
        }
        s_uriOfIntentOnCreate.set( uri );

        LogV( "onCreate : data of intent is " + uri );

        // 各種処理で使用するためにContextを保存する
        s_applicationContext.set( activity.getApplicationContext() );
    }

    /**
     * Activityのライフサイクルイベント - onCreate, onNewIntentのどちらかの次に呼ばれるメソッド
     *
     * 1回しか実行しない初期化処理を行う
     */
    public static void initialize(Activity activity) {
        // Adjustが起動しない場合はなにもせずに終了する
        if( isDoNotSend() ) {
            LogI( "initialize : Cancel." );
            return;
        }

        LogI( "initialize : activity name is " + activity.getLocalClassName() );

        // DeepLinkによる起動かを判別するためIntentの情報を出力する
        Intent intent = activity.getIntent();
        Uri uri = null;
        if( intent != null ) {
            uri = intent.getData();
        }
        LogI( "initialize : data of intent is " + uri );

        // 既に開始処理完了または処理中の場合は再度行わない
        if( s_isInitialized.get() || s_isInitializing.get() ) {
            LogI( "initialize : return due to already initialized." );
            return;
        }

        // 初期化処理開始
        s_isInitializing.set( true );

        // セッションコールバックパラメータにuser_idを設定する
        Adjust.addSessionCallbackParameter( "open_user_id", s_openUserId );

        // The parameter is attached to every later session, so setUserId must run before this
        // point for the ID to be included.
        LogI( "sendEventToAdjust : Send addSessionCallbackParameter. (openUserId = " + s_openUserId + ")" );

        // AdjustConfigの作成
        LogLevel logLevel;
        String environment;
        // A non-master build uses the sandbox environment with INFO logs, and a master build uses
        // production with SDK logging suppressed.
        if( !s_isMasterBuild.get() ) {
            // デバッグ用
            logLevel = LogLevel.INFO;
            environment = AdjustConfig.ENVIRONMENT_SANDBOX;
        } else {
            // 製品リリース用
            logLevel = LogLevel.SUPRESS;
            environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        }

        LogI( "environment = " + environment );

        AdjustConfig adjustConfig = new AdjustConfig( activity, ADJUST_APP_TOKEN, environment );
        adjustConfig.setLogLevel( logLevel );

        // DeepLinkの処理
        OnDeeplinkResponseListener listener = new OnDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri deeplink) {
                // Returning true lets the SDK open the deferred deeplink itself.
                LogI( "initialize : launchReceivedDeeplink (deeplink = " + deeplink + ")" );
                // 自動でDeepLinkにより開くため、指定はtrue。独自処理の場合はfalse。
                return true;
            }
        };
        adjustConfig.setOnDeeplinkResponseListener( listener );

        // アプリシークレットの設定（実際の値に置き換えること）
        adjustConfig.setAppSecret(2L, 0L, 0L, 0L, 0L);

        // Adjustの起動処理は別スレッドで行う
        s_executor.submit(new Runnable() {
            // The set method stores the config and returns the Runnable, so the task can be built
            // and filled in within the submit call; the other queued tasks use the same pattern.
            private AdjustConfig config;
            public Runnable set(AdjustConfig config) {
                this.config = config;
                return this;
            }
            @Override
            public void run() {
                // The SDK starts on the executor thread, so initialize returns at once, and
                // onResume, onPause and onNewIntent calls made before this task finishes are
                // ignored.
                Adjust.onCreate( config );
                Adjust.onResume();

                // The initialized flag is set before the initializing flag is cleared, so
                // sendEventToAdjust's check never sees both false in between and drop an event.
                s_isInitialized.set( true );
                s_isInitializing.set( false );
                LogI( "initialize : Finish" );

                LogI( "initialize : Call Adjust.appWillOpenUrl() with " + s_uriOfIntentOnCreate.get() );
                // Uses the URI saved by onCreate; the intent read in initialize is only logged.
                Adjust.appWillOpenUrl( s_uriOfIntentOnCreate.get(), s_applicationContext.get() );

                // ADJUSTへLAUNCHイベントを送信
                {
                    final AdjustEvent adjustEvent = new AdjustEvent( ADJUST_EVENT_LAUNCH );
                    Adjust.trackEvent( adjustEvent );
                }

                LogI( "initialize : Send event. (LAUNCH, eventToken = " + ADJUST_EVENT_LAUNCH + ")" );

                // Adjust ID取得処理を開始しておく
                tryToStartGettingAdjustId();
            }
        }.set(adjustConfig));

        // アドバタイジングIDの取得
        s_executor.submit(new Runnable() {
            // The advertising ID lookup blocks on Google Play Services, so it is queued behind the
            // SDK start instead of running on the calling thread.
            private Activity activity;
            public Runnable set(Activity activity) {
                this.activity = activity;
                return this;
            }
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
                    // The ID is stored only when the user has not limited ad tracking.
                    if (!adInfo.isLimitAdTrackingEnabled()) {
                        // 広告IDを取得
                        s_advertisingId.set(adInfo.getId());
                        LogI("広告ID取得成功 = " + s_advertisingId);
                    } else {
                        // 広告IDが使用できなかった
                        LogI("広告ID使用が制限されている");
                    }

                } catch (IOException e) {
                    LogW("広告ID取得でIOException");
                } catch (IllegalStateException e) {
                    LogW("広告ID取得でIllegalStateException");
                } catch (GooglePlayServicesNotAvailableException e) {
                    LogW("広告ID取得でGooglePlayServicesNotAvailableException");
                } catch (GooglePlayServicesRepairableException e) {
                    LogW("広告ID取得でGooglePlayServicesRepairableException");
                } catch (NoClassDefFoundError e) {
                    LogW("広告ID取得でNoClassDefFoundError " + e.toString());
                }
            }
        }.set(activity));
        // AndroidIDの取得
        s_androidId.set(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        // Read synchronously on the calling thread, unlike the advertising ID.
        LogI("initialize : AndroidId = " + s_androidId.get().toString());
    }

    /** Activityのライフサイクルイベント - onResume */
    public static void onResume(Activity activity, Intent intent) {
        // 一度も初期化が実行されていない場合はなにも行わない
        if( !s_isInitialized.get() ) {
            LogV( "onResume : return due to uninitialized" );
            return;
        }

        LogV( "onResume" );

        // adjust計測開始
        s_executor.submit(new Runnable() {
            public void run() {
                // Queued on the executor, so it runs after the SDK start and after any pause
                // submitted earlier.
                Adjust.onResume();
            }
        });

        // Adjust ID取得処理を開始しておく
        tryToStartGettingAdjustId();
    }

    /** Activityのライフサイクルイベント - onPause */
    public static void onPause() {
        // 一度も初期化が実行されていない場合はなにも行わない
        if( !s_isInitialized.get() ) {
            LogV( "onPause : return due to uninitialized" );
            return;
        }

        LogV( "onPause" );

        // adjust計測停止
        s_executor.submit(new Runnable() {
            public void run() {
                // Queued like onResume, so a resume still waiting on the executor cannot run after it.
                Adjust.onPause();
            }
        });

        // Stops the Adjust ID poll while paused; onResume schedules it again.
        tryToPauseGettingAdjustId();
    }

    /** Activityのライフサイクルイベント - onNewIntent */
    public static void onNewIntent(Intent intent) {
        // 一度も初期化が実行されていない場合はなにも行わない
        if( !s_isInitialized.get() ) {
            LogV( "onNewIntent : return due to uninitialized" );
            return;
        }

        LogV( "onNewIntent" );

        // IntentのURIを別スレッドでAdjustへ渡す
        s_executor.submit(new Runnable() {
            // The Intent is captured at call time, and its data URI is read later on the executor
            // thread.
            private Intent intent;
            public Runnable set(Intent intent) {
                this.intent = intent;
                return this;
            }
            @Override
            public void run() {
                Uri uri = null;
                if( this.intent != null ) {
                    uri = this.intent.getData();
                }

                LogI( "onNewIntent : Call Adjust.appWillOpenUrl() with " + uri );
                Adjust.appWillOpenUrl( uri, s_applicationContext.get() );
            }
        }.set(intent));
    }

    /** Adjust IDの取得を行う */
    private static void tryToStartGettingAdjustId() {
        // 一度も初期化が実行されていない場合はなにも行わない
        if( !s_isInitialized.get() ) {
            LogV( "tryToStartGettingAdjustId : return due to uninitialized" );
            return;
        }

        LogV( "tryToStartGettingAdjustId" );

        // すでにAdjust ID取得に成功/失敗した場合は何もしない
        if( s_adjustAdid.get().toString().length() > 0 || s_checkAdjustIdCount == 0 ) {
            // An ID that is already stored, or a counter that has reached zero, ends polling for
            // good.
            LogV( "tryToStartGettingAdjustId : return because already finished/gave up getting AdjustID." );
            return;
        }

        // Cancels any existing poll first, so two polls never run and use up the counter together.
        tryToPauseGettingAdjustId();

        // The lock is held across scheduling and the field assignment. The first run has zero
        // delay and may start at once, but its cancel step takes the same lock, so it only reads
        // s_adjustGetIdFuture after the field has been assigned.
        synchronized (s_adjustIdFutureLockObject) {
            // FutureオブジェクトにAdjust IDを取得する処理を格納
            s_adjustGetIdFuture = s_executor.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    // The call returns null until the SDK has received an ID from its backend.
                    String adid = Adjust.getAdid();
                    if( adid != null ) {
                        // 成功
                        LogI( "Adjust.getAdid() success. " + adid );

                        s_adjustAdid.set( adid );

                        // チェック処理を中止
                        synchronized (s_adjustIdFutureLockObject) {
                            // cancel(false) does not interrupt the run in progress; it only stops
                            // future runs.
                            s_adjustGetIdFuture.cancel(false);
                        }
                    } else {
                        // 取得失敗の場合はリトライ

                        s_checkAdjustIdCount--;

                        LogV( "Adjust.getAdid() returned null. count=" + s_checkAdjustIdCount );

                        // For example, starting at 12, the twelfth null result brings the count to
                        // 0, the poll is cancelled, and the zero check in
                        // tryToStartGettingAdjustId blocks any restart.
                        if (s_checkAdjustIdCount <= 0) {
                            // 指定回数内に取得できなかった場合は以降行わない

                            // チェック処理を中止
                            synchronized (s_adjustIdFutureLockObject) {
                                s_adjustGetIdFuture.cancel(false);
                            }

                            LogI( "Give up checking Adjust.getAidi()..." );
                        }
                    }
                }
            }, 0, CHECK_ADJUST_ID_INTERVAL, TimeUnit.SECONDS);
        }
    }

    /** Adjust IDの取得の一時停止/中止を行う */
    private static void tryToPauseGettingAdjustId() {
        LogV("tryToPauseGettingAdjustId");
        // 行っている場合のみ取得処理を中止
        synchronized( s_adjustIdFutureLockObject ) {
            // The field is null until polling has been started once.
            if( s_adjustGetIdFuture != null ) {
                s_adjustGetIdFuture.cancel(false);
            }
        }
    }

    //------------------------------------------------------------------------------
    // 任意のイベント
    //------------------------------------------------------------------------------

    /** userIdの保存 */
    public static void setUserId(Activity activity, String userId) {
        // Read when initialize sets the session parameter and when sendEventToAdjust queues an
        // event, so it affects only calls made after it is set.
        s_openUserId = userId;

        LogI( "setUserId : userId=" + userId );
    }

    /** イベントの送信 */
    public static void sendEventToAdjust(Activity activity, int eventId) {
        String eventToken;

        // Only 0 (user registration) and 1 (tutorial completion) map to event tokens.
        switch( eventId ) {
            case 0:    // 新規ユーザー登録
                eventToken = ADJUST_EVENT_CREATE_USER_ID;
                LogI( "sendEventToAdjust : eventId = " + eventId + "(REGISTER), eventToken = " + eventToken );
                break;
            case 1:    // チュートリアル完了
                eventToken = ADJUST_EVENT_TUTORIAL_COMP;
                LogI( "sendEventToAdjust : eventId = " + eventId + "(TUTORIAL), eventToken = " + eventToken );
                break;
            default:
                // Any other ID is logged and dropped before the initialization check.
                LogW( "sendEventToAdjust : イベントの種類が範囲外です(" + eventId + ")" );
                return;
        }

        // 初期化が未だ実行されていない場合は、Adjust APIを叩いても何もしない
        if( !s_isInitialized.get() && !s_isInitializing.get() ) {
            // Events are accepted while initialization is still running, because the single-thread
            // executor runs them after the already queued SDK start.
            LogI( "sendEventToAdjust : Cancel because initialize() is not called yet." );
            return;
        }

        // イベント送信は別スレッドで行う
        s_executor.submit(new Runnable() {
            private Activity activity;
            private String eventToken;
            private String openUserId;

            // Copies the token and the current user ID so the queued event is not affected by
            // later setUserId calls.
            public Runnable set(Activity activity, String eventToken, String openUserId) {
                this.activity = activity;
                this.eventToken = eventToken;
                this.openUserId = openUserId;
                return this;
            }
            @Override
            public void run() {
                final AdjustEvent adjustEvent = new AdjustEvent( this.eventToken );

                // The open_user_id callback parameter is added only when a user ID has been set.
                if( this.openUserId != null ) {
                    adjustEvent.addCallbackParameter( "open_user_id", this.openUserId );
                }

                Adjust.trackEvent( adjustEvent );

                LogI( "sendEventToAdjust : Send event. (eventToken = " + this.eventToken + ", openUserId = " + this.openUserId + ")" );
            }
        }.set(activity, eventToken, s_openUserId));
    }

    /** Adjust IDの取得 */
    public static String getAdjustId() {
        LogV("getAdjustId");
        // Returns an empty string until a poll succeeds; it is never null, since the field starts
        // as "" and only receives non-null IDs.
        return s_adjustAdid.get().toString();
    }

    /** AndroidIDの取得 */
    public static String getAndroidId() {
        LogV("getAndroidId");
        // Empty until initialize has read the Android ID.
        return s_androidId.get().toString();
    }

    /** 広告ID取得 */
    public static String getAdvertisingId() {
        LogV("getAdvertisingId");
        // Empty unless the lookup succeeded with ad tracking unrestricted.
        return s_advertisingId.get().toString();
    }

    // Adjustへの外部パートナーへのデータ提供を有効化する
    public static void trackThirdPartySharing() {
        // 一度も初期化が実行されていない場合はなにも行わない
        if( !s_isInitialized.get() ) {
            LogV( "TrackThirdPartySharing : return due to uninitialized" );
            return;
        }

        LogV("TrackThirdPartySharing");

        // Passing true enables sharing; the call runs on the caller's thread, not the executor.
        AdjustThirdPartySharing third_party_sharing = new AdjustThirdPartySharing( true );
        Adjust.trackThirdPartySharing(third_party_sharing);
    }

    // Adjustへの外部パートナーへのデータ提供を無効化する
    public static void disableThirdPartySharing() {
        // 一度も初期化が実行されていない場合はなにも行わない
        if( !s_isInitialized.get() ) {
            LogV( "DisableThirdPartySharing : return due to uninitialized" );
            return;
        }

        LogV("DisableThirdPartySharing");

        // Passing false disables sharing with third-party partners; the call also runs on the
        // caller's thread.
        AdjustThirdPartySharing third_party_sharing = new AdjustThirdPartySharing( false );
        Adjust.trackThirdPartySharing(third_party_sharing);
    }
}
