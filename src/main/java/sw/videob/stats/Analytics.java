/*
 * Wraps Flurry, Google Analytics EasyTracker and Facebook app events behind static methods that
 * all check one static enabled flag before touching those libraries. Every event method first
 * queues a line through LogManager at level 1, and does so whether or not the flag is set.
 * readEventLog flushes those queued lines and then reads "custom-event.log". Exceptions thrown by
 * the library calls are caught and logged through AppLogger instead of reaching the caller.
 * startSession and endSession pair around an activity, and a timed event started by name is ended
 * by endTimedEvent or endTimedEventWithParams with the same name.
 */
package sw.videob.stats;

import android.app.Activity;
import android.content.Context;

import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Map;

import sw.videob.R;
import sw.videob.util.AppLogger;

public class Analytics {
    /**
     * Starts false, so until setEnabled(true) is called only the LogManager queueing happens and
     * every library call is skipped.
     */
    private static boolean enabled = false;

    public static void startSession(Activity activity) {
        if (enabled) {
            try {
                // The Flurry session needs the app id from string resources, and the EasyTracker
                // activity start follows it inside the same try, so a Flurry failure also skips
                // EasyTracker.
                FlurryAgent.onStartSession(activity, activity.getString(R.string.flurry_app_id));
                EasyTracker.getInstance(activity).activityStart(activity);
            } catch (Exception ex) {
                AppLogger.error(Analytics.class, "Error logging session start: " + ex.getMessage());
            }
        }
    }

    public static void startFacebookSession(Context context) {
        if (enabled) {
            try {
                AppEventsLogger.activateApp(context, context.getResources().getString(R.string.facebook_app_id));
            } catch (Exception ex) {
                AppLogger.error(Analytics.class, "Error logging session start by Facebook: " + ex.getMessage());
            }
        }
    }

    public static void logEvent(String eventName) {
        // Queued before the enabled check, so the local event log records events even when
        // analytics is disabled.
        LogManager.queueLog(1, eventName);

        if (enabled) {
            try {
                FlurryAgent.logEvent(eventName);
            } catch (Exception ex) {
                AppLogger.error(Analytics.class, "Error logging custom Flurry event: " + ex.getMessage());
            }
        }
    }

    public static void logEventWithParams(String eventName, Map<String, String> params) {
        LogManager.queueLog(1, eventName);
        // Each parameter becomes its own "key:value" line after the event name, for example a map
        // holding quality=hd adds the line "quality:hd". The loop runs outside the try, so params
        // must not be null.
        for (String key : params.keySet()) {
            LogManager.queueLog(1, key + ":" + params.get(key));
        }

        if (enabled) {
            try {
                FlurryAgent.logEvent(eventName, params);
            } catch (Exception ex) {
                AppLogger.error(Analytics.class, "Error logging custom Flurry event: " + ex.getMessage());
            }
        }
    }

    public static void logTimedEventWithParams(String eventName, Map<String, String> params, boolean timed) {
        LogManager.queueLog(1, eventName);
        for (String key : params.keySet()) {
            LogManager.queueLog(1, key + ":" + params.get(key));
        }

        if (enabled) {
            try {
                // Passes true as Flurry's timed flag, which starts a timed event that stays open
                // until an end call with the same event name.
                FlurryAgent.logEvent(eventName, params, true);
            } catch (Exception ex) {
                AppLogger.error(Analytics.class, "Error logging custom Flurry event: " + ex.getMessage());
            }
        }
    }

    public static void logTimedEvent(String eventName, boolean timed) {
        LogManager.queueLog(1, eventName);

        if (enabled) {
            try {
                FlurryAgent.logEvent(eventName, true);
            } catch (Exception ex) {
                AppLogger.error(Analytics.class, "Error logging custom Flurry event: " + ex.getMessage());
            }
        }
    }

    public static void setEnabled(boolean enabled) {
        Analytics.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static String readEventLog() {
        // Flushes first so that events queued just before this call are in the file contents that
        // are returned.
        LogManager.flushPending();

        return LogManager.readFile("custom-event.log");
    }

    public static void endSession(Activity activity) {
        if (enabled) {
            try {
                FlurryAgent.onEndSession(activity);
                // Stops in the same order that startSession started, Flurry first and then
                // EasyTracker.
                EasyTracker.getInstance(activity).activityStop(activity);
            } catch (Exception ex) {
                AppLogger.error(Analytics.class, "Error logging session end: " + ex.getMessage());
            }
        }
    }


    public static void endTimedEvent(String eventName) {
        // The local log marks the end with the prefix "End event: " so it can be told apart from
        // the start line that carries the same name.
        LogManager.queueLog(1, "End event: " + eventName);

        if (enabled) {
            try {
                FlurryAgent.endTimedEvent(eventName);
            } catch (Exception ex) {
                AppLogger.error(Analytics.class, "Error ending Flurry timed event: " + ex.getMessage());
            }
        }
    }

    public static void endTimedEventWithParams(String eventName, Map<String, String> params) {
        LogManager.queueLog(1, "End event: " + eventName);
        for (String key : params.keySet()) {
            LogManager.queueLog(1, key + ":" + params.get(key));
        }

        if (enabled) {
            try {
                FlurryAgent.endTimedEvent(eventName, params);
            } catch (Exception ex) {
                AppLogger.error(Analytics.class, "Error ending Flurry timed event: " + ex.getMessage());
            }
        }
    }
}
