package sw.videob.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.n;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @After
    public void disable() {
        Analytics.setEnabled(false);
    }

    @Test
    public void thirdPartiesGetSessionsAndEventsOnlyWhenEnabledAndTheLocalLogAlways() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LogManager.init(activity);
        LogManager.openLog(1, "custom-event.log", true);
        int sessions = FlurryAgent.getActiveSessions();
        int tracked = n.a(activity).getStartedCount();

        Analytics.setEnabled(true);
        Analytics.startSession(activity);
        assertEquals(sessions + 1, FlurryAgent.getActiveSessions());
        assertEquals(tracked + 1, n.a(activity).getStartedCount());
        Analytics.logEvent("Tap_While_Enabled");
        Analytics.endSession(activity);
        assertEquals(sessions, FlurryAgent.getActiveSessions());
        assertEquals(tracked, n.a(activity).getStartedCount());

        Analytics.setEnabled(false);
        Analytics.startSession(activity);
        Analytics.logEvent("Tap_While_Disabled");
        assertEquals(sessions, FlurryAgent.getActiveSessions());

        assertTrue(FlurryAgent.getLoggedEvents().contains("Tap_While_Enabled"));
        assertFalse(FlurryAgent.getLoggedEvents().contains("Tap_While_Disabled"));
        String local = Analytics.getEventLogPath();
        assertTrue(local.contains("Tap_While_Enabled"));
        assertTrue(local.contains("Tap_While_Disabled"));
    }
}
