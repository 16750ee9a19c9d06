/*
 * Tests each path through the welcome screen; every test sets up its path by writing the default
 * shared preferences before building the activity. Without an accepted licence, the screen shows
 * the eula.txt asset, closes on reject, and on accept saves the reporting choice and relaunches
 * itself as the quick guide. After acceptance, the guide's steps end in a bookmark that opens the
 * browser. Once the guide is done, a launch goes straight to the browser with any shared text.
 * Started activities are read from the application's shadow, and the beta code check is awaited by
 * polling the main looper.
 */
package sw.videob.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStreamReader;
import java.io.Reader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sw.videob.R;
import sw.videob.stats.Analytics;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * Extra key the browser intent carries when opened from the guide and lacks when forwarded
     * from a later start.
     */
    private static final String INSIDE = "shoelacewireless.videobee.ui.BrowserActivty.INVOKDED_FROM_INSIDE";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private WelcomeActivity start(Intent intent) {
        // setup runs the lifecycle through resume, so views can be queried as soon as this
        // returns.
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    private Intent nextStarted() {
        // Reads from the application's shadow, which sees starts from any context; it returns null
        // when nothing was started and removes the intent it returns.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstStartShowsTheLicence() throws Exception {
        WelcomeActivity welcome = start(null);

        StringBuilder eula = new StringBuilder();
        try (Reader reader = new InputStreamReader(app.getAssets().open("eula.txt"))) {
            // Reads the asset one char at a time using the platform default charset.
            for (int c; (c = reader.read()) != -1; ) {
                eula.append((char) c);
            }
        }
        // Requiring a non-empty licence keeps the comparison from passing on two empty strings.
        assertTrue(eula.length() > 0);
        assertEquals(eula.toString(), ((TextView) welcome.findViewById(R.id.eula)).getText().toString());
    }

    @Test
    public void rejectClosesWithoutSavingAnything() {
        WelcomeActivity welcome = start(null);

        welcome.findViewById(R.id.button_reject).performClick();

        assertTrue(welcome.isFinishing());
        // Reject must not write even the acceptance key.
        assertFalse(prefs.contains("eula_accepted"));
        assertNull(nextStarted());
    }

    @Test
    public void acceptSavesTheReportChoiceAndOpensTheQuickGuide() {
        for (boolean report : new boolean[] {true, false}) {
            // Cleared each round so the previous round's acceptance does not send the screen
            // straight to the guide.
            prefs.edit().clear().commit();
            WelcomeActivity welcome = start(null);
            ((CheckBox) welcome.findViewById(R.id.accept_reports)).setChecked(report);

            welcome.findViewById(R.id.button_accept).performClick();

            assertTrue(prefs.getBoolean("eula_accepted", false));
            // The default is the opposite of the expected value, so a missing key fails the check.
            assertEquals(report, prefs.getBoolean("reporting_enabled", !report));
            assertTrue(welcome.isFinishing());
            Intent relaunch = nextStarted();
            assertEquals(WelcomeActivity.class.getName(), relaunch.getComponent().getClassName());
            // Starting with the relaunch intent shows the guide layout instead of the licence.
            WelcomeActivity guide = start(relaunch);
            assertNotNull(guide.findViewById(R.id.guide_description));
            assertNull(guide.findViewById(R.id.eula));
        }
    }

    @Test
    public void aDeclinedReportChoiceHoldsOnTheNextLaunch() {
        // Acceptance with reporting declined, as an earlier launch would leave it.
        prefs.edit().putBoolean("eula_accepted", true).putBoolean("reporting_enabled", false).commit();

        start(null);

        // Building the activity must apply the saved choice to Analytics.
        assertFalse(Analytics.isEnabled());
    }

    @Test
    public void quickGuideStepsThenABookmarkOpenTheBrowser() {
        prefs.edit().putBoolean("eula_accepted", true).commit();
        WelcomeActivity guide = start(null);
        TextView description = (TextView) guide.findViewById(R.id.guide_description);

        // Each overlay click advances the guide one step; the description text identifies the step
        // reached.
        guide.findViewById(R.id.landing_button_my_videos_overlay).performClick();
        assertEquals(guide.getString(R.string.choose_networks_guide), description.getText().toString());
        guide.findViewById(R.id.landing_button_select_streaming_mode_overlay).performClick();
        assertEquals(guide.getString(R.string.connect_to_friends_guide), description.getText().toString());
        guide.findViewById(R.id.landing_button_quick_connect_overlay).performClick();
        assertEquals(guide.getString(R.string.enjoy_faster_streaming_guide), description.getText().toString());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.bookmarksViewOverlay).getVisibility());

        // Choosing a bookmark ends the guide: it records completion and opens the browser.
        guide.findViewById(R.id.bookmark_youtube_overlay).performClick();

        assertTrue(prefs.getBoolean("done_quick_guide", false));
        Intent browser = nextStarted();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertTrue(browser.hasExtra(INSIDE));
    }

    @Test
    public void laterStartsGoStraightToTheBrowserWithTheSharedText() {
        prefs.edit().putBoolean("eula_accepted", true).putBoolean("done_quick_guide", true).commit();
        String url = "http://m.youtube.com/watch?v=abc";

        // A text/plain ACTION_SEND intent, as sent by another app's share action.
        WelcomeActivity welcome = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, url));

        assertTrue(welcome.isFinishing());
        Intent browser = nextStarted();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The shared URL is forwarded unchanged.
        assertEquals(url, browser.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(browser.hasExtra(INSIDE));
    }

    @Test
    public void aBetaCodeIsRefusedWithTheIncorrectCodeMessage() throws Exception {
        WelcomeActivity welcome = start(null);
        ((EditText) welcome.findViewById(R.id.code)).setText("BETA-1234");

        welcome.findViewById(R.id.button_verify).performClick();

        // The check runs on an AsyncTask thread; its result comes back through the main looper.
        Intent relaunch = null;
        // Polls up to 200 × 50 ms, or 10 seconds, until the screen relaunches itself.
        for (int i = 0; i < 200 && relaunch == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            relaunch = nextStarted();
        }
        assertNotNull(relaunch);
        assertEquals(WelcomeActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(ShadowToast.showedCustomToast(welcome.getString(R.string.beta_code_incorrect), R.id.toast_text));
        // A refused code leaves the validation flag unset or false.
        assertFalse(prefs.getBoolean("validation_correct", false));
    }
}
