/*
 * Posts local notifications either at once or after a delay in seconds. Immediate ones use one
 * channel, open GameActivity when tapped, and take ids from a counter cycling 0 to 19, so the 21st
 * call reuses id 0 and replaces the first notification if it is still shown. Delayed ones are
 * AlarmManager broadcasts to NotificationAlarmReceiver that carry the message, with request codes
 * cycling the same way. onReceive turns such an intent back into sendImmediately. On Android 8.0
 * and above, onCreate should run before any send so the channel exists, and cancelAll clears shown
 * notifications and all 20 request codes.
 */
package jp.obririx.android.common;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import com.epicgames.ue4.GameActivity;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NotificationSender {

    /**
     * Action set on every alarm intent; cancelAll must build the same action and component so its
     * PendingIntents match the scheduled ones.
     */
    public static final String ACTION = "jp.obririx.pesactionmobile.NOTIFICATION";
    private static final String SEND_DELAY_INTENT_NAME = "message";
	/**
	 * Single background thread, so AlarmManager calls run off the caller's thread in submission
	 * order.
	 */
	private static final ExecutorService s_executor = Executors.newSingleThreadExecutor();
	private static final String CHANNEL_ID = "ChannelId";
	
	/**
	 * Ids and request codes wrap at this count, and cancelAll loops over exactly this range of
	 * request codes.
	 */
	private static final int NOTIFICATION_ID_MAX = 20;
	private static final int ALARM_REQUEST_CODE_MAX = 20;
    private static int s_notificationId = 0;
    private static int s_alarmRequestCode = 0;

    public static void onCreate(Context context) {
	   	createNotificationChannel(context);
    }

	private static void createNotificationChannel(Context context) {
		// Channels exist only from API 26 (8.0); below that, the builder without a channel and
		// setDefaults are used instead.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			Log("通知チャンネル作成せず(OSバージョンが8.0より低いため)");
			return;
		}
		//チャンネルを作成する
		NotificationChannel channel = new NotificationChannel(
				CHANNEL_ID,
				getChannelName(),
				NotificationManager.IMPORTANCE_DEFAULT);
		channel.enableVibration(true);
		channel.enableLights(true);
		AudioAttributes attrs = new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.setUsage(AudioAttributes.USAGE_NOTIFICATION)
				.build();
		channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attrs);
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel with an existing id updates it, so repeated onCreate calls keep a
		// single channel.
		notificationManager.createNotificationChannel(channel);
		Log("通知チャンネル作成(更新)した");
	}

	private static String getChannelName() {
		// Matching is by prefix of Locale.toString, so ja_JP starts with ja and gets the Japanese
		// name; an unlisted language falls through to the English name.
		String locale = Locale.getDefault().toString();
		if ( locale.indexOf("ko") == 0 ) {
			return "알림";
		} else
		if ( locale.indexOf("ja") == 0 ) {
			return "通知";
		} else
		if ( locale.indexOf("it") == 0 ) {
			return "Notifiche";
		} else
		if ( locale.indexOf("de") == 0 ) {
			return "Benachrichtig.";
		} else
		if ( locale.indexOf("fr") == 0 ) {
			return "Notifications";
		} else
		if ( locale.indexOf("es") == 0 ) {
			return "Notificaciones";
		} else
		if ( locale.indexOf("es_MX") == 0 ) {
			return "Notificaciones";
		} else
		if ( locale.indexOf("pt") == 0 ) {
			return "Notificações";
		} else
		if ( locale.indexOf("pt_BR") == 0 ) {
			return "Notificações";
		} else
		if ( (locale.indexOf("en") == 0) || (locale.indexOf("en_US") == 0) || (locale.indexOf("en_GB") == 0) ) {
			return "Notifications";
		} else
		if ( (locale.indexOf("zh") == 0) || (locale.indexOf("zh_TW") == 0) || (locale.indexOf("zh_HK") == 0) ||
				(locale.indexOf("zh_SG") == 0) || (locale.indexOf("zh_CN") == 0) ) {
			return "通知";
		} else {
			return "Notifications";
		}
	}

    public static void sendImmediately(Context context, String message) {
        // アプリ名
        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        // Resources are looked up by name at run time; getIdentifier returns 0 for an absent name,
        // which is why the large icon is set only for a nonzero id.
        int resourceId = resources.getIdentifier("app_name", "string", packageName);
        String appName = resources.getString(resourceId);
        int iconImage = resources.getIdentifier("notify_icon", "drawable", packageName);
        int icon = resources.getIdentifier("icon", "drawable", packageName);

        // 通知作成
        Notification.Builder nb;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nb = new Notification.Builder(context, CHANNEL_ID);
        }
        else {
            nb = new Notification.Builder(context);
        }
        nb.setSmallIcon(iconImage);
        nb.setContentTitle(appName);
        nb.setContentText(message);
        nb.setAutoCancel(true);
        nb.setStyle(new Notification.BigTextStyle().bigText(message));
        if (icon != 0) {
            nb.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
        }
        // Before 8.0, sound, vibration and lights come from DEFAULT_ALL; from 8.0 on, the channel
        // settings apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			nb.setDefaults(Notification.DEFAULT_ALL);
		}

        // 通知を設定する
        Intent intent = new Intent(context, GameActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing GameActivity forward rather than stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one PendingIntent,
        // updated in place; FLAG_IMMUTABLE is required from API 31.
        PendingIntent pi = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        nb.setContentIntent(pi);

        NotificationManager nm = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);
        nm.notify(s_notificationId, nb.build());
        Log("通知を NotificationManager に伝えた(notification id = " + s_notificationId + ")");

        // 使いきった場合はidを戻す
        ++s_notificationId;
        // After id 19 is used, the counter becomes 20, reaches the max and wraps to 0.
        if (s_notificationId >= NOTIFICATION_ID_MAX) {
            s_notificationId = 0;
        }
    }

    public static void sendAfterward(Context context, String message, int after) {
        Calendar calendar = Calendar.getInstance();
        // The trigger time is wall-clock now plus after seconds, so after 3600 schedules one hour
        // ahead; it is used with RTC_WAKEUP.
        calendar.add(Calendar.SECOND, after);

        // 予約
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        intent.setAction(ACTION);
        intent.putExtra(SEND_DELAY_INTENT_NAME, message);
        // With FLAG_UPDATE_CURRENT, a reused request code replaces the old message extra, and
        // setting the alarm again replaces the earlier alarm for that code.
        PendingIntent pendingIntentAlarm = PendingIntent.getBroadcast(context, s_alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Log("通知を AlarmManager にセットした(request code = " + s_alarmRequestCode + ")");
        // 使いきった場合はcodeを戻す
        ++s_alarmRequestCode;
        if (s_alarmRequestCode >= ALARM_REQUEST_CODE_MAX) {
            s_alarmRequestCode = 0;
        }

        // The set method of the anonymous Runnable captures the trigger time and PendingIntent
        // before submission; the alarm is then set on the executor thread.
        s_executor.submit( (new Runnable() {

            private long msec;
            private PendingIntent pendingIntent;

            public Runnable set(long msec, PendingIntent pendingIntent) {
                this.msec = msec;
                this.pendingIntent = pendingIntent;
                return this;
            }

            @Override
            public void run() {
                AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // set is inexact on modern Android, so the system may deliver the broadcast later
                // than msec.
                am.set(AlarmManager.RTC_WAKEUP, msec, pendingIntent);
            }

        }).set(calendar.getTimeInMillis(), pendingIntentAlarm) );
    }

    /*
     *  broadcast receiver
     */

    public static void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra(SEND_DELAY_INTENT_NAME);
        sendImmediately(context, message);
    }

    public static void cancelAll(Context context) {
        // 表示している一覧を消す
        NotificationManager nm = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);
        nm.cancelAll();

    	// 予約を取り消す
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        intent.setAction(ACTION);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Intent matching ignores extras, so the same component and action with each code 0 to 19
        // rebuilds PendingIntents equal to the scheduled ones, and cancel removes each alarm.
        for (int i = 0; i < ALARM_REQUEST_CODE_MAX; ++i) {
            PendingIntent pi = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pi);
        }
        Log("キャンセルした");
    }

    public static final void Log(String msg) {
    }
}
