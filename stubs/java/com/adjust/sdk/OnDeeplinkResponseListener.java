/* Stand-in for the Adjust SDK's OnDeeplinkResponseListener (used by Tracking): asked before a deferred deep link is opened. */
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
