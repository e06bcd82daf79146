/* Stand-in for Firebase Messaging's FirebaseMessagingService (base of FirebaseMessagingServiceDerived; not
 * served by any registry here): an Android Service to which the push service delivers an intent with action
 * com.google.firebase.MESSAGING_EVENT whose extras are the message (message_type "deleted_messages" calls
 * onDeletedMessages, anything else onMessageReceived), or com.google.firebase.messaging.NEW_TOKEN with the
 * extra "token" (onNewToken); each intent is handled within onStartCommand, then the service stops itself. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is handled right here on the main thread, whereas the library hands each
        // intent to a background thread, where onMessageReceived and the other callbacks run.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_NEW_TOKEN.equals(action)) {
            onNewToken(intent.getStringExtra(EXTRA_TOKEN));
        } else if (ACTION_MESSAGING_EVENT.equals(action)) {
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            if ("deleted_messages".equals(extras.getString("message_type"))) {
                onDeletedMessages();
            } else {
                onMessageReceived(new RemoteMessage(extras));
            }
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }
}
