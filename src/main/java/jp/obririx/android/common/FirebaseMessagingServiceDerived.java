/*
 * Acts as the app's Firebase Cloud Messaging service. It keeps the latest registration token in a
 * static reference and turns incoming notification messages into local notifications. onCreate_
 * requests the current token once at startup, and onNewToken overwrites it whenever Firebase
 * issues a new one. getFcmToken therefore returns whichever value arrived last, or an empty string
 * before either. Topic calls go straight to FirebaseMessaging. Incoming messages are ignored
 * unless GoogleImplementation has found Google Play Services usable.
 */
package jp.obririx.android.common;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Firebase Messaging を実装するクラス
 */

public class FirebaseMessagingServiceDerived extends FirebaseMessagingService {
    // Firebase の出力に付与する接頭辞
    private static final String PREFIX = "Messaging / ";

    // トークン情報を保持するオブジェクト
    private static AtomicReference<String> s_fcmToken = new AtomicReference<>("");

    // 管理しているトークン情報を文字列形式で取得する
    public static String getFcmToken() {
        return s_fcmToken.get().toString();
    }

    // onCreate() が呼び出された際に呼び出される
    public static void onCreate_() {
        // The request is asynchronous and the token is stored only later, in the listener, so
        // getFcmToken can still return the empty string right after this call.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            // On failure the stored token is left unchanged.
                            FirebaseImplementation.LogW("FcmToken / Fetching FCM registration token failed" + task.getException());
                            return;
                        }

                        try {
                            String fcmToken = task.getResult();
                            s_fcmToken.set(fcmToken);
                            // The log shows only whether the token is empty, never the token
                            // itself.
                            FirebaseImplementation.LogD("FcmToken / FcmToken = " + (fcmToken == null || fcmToken.isEmpty() ? "empty" : "obtained"));
                        }
                        catch (Exception e) {
                            FirebaseImplementation.LogW("FcmToken / Failed to task.getResult(). Exception message = " + e.getMessage());
                        }
                    }
                });
    }

    // トークンが更新されたときに呼び出される
    @Override
    public void onNewToken(String token) {
        // This can run before or after the startup fetch completes, and whichever writes last
        // wins.
        s_fcmToken.set(token);
    }

    // Firebase のトピックを購読する
    public static void subscribeToTopic(String topic) {
        // The returned task is not observed, so a failed subscription is not reported here.
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    // Firebase のトピックを購読解除する
    public static void unsubscribeFromTopic(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    // メッセージを受信したときに呼び出される
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        FirebaseImplementation.LogD(PREFIX + "onMessageReceived");

        // Google Play Servicesの使用可否を確認する
        if (GoogleImplementation.isGooglePlayServicesAvailable() == false) {
            return;
        }

        // FCM の送信元を出力する
        FirebaseImplementation.LogD(PREFIX + "firebase From: " + remoteMessage.getFrom());

        // 送信内容 (data) の存在チェック
        if (remoteMessage.getData().size() > 0) {
            FirebaseImplementation.LogD(PREFIX + "Message data payload: " + remoteMessage.getData());
        }

        // 送信内容 (notification) の存在チェック
        String notificationBody = null;
        // Data-only messages have no notification part, so they are logged but produce no local
        // notification.
        if (remoteMessage.getNotification() != null) {
            notificationBody = remoteMessage.getNotification().getBody();

            FirebaseImplementation.LogD(PREFIX + "Message Notification Body: " + notificationBody);
        }

        // 通知を送る
        if (notificationBody != null) {
            // An empty body is still sent; only a null body is skipped.
            NotificationSender.sendImmediately(getApplicationContext(), notificationBody);
        }
    }

    // 送信済みメッセージが削除されたときに呼び出される
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }
}
