/*
 * Robolectric tests of BrowserActivity. Each test builds the activity through start, which runs
 * setup and drains the main looper, then clicks views, sends keys or calls static accessors. It
 * checks the loaded URL, view visibility, started or stopped components, toasts, dialogs,
 * preferences and notifications. Tests that need the service create BoostService and register its
 * binder before the activity starts. waitFor polls a condition while idling the main looper, for
 * results that arrive later.
 */
package sw.videob.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import sw.videob.BoostService;
import sw.videob.BoostServiceUI;
import sw.videob.R;
import sw.videob.RemoteBoostService;
import sw.videob.stats.Analytics;
import sw.videob.stats.StatsCollector;
import sw.videob.util.NotificationBanner;
import sw.videob.ui.videoplayer.VideoPlayerActivity;
import sw.videob.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    /**
     * Prefix of the player's intent extra names; the caught-video test reads extras as this prefix
     * plus the key.
     */
    private static final String PLAYER = "shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.";

    private Application app;
    private SharedPreferences prefs;
    /**
     * Controller from the most recent start, kept so a test can take the activity through pause,
     * stop and destroy.
     */
    private ActivityController<BrowserActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // 4 GB free on the internal storage, well above the browser's storage thresholds.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 1000000, 1000000);
    }

    /**
     * setup() runs create, start and resume. Idling the main looper afterwards lets tasks posted
     * during startup run before the test checks anything.
     */
    private BrowserActivity start(Intent intent) {
        controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /**
     * Builds the ACTION_SEND text/plain intent that a share to the browser delivers, with the URL
     * as the extra text.
     */
    private static Intent share(String url) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
    }

    /**
     * Creates the service and registers its binder for the BoostService component, so the
     * activity's bindService receives this instance.
     */
    private BoostService bindService() {
        BoostService service = Robolectric.buildService(BoostService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BoostService.class),
                service.onBind(new Intent(app, BoostService.class)));
        return service;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks once, then up to 200 more times 50 ms apart, idling the main looper each time. That
     * is roughly 10 s before the assertion fails.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        boolean met = condition.call();
        for (int i = 0; i < 200 && !met; i++) {
            Thread.sleep(50);
            idle();
            met = condition.call();
        }
        assertTrue(met);
    }

    /**
     * Returns the last URL the web view shadow was asked to load, or null when nothing was loaded.
     */
    private static String loaded() {
        return shadowOf(BrowserActivity.getWebView()).getLastLoadedUrl();
    }

    /**
     * Pops the next started activity and returns its class name, or null when none was started.
     */
    private String startedScreen() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void aSharedUrlIsLoadedOnlyWhenItsHostIsAllowed() {
        // A URL whose host is allowed loads and hides the landing page. A second start with a host
        // outside the list loads nothing and leaves the landing page visible.
        BrowserActivity browser = start(share("http://m.youtube.com/watch?v=abc"));
        assertEquals("http://m.youtube.com/watch?v=abc", loaded());
        assertEquals(View.GONE, browser.findViewById(R.id.landing_page).getVisibility());

        browser = start(share("http://www.example.org/watch?v=abc"));
        assertNull(loaded());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.landing_page).getVisibility());
    }

    @Test
    public void bookmarksAndQuickNavigationOpenAllowedPagesOnly() {
        BrowserActivity browser = start(null);

        // A bookmark tile loads its page and shows the title bar.
        browser.findViewById(R.id.bookmark_vimeo).performClick();
        assertEquals("http://vimeo.com/m/", loaded());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.titleBar).getVisibility());

        EditText address = (EditText) browser.findViewById(R.id.text_quick_navigate);
        address.setText("www.example.org/video");
        browser.findViewById(R.id.button_quick_navigate).performClick();
        assertTrue(ShadowToast.showedCustomToast(browser.getString(R.string.site_not_supported), R.id.toast_text));
        assertEquals("http://vimeo.com/m/", loaded());

        address.setText("www.dailymotion.com/us");
        browser.findViewById(R.id.button_quick_navigate).performClick();
        assertEquals("http://www.dailymotion.com/us", loaded());
    }

    @Test
    public void enterInTheQuickNavigateFieldLoadsThePageAndClosesTheMenu() {
        BrowserActivity browser = start(null);
        browser.findViewById(R.id.landing_button_menu).performClick();
        EditText address = (EditText) browser.findViewById(R.id.text_quick_navigate);
        address.setText("www.dailymotion.com/us");

        // Enter is sent as both a down and an up event, as from a keyboard. The page must then be
        // loaded and the side menu closed.
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

        assertEquals("http://www.dailymotion.com/us", loaded());
        assertFalse(browser.getSlidingMenu().isMenuShowing());
    }

    @Test
    public void theSideMenuOpensFromTheLandingPageAndBackClosesIt() {
        BrowserActivity browser = start(null);

        browser.findViewById(R.id.landing_button_menu).performClick();
        assertTrue(browser.getSlidingMenu().isMenuShowing());

        // Back with the menu open is consumed by onKeyDown, closes the menu and creates no exit
        // dialog.
        assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(browser.getSlidingMenu().isMenuShowing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void menuAndTitleEntriesOpenTheirScreens() {
        prefs.edit().putBoolean("nickname_initialized", true).commit();
        BrowserActivity browser = start(null);
        // A page is loaded first, and the feedback intent is then checked to carry the page URL
        // extra.
        browser.findViewById(R.id.bookmark_youtube).performClick();

        browser.findViewById(R.id.button_settings_feedback).performClick();
        Intent feedback = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertTrue(feedback.hasExtra("com.shoelacewireless.videobee.util.ReportBugActivity.URL_EXTRA"));
        browser.findViewById(R.id.button_settings_about_videobee).performClick();
        assertEquals(AboutVideoBeeActivity.class.getName(), startedScreen());
        browser.findViewById(R.id.title_my_videos_btn).performClick();
        assertEquals(MyVideosActivity.class.getName(), startedScreen());
        browser.findViewById(R.id.title_download_mode_btn).performClick();
        assertEquals(SelectNetworkActivity.class.getName(), startedScreen());
        browser.findViewById(R.id.button_settings_manage_group).performClick();
        assertEquals(ManageGroupActivity.class.getName(), startedScreen());

        // The quick guide entry sets the done flag to false, starts the welcome screen and
        // finishes the browser.
        browser.findViewById(R.id.button_settings_quick_guide).performClick();
        assertEquals(WelcomeActivity.class.getName(), startedScreen());
        assertFalse(prefs.getBoolean("done_quick_guide", true));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void switchingTheThemeRelaunchesTheBrowserDark() {
        BrowserActivity browser = start(null);

        browser.findViewById(R.id.button_settings_switch_theme).performClick();

        // Theme 1 is saved and the browser finishes. The relaunch intent is read after 200 ms more
        // of looper time, then started to check that the new instance uses theme 1.
        assertEquals(1, prefs.getInt("current_theme", 0));
        assertTrue(browser.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), relaunch.getComponent().getClassName());
        start(relaunch);
        assertEquals(1, BrowserActivity.getCurrentTheme());
    }

    @Test
    public void usageStatisticsShowAndClear() throws Exception {
        final BoostService service = bindService();
        waitFor(() -> service.getStats().isLoaded());
        StatsCollector stats = service.getStats();
        // One finished 2,000,000-byte range is recorded before the browser starts. The label must
        // show that size in the short format, and show 0 after the dialog's positive button clears
        // the statistics.
        stats.endDownloadRange(stats.startDownloadRange(0, 2000000, 1), 0, 2000000, 1);

        BrowserActivity browser = start(null);
        final TextView used = (TextView) browser.findViewById(R.id.mobile_data_used);
        // The label is filled in after startup, so the test polls instead of reading it once.
        waitFor(() -> Utils.formatSizeShort(2000000).toString().equals(used.getText().toString()));

        browser.findViewById(R.id.button_statistics).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> Utils.formatSizeShort(0).toString().equals(used.getText().toString()));
    }

    @Test
    public void theNicknameDialogSavesTheNickname() throws Exception {
        bindService();
        BrowserActivity browser = start(null);
        TextView group = (TextView) browser.findViewById(R.id.my_group);
        // Before a nickname is set, the group label must not contain "NULL". After the update and
        // updateButtons, it shows the name in upper case, "Alice" as "ALICE".
        assertFalse(group.getText().toString().contains("NULL"));

        browser.findViewById(R.id.button_settings_update_nickname).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.updated_nickname)).setText("Alice");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Alice", prefs.getString("nickname", null));
        assertTrue(prefs.getBoolean("nickname_initialized", false));
        assertTrue(ShadowToast.showedCustomToast(browser.getString(R.string.nick_name_updated), R.id.toast_text));
        browser.updateButtons();
        assertTrue(group.getText().toString().contains("ALICE"));
    }

    @Test
    public void requestsToListedAdHostsAreAnsweredEmpty() throws Exception {
        start(null);
        // The first line of the bundled ad host list gives a host that must be blocked, and its
        // request gets a response with no body. An ordinary page gets null, so the web view loads
        // it normally, and this ad path on an allowed host gets an image/png response.
        String adHost = new BufferedReader(new InputStreamReader(app.getAssets().open("ad-host-list.txt"))).readLine();
        CustomWebView webView = BrowserActivity.getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        WebResourceResponse blocked = client.shouldInterceptRequest(webView, "http://" + adHost + "/banner.js");
        assertNotNull(blocked);
        assertNull(blocked.getData());
        assertNull(client.shouldInterceptRequest(webView, "http://m.youtube.com/watch?v=abc"));
        assertEquals("image/png", client.shouldInterceptRequest(webView, "http://m.youtube.com/_get_ads?id=1").getMimeType());
    }

    @Test
    public void aVideoCaughtOnAPageOpensThePlayerWithItsAddresses() throws Exception {
        start(null);
        // The browser starts no video within 2 s of the player's last pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The caught address carries a query. The player gets it whole as the personalized URI and
        // without the query as the global URI.
        String personal = "http://www.dailymotion.com/cdn/H264-512x384/video/x1ab.mp4?auth=123-abc";

        CustomWebView.startVideo(BrowserActivity.getWebView(), personal, "http://touch.dailymotion.com/video/x1ab");

        final Intent[] player = new Intent[1];
        // getNextStartedActivity removes the intent, so the lambda stores what it popped in the
        // array; a lambda cannot assign a local variable.
        waitFor(() -> (player[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(VideoPlayerActivity.class.getName(), player[0].getComponent().getClassName());
        assertEquals("http://www.dailymotion.com/cdn/H264-512x384/video/x1ab.mp4",
                player[0].getStringExtra(PLAYER + "GLOBAL_URI_EXTRA"));
        assertEquals(personal, player[0].getStringExtra(PLAYER + "PERSONALIZED_URI_EXTRA"));
    }

    @Test
    public void backKeepsTheVideoViewOnlyWhenReturningToAVideoPage() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Runs twice. The page before the current video page has "/video/" in its path in the
        // first run and not in the second, and one back must keep the video view visible only in
        // the first run.
        for (String previous : new String[] {"http://www.dailymotion.com/video/x1ab", "http://www.dailymotion.com/us"}) {
            BrowserActivity browser = start(share(previous));
            // History after the shared page holds the previous page, then a video page, with the
            // video view shown as if playing.
            shadowOf(BrowserActivity.getWebView()).pushEntryToHistory(previous);
            shadowOf(BrowserActivity.getWebView()).pushEntryToHistory("http://www.dailymotion.com/video/x2cd");
            BrowserActivity.getVideoWebView().setVisibility(View.VISIBLE);

            assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, back));

            assertEquals(1, shadowOf(BrowserActivity.getWebView()).getGoBackInvocations());
            assertEquals(previous.contains("/video/") ? View.VISIBLE : View.GONE,
                    BrowserActivity.getVideoWebView().getVisibility());
        }
    }

    @Test
    public void backToAnEntryWithoutAHostShowsTheLandingPage() {
        BrowserActivity browser = start(share("http://www.dailymotion.com/us"));
        // The entry before the current page is about:blank, which has no host, so back must not
        // call goBack and shows the landing page instead.
        shadowOf(BrowserActivity.getWebView()).pushEntryToHistory("about:blank");
        shadowOf(BrowserActivity.getWebView()).pushEntryToHistory("http://www.dailymotion.com/video/x2cd");

        assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        assertEquals(0, shadowOf(BrowserActivity.getWebView()).getGoBackInvocations());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.landing_page).getVisibility());
    }

    @Test
    public void aCompleteDownloadFillsTheProgressWheel() {
        BrowserActivity browser = start(null);
        final double[] shown = {-1};
        // A ProgressWheel subclass records the value passed to setProgress instead of drawing it.
        browser.cacheProgress = new ProgressWheel(browser, null) {
            @Override
            public void setProgress(double percent) {
                shown[0] = percent;
            }
        };
        // 1000 of 1000 bytes downloaded.
        browser.boostService = (RemoteBoostService) Proxy.newProxyInstance(RemoteBoostService.class.getClassLoader(),
                new Class<?>[] {RemoteBoostService.class}, (proxy, method, args) -> 1000L);

        // The proxy answers every RemoteBoostService call with 1000L, so the updater sees 1000 of
        // 1000 bytes and the expected value is 1.0.
        new CacheProgressUpdater(browser).run();
        idle();

        assertEquals(1.0, shown[0], 0);
    }

    @Test
    public void backOnTheLandingPageAsksFirstAndExitingStopsTheServices() {
        BrowserActivity browser = start(null);

        // Back is sent as a down and an up event through dispatchKeyEvent. On the landing page it
        // shows an exit dialog and the activity keeps running.
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertFalse(browser.isFinishing());

        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(browser.isFinishing());
        // Confirming exit finishes the activity. The rest of the lifecycle then runs, and every
        // stopped-service intent is drained into a set that must name both services.
        controller.pause().stop().destroy();

        Set<String> stopped = new HashSet<>();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getClassName());
        }
        assertTrue(stopped.contains(BoostService.class.getName()));
        assertTrue(stopped.contains(BoostServiceUI.class.getName()));
    }

    @Test
    public void theBrowserClosesWhenStorageIsCriticallyLow() {
        // 10 free blocks is 40960 bytes at the shadow's default 4096-byte block size, far below
        // the threshold, so the browser finishes during start.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 10, 10);

        assertTrue(start(null).isFinishing());
        // The string is given the warning threshold, not the free space.
        assertTrue(ShadowToast.showedCustomToast(
                "Storage is critically low (less than 100M left). Downloads are stopped.", R.id.toast_text));
    }

    @Test
    public void theNoticeBannerShowsTheServedLineThenHidesAndOpensTheNoticeOnTap() throws Exception {
        // A local HTTP server on a free port serves one banner line. The system property points
        // the banner fetch at it and is cleared in the finally block along with the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/banner.txt", exchange -> {
            byte[] body = "Faster downloads this week\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("videob.banner.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/banner.txt");
        try {
            // The browser attaches the banner on the first onCreate of the process only, and an earlier
            // browser's fetch may still be ending.
            Field initialized = BrowserActivity.class.getDeclaredField("initialized");
            initialized.setAccessible(true);
            // The field is static, so reflection sets it with a null target; the test then waits
            // until the banner holds no fetch thread.
            initialized.setBoolean(null, false);
            final Field fetching = NotificationBanner.class.getDeclaredField("thread");
            fetching.setAccessible(true);
            waitFor(() -> fetching.get(NotificationBanner.getInstance()) == null);

            final BrowserActivity browser = start(null);
            final View banner = browser.findViewById(R.id.notification_banner);
            // The served line is shown without its newline. A tap opens the redirection URL, and
            // after 10 s of looper time the banner is hidden.
            waitFor(() -> banner.getVisibility() == View.VISIBLE);
            assertEquals("Faster downloads this week",
                    ((TextView) browser.findViewById(R.id.notification_text)).getText().toString());

            banner.performClick();
            Intent notice = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, notice.getAction());
            assertEquals(browser.getString(R.string.notification_redirection_url), notice.getDataString());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(View.GONE, banner.getVisibility());
        } finally {
            System.clearProperty("videob.banner.url");
            server.stop(0);
        }
    }

    @Test
    public void aNoticeBannerArrivingAfterTheBrowserClosedIsDropped() throws Exception {
        start(null);
        controller.pause().stop().destroy();
        Field show = NotificationBanner.class.getDeclaredField("showBannerTask");
        show.setAccessible(true);

        ((Runnable) show.get(NotificationBanner.getInstance())).run();
    }

    @Test
    public void clearCacheClearsTheWebViewCache() throws Exception {
        BrowserActivity browser = start(null);

        browser.findViewById(R.id.button_settings_clear_cache).performClick();

        // The toast shows at once, but the web view cache clear is polled, and it must include
        // disk files.
        assertTrue(ShadowToast.showedCustomToast(browser.getString(R.string.clearing_cache), R.id.toast_text));
        waitFor(() -> shadowOf(BrowserActivity.getWebView()).wasClearCacheCalled());
        assertTrue(shadowOf(BrowserActivity.getWebView()).didClearCacheIncludeDiskFiles());
    }

    @Test
    public void rotateYoutubeHdAndReportingTogglesAreSaved() {
        BrowserActivity browser = start(null);
        // Defaults at start: rotation left, HD off and reporting on.
        assertTrue(BrowserActivity.isRotationLeft());
        assertFalse(BrowserActivity.isYoutubeHd());
        assertTrue(Analytics.isEnabled());

        // Each toggle is saved under its preference key and reflected by the static getter, its
        // view and, for rotation, a toast.
        browser.findViewById(R.id.button_settings_rotate).performClick();
        assertFalse(prefs.getBoolean("shoelacewireless.videobee.ui.BrowserActivty.ROTATION_LEFT_PREF", true));
        assertFalse(BrowserActivity.isRotationLeft());
        assertEquals(browser.getString(R.string.settings_rotate_right),
                ((TextView) browser.findViewById(R.id.button_settings_rotate_text)).getText().toString());
        assertTrue(ShadowToast.showedCustomToast(browser.getString(R.string.settings_rotate_right_active), R.id.toast_text));

        browser.findViewById(R.id.button_settings_youtube_hd).performClick();
        assertTrue(prefs.getBoolean("shoelacewireless.videobee.ui.BrowserActivty.YOUTUBE_HD_PREF", false));
        assertTrue(BrowserActivity.isYoutubeHd());
        assertTrue(((CheckBox) browser.findViewById(R.id.youtube_hd_checkbox)).isChecked());

        // Turning reporting off asks first; turning it back on does not.
        CheckBox reporting = (CheckBox) browser.findViewById(R.id.report_statistics_checkbox);
        browser.findViewById(R.id.button_settings_report_statistics).performClick();
        assertTrue(reporting.isChecked());
        // Turning reporting off takes effect only after the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(reporting.isChecked());
        assertFalse(prefs.getBoolean("reporting_enabled", true));
        assertFalse(Analytics.isEnabled());

        // The dialog record is reset, so the test can check that turning reporting back on creates
        // no new dialog.
        ShadowAlertDialog.reset();
        browser.findViewById(R.id.button_settings_report_statistics).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(prefs.getBoolean("reporting_enabled", false));
        assertTrue(Analytics.isEnabled());
    }

    @Test
    public void theShareDialogInvitesFriendsAndOpensTheStoreListing() {
        BrowserActivity browser = start(null);

        // The share dialog's first entry starts a chooser around an ACTION_SEND carrying the
        // download link. The second entry opens the store listing for this app's package name.
        browser.findViewById(R.id.landing_button_share_videobee).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.dialog_info1).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals(browser.getString(R.string.videobee_download_link), invite.getStringExtra(Intent.EXTRA_TEXT));

        dialog.findViewById(R.id.dialog_info2).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + browser.getPackageName(), store.getDataString());
    }

    @Test
    public void serviceBroadcastsPostTheGroupNoticeAndEndTheDownloadNotice() {
        BoostService service = bindService();
        start(null);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification id 2 holds the group notice and id 3 the download progress. The termination
        // broadcast sent to the running browser removes id 3.
        service.notifyStartMasterNotification();
        idle();
        Notification group = shadowOf(manager).getNotification(2);
        assertNotNull(group);
        assertEquals(app.getString(R.string.notification_group_master), shadowOf(group).getContentText().toString());

        BrowserActivity.showDownloadProgress(app, 42);
        assertEquals(42, shadowOf(shadowOf(manager).getNotification(3)).getProgress());
        app.sendBroadcast(new Intent("shoelacewireless.videobee.BoostService.DOWNLOAD_TERMINATED_INTENT"));
        idle();
        assertNull(shadowOf(manager).getNotification(3));
    }
}
