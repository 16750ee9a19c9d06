// Stand-in for the Google Analytics v3 activity tracker the app names
// com.google.analytics.tracking.android.n, which no registry serves. Only the calls the app makes:
// n.a(Context) gives the tracker for the application, a(Activity) starts an activity's hit and a()
// stops the current one. Starts and stops are logged; nothing is sent over the network.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class n {
    private static Tracker instance;

    private n() {
    }

    public static synchronized Tracker a(Context context) {
        if (instance == null) {
            instance = new Tracker();
        }
        return instance;
    }

    /** What n.a(Context) returns. */
    public static final class Tracker {
        private String current;

        Tracker() {
        }

        public synchronized void a(Activity activity) {
            current = activity.getClass().getSimpleName();
            Log.i("Tracker", "activity start " + current);
        }

        public synchronized void a() {
            Log.i("Tracker", "activity stop " + current);
        }
    }
}
