/*
 * Shares one process-wide banner between whichever activity is currently attached. attach records
 * the activity and starts a fetch thread unless one is already running. detach clears the activity
 * so that fetch and display tasks skip their UI work.
 */
package sw.videob.util;

import android.app.Activity;

public class NotificationBanner {
    private static NotificationBanner instance = null;
    Activity activity;
    String message = "";
    Thread thread;
    Runnable showBannerTask = new ShowBannerTask(this);
    private Runnable fetchTask = new FetchBannerTask(this);

    public static NotificationBanner getInstance () {
        if (instance == null) {
            instance = new NotificationBanner();
        }

        return instance;
    }

    public final void attach(Activity activity) {
        this.activity = activity;
        // FetchBannerTask sets thread back to null when it finishes, so each attach after a
        // finished fetch sends a new request.
        if (null == thread) {
            thread = new Thread(fetchTask);
            thread.start();
        }
    }

    public final void detach() {
        activity = null;
    }
}
