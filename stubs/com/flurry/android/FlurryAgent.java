// Stand-in for Flurry's analytics agent (com.flurry.android.FlurryAgent), which no registry serves.
// Only the members the app calls. Sessions and events are written to logcat; nothing is sent over
// the network.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private static final Map<String, Long> timedEvents = Collections.synchronizedMap(new HashMap<String, Long>());

    private FlurryAgent() {
    }

    /**
     * The key is ignored here, while Flurry's agent uses it to identify the app and start a
     * reporting session; this stub only logs the context's class name.
     */
    public static void onStartSession(Context context, String key) {
        Log.i(TAG, "session start " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null, false);
    }

    public static void logEvent(String eventId, boolean timed) {
        logEvent(eventId, null, timed);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        logEvent(eventId, parameters, false);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        String line = parameters == null ? eventId : eventId + " " + parameters;
        if (timed) {
            timedEvents.put(eventId, System.currentTimeMillis());
        }
        Log.i(TAG, "event " + line);
    }

    public static void endTimedEvent(String eventId) {
        endTimedEvent(eventId, null);
    }

    public static void endTimedEvent(String eventId, Map<String, String> parameters) {
        Long start = timedEvents.remove(eventId);
        String line = "end " + eventId + (start == null ? "" : " after " + (System.currentTimeMillis() - start) + " ms")
                + (parameters == null ? "" : " " + parameters);
        Log.i(TAG, "event " + line);
    }
}
