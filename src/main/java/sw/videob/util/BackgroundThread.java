/*
 * Lazily creates and starts one shared HandlerThread named "Background", at maximum priority, and
 * returns it on every later call.
 */
package sw.videob.util;

import android.os.HandlerThread;

public final class BackgroundThread extends HandlerThread {
    private static BackgroundThread instance = null;

    private BackgroundThread() {
        super("Background", Thread.MAX_PRIORITY);
        // Daemon, so this thread does not keep the process from exiting.
        this.setDaemon(true);
    }

    public static BackgroundThread getInstance() {
        if (instance == null) {
            instance = new BackgroundThread();
            instance.start();
        }

        return instance;
    }
}
