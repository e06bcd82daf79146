/* Stand-in for the Adjust SDK's AdjustEvent (used by Tracking): an event token and its callback parameters. */
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    public final String eventToken;
    public final Map<String, String> callbackParameters = new LinkedHashMap<>();

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        // Empty strings pass here; the SDK also rejects them.
        if (key == null || value == null) return;
        callbackParameters.put(key, value);
    }
}
