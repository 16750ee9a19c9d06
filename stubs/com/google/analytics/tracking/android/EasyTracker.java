// Stand-in for the Google Analytics v3 SDK's activity tracker
// com.google.analytics.tracking.android.EasyTracker, which no registry serves. Only the calls the app
// makes: EasyTracker.getInstance(Context) gives the tracker for the application, activityStart(Activity)
// starts an activity's hit and activityStop(Activity) stops it. Starts and stops are logged; nothing
// is sent over the network.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class EasyTracker {
    private static EasyTracker instance;

    private String current;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public synchronized void activityStart(Activity activity) {
        current = activity.getClass().getSimpleName();
        Log.i("Tracker", "activity start " + current);
    }

    public synchronized void activityStop(Activity activity) {
        Log.i("Tracker", "activity stop " + current);
    }
}
