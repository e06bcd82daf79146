/* Stand-in for Firebase Messaging's RemoteMessage (used by FirebaseMessagingServiceDerived; not served by any
 * registry here): read from the Bundle the push service delivers: "from" is the sender, keys starting with
 * "gcm.notification." make the notification part ("gcm.notification.body" its body), and every other key
 * except "message_type", "collapse_key" and those starting with "google." or "gcm." is data. */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    public static final String NOTIFICATION_PREFIX = "gcm.notification.";
    public static final String NOTIFICATION_BODY = NOTIFICATION_PREFIX + "body";

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : mBundle.keySet()) {
            Object value = mBundle.get(key);
            if (value instanceof String && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")
                    && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        for (String key : mBundle.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                // Only the body is read here, while the library's Notification also gives the
                // title, icon, click action and other fields.
                return new Notification(mBundle.getString(NOTIFICATION_BODY));
            }
        }
        return null;
    }

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
