/* Stand-in for the Adjust SDK's Adjust entry point (used by Tracking; not served by any registry here):
 * keeps the session state, the session callback parameters, the tracked events, the URLs handed to
 * appWillOpenUrl and the third-party-sharing choice in static members that tests read. */
package com.adjust.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Adjust {
    public static volatile AdjustConfig config;
    public static volatile boolean resumed;
    /** Sessions started: the first onResume after onCreate and each onResume after an onPause. */
    public static volatile int sessionCount;
    public static volatile Boolean thirdPartySharing;
    public static final Map<String, String> sessionCallbackParameters = new ConcurrentHashMap<>();
    public static final List<AdjustEvent> events = new CopyOnWriteArrayList<>();
    public static final List<Uri> openedUrls = new CopyOnWriteArrayList<>();
    private static volatile String adid;

    private Adjust() {}

    public static void addSessionCallbackParameter(String key, String value) {
        // Adjust ignores a parameter without a key or value.
        if (key == null || value == null) return;
        sessionCallbackParameters.put(key, value);
    }

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void onResume() {
        if (config == null || resumed) return;
        resumed = true;
        sessionCount++;
        // The adid is made up here at the first session; the real SDK gets it from Adjust's
        // servers.
        if (adid == null) adid = UUID.randomUUID().toString().replace("-", "");
    }

    public static void onPause() {
        resumed = false;
    }

    public static void trackEvent(AdjustEvent event) {
        if (config == null || event == null) return;
        // Events are only collected here; the real SDK sends them to Adjust's servers.
        events.add(event);
    }

    public static void appWillOpenUrl(Uri url, Context context) {
        if (url == null) return;
        openedUrls.add(url);
    }

    public static String getAdid() {
        return sessionCount > 0 ? adid : null;
    }

    public static void trackThirdPartySharing(AdjustThirdPartySharing sharing) {
        if (config == null) return;
        thirdPartySharing = sharing.isEnabled;
    }

    /** A deferred deep link arriving with the attribution: the app's listener decides whether Adjust opens it. */
    public static boolean receiveDeferredDeeplink(Uri deeplink) {
        OnDeeplinkResponseListener listener = config == null ? null : config.deeplinkListener;
        if (listener == null || !listener.launchReceivedDeeplink(deeplink)) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, deeplink).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        config.context.startActivity(intent);
        return true;
    }
}
