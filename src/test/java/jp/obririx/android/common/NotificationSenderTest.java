/*
 * Tests NotificationSender with a launched GameActivity. The channel "ChannelId" exists with a
 * localized name, and sendImmediately posts at once. sendAfterward schedules an RTC_WAKEUP alarm
 * that posts when fired, and cancelAll clears both notifications and alarms. Alarms are set off
 * the test thread, so awaitAlarms polls for the expected count.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationSenderTest {
    private GameActivity activity;
    private NotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /** sendAfterward sets its alarm on its own executor. */
    private void awaitAlarms(int count) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds. The assertion after the loop reports
        // the actual count if it never matched.
        for (int i = 0; i < 100 && alarms.getScheduledAlarms().size() != count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, alarms.getScheduledAlarms().size());
    }

    private List<Notification> shown() {
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void showsNowAndWhenTheAlarmFiresAndCancelsAll() throws Exception {
        assertEquals("Notifications", notifications.getNotificationChannel("ChannelId").getName().toString());
        NotificationSender.sendImmediately(activity, "now");
        NotificationSender.sendAfterward(activity, "later", 60);
        awaitAlarms(1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // A 60-second delay puts the trigger beyond now plus 59000 ms, leaving a second of slack
        // for the time between scheduling and this check.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 59000);
        assertEquals(1, shown().size());

        alarms.fireAlarm(alarm);
        // The fired alarm's broadcast is handled on the main looper, so the looper is idled before
        // the notification can appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shown().size());
        Notification later = shown().get(1);
        assertEquals("later", later.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(activity.getString(jp.obririx.pesan.R.string.app_name), later.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the later notification opens GameActivity.
        assertEquals(GameActivity.class.getName(), shadowOf(later.contentIntent).getSavedIntent().getComponent().getClassName());

        NotificationSender.sendAfterward(activity, "tomorrow", 86400);
        // The count is one again, so the alarm that already fired no longer counts among the
        // scheduled ones.
        awaitAlarms(1);
        NotificationSender.cancelAll(activity);
        assertEquals(0, shown().size());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    @Config(qualifiers = "ja")
    public void theChannelIsNamedInTheDeviceLanguage() {
        // Under the ja qualifier the channel name comes from the Japanese resources.
        assertEquals("通知", notifications.getNotificationChannel("ChannelId").getName().toString());
    }
}
