// Stand-in for Flurry's analytics agent (com.flurry.android.FlurryAgent), which no registry serves.
// Only the members the app calls. Sessions and events are kept in memory and written to logcat;
// nothing is sent over the network.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private static final Map<String, Long> timedEvents = Collections.synchronizedMap(new HashMap<String, Long>());
    private static int sessions;
    private static String apiKey;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String key) {
        apiKey = key;
        sessions++;
        Log.i(TAG, "session start " + context.getClass().getSimpleName());
    }

    public static synchronized void onEndSession(Context context) {
        if (sessions > 0) {
            sessions--;
        }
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
        events.add(line);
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
        events.add(line);
        Log.i(TAG, "event " + line);
    }

    /** Events logged so far, oldest first. */
    public static List<String> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<String>(events);
        }
    }

    /** Sessions started and not yet ended. */
    public static synchronized int getActiveSessions() {
        return sessions;
    }
}
