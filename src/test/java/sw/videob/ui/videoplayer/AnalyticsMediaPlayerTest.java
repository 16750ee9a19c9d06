/*
 * Drives AnalyticsMediaPlayer over Robolectric's shadow media player. Each test prepares a
 * one-minute clip at a registered loopback source, then calls start, seek, pause, stop or release
 * and waits for the work the player does on its own thread. Setting earliestStartTime holds a
 * start back, so later calls queue behind it, and idling the main looper moves the clock past that
 * time. await polls a condition every 10 ms for up to 20 seconds. waitingStart finds the player's
 * worker by looking for a stack frame from one of the player's nested classes.
 */
package sw.videob.ui.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.os.Looper;
import android.os.SystemClock;

/**
 * The player's own start, seek, stop and release, run on its executor as the video screen runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsMediaPlayerTest {

    /** A player of a one-minute video, prepared. */
    private static AnalyticsMediaPlayer prepared() throws Exception {
        // The shadow learns a 60000 ms duration and a zero preparation delay for this source, so
        // prepare() below completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/clip.mp4"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        AnalyticsMediaPlayer player = new AnalyticsMediaPlayer(Robolectric.buildActivity(VideoPlayerActivity.class).get());
        player.setDataSource("http://127.0.0.1/clip.mp4");
        player.prepare();
        return player;
    }

    @Test
    public void twoSeeksBeforeTheFirstRunsEndAtTheLast() throws Exception {
        AnalyticsMediaPlayer player = prepared();
        // The start waits a second, so both seeks are queued behind it.
        player.earliestStartTime = SystemClock.elapsedRealtime() + 1000;
        player.start();
        player.seekTo(10000);
        player.seekTo(20000);
        // Advancing the clock by one second passes earliestStartTime, so the held start runs,
        // followed by the two queued seeks in order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        player.pause();
        // pause is handed to the player's thread too, so the test waits for the shadow to reach
        // PAUSED before reading the position.
        await(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.PAUSED);
        // Runs anything still posted to the main looper, so the position read below reflects every
        // queued call.
        shadowOf(Looper.getMainLooper()).idle();
        // 20000 means the later seek won; 10000 would mean the second seek was lost or ran before
        // the first.
        assertEquals(20000, player.getCurrentPosition());
    }

    @Test
    public void aStopWhilePlayingEndsPlaying() throws Exception {
        AnalyticsMediaPlayer player = prepared();
        player.start();
        // start only queues the work, so stop is issued only once playback has actually begun.
        await(player::isPlaying);
        player.stop();
        assertFalse(player.isPlaying());
    }

    @Test
    public void aReleaseWhileAStartWaitsDoesNotFailTheStart() throws Exception {
        AnalyticsMediaPlayer player = prepared();
        // Calls on a released player fail, as on a phone.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Any thread's uncaught exception lands in crashes, so a failure of the delayed start on
        // the worker shows up as a non-empty list.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            player.earliestStartTime = SystemClock.elapsedRealtime() + 1000;
            player.start();
            // The start is waiting for its time on the player's thread.
            Thread[] worker = new Thread[1];
            // A one-element array lets the lambda hand the found thread back to the test.
            await(() -> (worker[0] = waitingStart()) != null);
            // The release happens while the start is still blocked waiting for its time.
            player.release();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Joining the worker makes sure the start has finished, and any exception has reached
            // the handler, before crashes is checked.
            worker[0].join();
            assertEquals(List.of(), crashes);
        } finally {
            // The previous handler is restored even when an assertion fails, so later tests report
            // crashes normally.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** The thread running one of the player's tasks, or null. */
    private static Thread waitingStart() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // The "$" suffix matches frames from nested or anonymous classes of the player,
                // which only appear while one of its tasks runs.
                if (frame.getClassName().startsWith(AnalyticsMediaPlayer.class.getName() + "$")) {
                    return thread.getKey();
                }
            }
        }
        return null;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // A 20-second deadline turns a hang into a "timed out" failure instead of a stuck build.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
