/*
 * Tests FirebaseMessagingServiceDerived: the token fetched at launch, topic subscribe and
 * unsubscribe, and how pushed messages turn into notifications, with and without Google Play
 * services installed. Pushes are built as messaging-event intents and handed to a newly created
 * service through startCommand. Whether the com.google.android.gms package is installed decides
 * whether launch fetches a token and whether a notification message is shown.
 */
package jp.obririx.android.common;

import static jp.obririx.android.common.FirebaseImplementationTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messaging, with the push service's intents delivered to the app's messaging service. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceDerivedTest {
    /**
     * Installs a bare package named com.google.android.gms with only its package name and
     * application info set.
     */
    static void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    private static void deliver(Intent intent) {
        // Each delivery builds a new service instance, runs onCreate, then onStartCommand with
        // flags 0 and start id 1.
        Robolectric.buildService(FirebaseMessagingServiceDerived.class, intent).create().startCommand(0, 1);
    }

    /**
     * Arguments are key/value pairs; an odd count throws ArrayIndexOutOfBoundsException at the
     * last key. Every push is from "/topics/news".
     */
    private static Intent push(String... keysAndValues) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("from", "/topics/news");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        return intent;
    }

    /**
     * Reads every notification posted to the app's NotificationManager, so counts build up across
     * deliveries within a test.
     */
    private static List<Notification> shown() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void tokenTopicsAndMessageShownAsNotification() {
        installPlayServices();
        launch();
        // Idling lets the launch's token request finish before the token is read.
        shadowOf(Looper.getMainLooper()).idle();
        String token = FirebaseMessagingServiceDerived.getFcmToken();
        assertFalse(token.isEmpty());
        // The stored token matches the one the FirebaseMessaging instance reports.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token);

        FirebaseMessagingServiceDerived.subscribeToTopic("news");
        FirebaseMessagingServiceDerived.subscribeToTopic("sale");
        FirebaseMessagingServiceDerived.unsubscribeFromTopic("sale");
        // Unsubscribing removes "sale", leaving only "news".
        assertEquals(Collections.singleton("news"), FirebaseMessaging.getInstance().getSubscribedTopics());

        // A message with a notification body is shown with that body as its text; the extra
        // "match" pair doesn't prevent that.
        deliver(push(RemoteMessage.NOTIFICATION_BODY, "Final tonight", "match", "42"));
        assertEquals(1, shown().size());
        assertEquals("Final tonight", shown().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        deliver(push("match", "43")); // data only: logged, not shown
        assertEquals(1, shown().size());
    }

    @Test
    public void withoutPlayServicesTokenIsKeptAndMessageDropped() {
        // A new-token intent stores the token even without Play services and before any launch.
        Intent newToken = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "t-renewed");
        deliver(newToken);
        assertEquals("t-renewed", FirebaseMessagingServiceDerived.getFcmToken());

        launch();
        shadowOf(Looper.getMainLooper()).idle();
        // A launch without Play services does not replace the stored token.
        assertEquals("t-renewed", FirebaseMessagingServiceDerived.getFcmToken());
        deliver(push(RemoteMessage.NOTIFICATION_BODY, "Final tonight"));
        // Without Play services, even a message with a notification body shows nothing.
        assertTrue(shown().isEmpty());
    }
}
