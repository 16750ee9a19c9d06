/*
 * Sends each message to Android logcat, tagged with the caller's simple class name. It also queues
 * a copy through LogManager at level 0, made of the prefix "D/" or "E/", the class name, the
 * thread name and the message. openLog and closeLog open and close that level-0 log.
 */
package sw.videob.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import sw.videob.stats.LogManager;

public final class AppLogger {
    private static int logLevel = 0;

    public static void closeLog() {
        LogManager.closeLog(0);
    }

    public static void debug(Class<? extends Object> clazz, String message) {
        Log.d(clazz.getSimpleName(), message);

        LogManager.queueLog(0, "D/", clazz.getSimpleName(), ":",  Thread.currentThread().getName(), ": ", message);
    }

    public static void logException(Class<? extends Object> clazz, String message, Throwable ex) {
        Log.e(clazz.getSimpleName(), message, ex);

        LogManager.queueLog(0, "E/", clazz.getSimpleName(), ":",  Thread.currentThread().getName(), ": ", message);

        // The exception's class name, its message (which may print as "null") and the stack trace
        // are rendered into one string. It is split on newlines so that each line is queued as its
        // own log entry.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        pw.append(ex.getClass().getCanonicalName());
        pw.append("\n");
        pw.append(ex.getMessage());
        pw.append("\n");
        ex.printStackTrace(pw);

        String[] strings = sw.toString().split("\n");
        for (String s : strings) {
            LogManager.queueLog(0, s);
        }
    }

    public static void openLog(String fileName) {
        LogManager.openLog(0, fileName, true);
    }

    public static void error(Class<? extends Object> clazz, String message) {
        Log.e(clazz.getSimpleName(), message);

        LogManager.queueLog(0, "E/", clazz.getSimpleName(), ":",  Thread.currentThread().getName(), ": ", message);

    }
}
