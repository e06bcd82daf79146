/* Stand-in for Firebase Messaging (used by FirebaseMessagingServiceDerived; not served by any registry here):
 * gives this install a token generated once and kept in the app's SharedPreferences, and keeps the
 * subscribed topics there too (getSubscribedTopics, for tests); every call fails with
 * IOException("SERVICE_NOT_AVAILABLE") when Play services are missing, and a topic name outside
 * [a-zA-Z0-9-_.~%]{1,900} fails with IllegalArgumentException. */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static final String PREFS = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_TOPICS = "topics";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    private static Context app() {
        return ActivityThread.currentApplication();
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean available() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app()) == ConnectionResult.SUCCESS;
    }

    public synchronized Task<String> getToken() {
        if (!available()) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        String token = prefs().getString(KEY_TOKEN, null);
        if (token == null) {
            // The token is made locally from two random UUIDs and is never registered anywhere,
            // unlike the library, whose token FCM issues and may replace through onNewToken.
            token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "");
            prefs().edit().putString(KEY_TOKEN, token).commit();
        }
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return changeTopic(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return changeTopic(topic, false);
    }

    private synchronized Task<Void> changeTopic(String topic, boolean subscribe) {
        if (!available()) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        Set<String> topics = getSubscribedTopics();
        if (subscribe) {
            topics.add(topic);
        } else {
            topics.remove(topic);
        }
        // Only this local set changes, while the library sends the subscription to FCM, which then
        // delivers that topic's messages.
        prefs().edit().putStringSet(KEY_TOPICS, topics).commit();
        return Tasks.forResult(null);
    }

    /** The topics this install is subscribed to. */
    public synchronized Set<String> getSubscribedTopics() {
        return new HashSet<String>(prefs().getStringSet(KEY_TOPICS, new HashSet<String>()));
    }
}
