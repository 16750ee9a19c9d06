/*
 * Robolectric test that the local event log keeps events logged both while analytics reporting is
 * enabled and while it is disabled.
 */
package sw.videob.stats;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @After
    public void disable() {
        // The reporting switch is static, so it is turned off after each test and the enabled
        // state does not carry into others.
        Analytics.setEnabled(false);
    }

    @Test
    public void theLocalEventLogGetsEventsWhetherReportingIsOnOrOff() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LogManager.init(activity);
        LogManager.openLog(1, "custom-event.log", true);

        Analytics.setEnabled(true);
        Analytics.logEvent("Tap_While_Enabled");
        Analytics.setEnabled(false);
        Analytics.logEvent("Tap_While_Disabled");

        String local = Analytics.readEventLog();
        assertTrue(local.contains("Tap_While_Enabled"));
        assertTrue(local.contains("Tap_While_Disabled"));
    }
}
