/* Stand-in for Firebase Crashlytics (used by FirebaseCrashlyticsImpl; not served by any registry here): one
 * instance per running app that keeps, in memory, whether collection is on, the custom keys and the log
 * lines, for tests to read; it keeps no crash reports between executions. */
package com.google.firebase.crashlytics;

import android.app.ActivityThread;
import android.app.Application;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseCrashlytics {
    private static final Map<Application, FirebaseCrashlytics> sInstances = new WeakHashMap<Application, FirebaseCrashlytics>();

    public volatile boolean collectionEnabled;
    public final Map<String, String> customKeys = new ConcurrentHashMap<String, String>();
    public final List<String> logs = new CopyOnWriteArrayList<String>();

    public static synchronized FirebaseCrashlytics getInstance() {
        Application app = ActivityThread.currentApplication();
        FirebaseCrashlytics instance = sInstances.get(app);
        if (instance == null) {
            instance = new FirebaseCrashlytics();
            sInstances.put(app, instance);
        }
        return instance;
    }

    public boolean didCrashOnPreviousExecution() {
        // Always false here, since nothing is recorded; the library answers true after a run that
        // ended in a crash it caught.
        return false;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public void log(String message) {
        logs.add(message);
    }
}
