package sw.videob.ui;

import static org.robolectric.Shadows.shadowOf;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import android.os.Environment;
import android.os.Looper;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BrowserDebugTmpTest {
    @Test
    public void debug() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 1000000, 1000000);
        BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        CustomWebView w = BrowserActivity.getWebView();
        System.out.println("DBG listener=" + w.videoStartedListener + " now=" + android.os.SystemClock.elapsedRealtime());
        String personal = "http://www.dailymotion.com/cdn/H264-512x384/video/x1ab.mp4?auth=123-abc";
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("DBG uncaught " + e); e.printStackTrace(System.out); });
        CustomWebView.startVideo(w, personal, "http://touch.dailymotion.com/video/x1ab");
        System.out.println("DBG lastStart=" + CustomWebView.sLastStartTime + " blob=" + CustomWebView.sLastBlobUrl);
        for (int i = 0; i < 40; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("DBG next=" + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        System.out.println("DBG nextA=" + shadowOf(b).getNextStartedActivity());
    }
}
