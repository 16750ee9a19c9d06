/*
 * Tests the video screen against real loopback servers. Before each test, an HttpServer on a free
 * port serves a seeded 700000-byte video with byte ranges, a PNG thumbnail, and an HTML page whose
 * meta tag names that thumbnail. startService builds a BoostService, registers its binder with the
 * shadow application so the screen's bind receives it, and turns on dual mode. Each test builds
 * the activity from intent extras, usually installs a media-info provider that records which
 * source the player opened, and polls with await, which also idles the main looper. After each
 * test, every started service cancels its transfers before the site and the range host stop, and
 * the radio state is reset.
 */
package sw.videob.ui.videoplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import sw.videob.BoostService;
import sw.videob.BoostServiceBinder;
import sw.videob.BoostServiceStub;
import sw.videob.R;
import sw.videob.data.MicroDownloaderTest;
import sw.videob.data.RangeVideoServer;
import sw.videob.radio.Phone;
import sw.videob.radio.Radio;
import sw.videob.radio.RadioAdapterShadow;
import sw.videob.radio.RadioServerSocketShadow;
import sw.videob.radio.RadioSocketShadow;
import sw.videob.storage.BookmarkStore;
import sw.videob.storage.DownloadManager;
import sw.videob.storage.DownloadManagerTest;
import sw.videob.storage.VideoBookmark;
import sw.videob.ui.BrowserActivity;
import sw.videob.ui.ManageGroupActivityTest;
import sw.videob.util.LoopbackDnsServer;

/**
 * The player opened with a video URL from a site on loopback: it plays through the service's proxy, shows the
 * download mode and the speeds, and its bookmark button adds the video to My Videos; sharing sends the video
 * to the group; the end shows the boost summary.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    /**
     * The member phone is created with this address, and this phone later accepts it into the
     * group.
     */
    private static final String BOB = "0B:00:00:00:00:02";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The services the test started, and a slow video host; both stop after the test. */
    private final List<BoostService> services = new ArrayList<>();
    /**
     * Only the save and summary tests create this slower range host; it stays null otherwise,
     * which is why stopSite checks it.
     */
    private RangeVideoServer host;
    private HttpServer site;
    /**
     * Filled from a fixed seed, so the video holds the same bytes on every run and can be compared
     * byte for byte after it passes through the proxy.
     */
    private final byte[] video = new byte[700000];
    private String base;

    @Before
    public void startSite() throws IOException {
        new Random(7).nextBytes(video);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 16x9 bitmap encoded as PNG becomes the thumbnail the page points to.
        Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + site.getAddress().getPort();
        site.createContext("/v/clip.mp4", exchange -> serveRange(exchange, video));
        site.createContext("/thumb.png", exchange -> serve(exchange, "image/png", png.toByteArray()));
        // The page only needs the itemprop thumbnailUrl meta tag that points back to this site's
        // thumbnail.
        site.createContext("/screen.yahoo.com/", exchange -> serve(exchange, "text/html", ("<html><head>\n"
                + "<meta itemprop=\"thumbnailUrl\" content=\"" + base + "/thumb.png\">\n</head></html>")
                .getBytes(StandardCharsets.UTF_8)));
        site.start();
    }

    @After
    public void stopSite() {
        // downloads stop before their hosts do, so no later test hears of a dead host
        for (BoostService service : services) {
            service.getTransferManager().cancel();
        }
        site.stop(0);
        if (host != null) {
            host.close();
        }
        // Resets the shared Radio state, which the group test changes through actAs, after every
        // test, whether or not the radio shadows were used.
        Radio.reset();
    }

    /** The service runs and the screens bind it; the download mode is dual. */
    private IBinder startService() {
        // create() runs the service's onCreate without the system starting it, so the test keeps
        // the service in services for cleanup.
        BoostService service = Robolectric.buildService(BoostService.class).create().get();
        services.add(service);
        IBinder binder = service.onBind(new Intent(app, BoostService.class));
        // Any bindService call the screen makes for this component is answered with this same
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BoostService.class), binder);
        dualMode();
        return binder;
    }

    private void dualMode() {
        // commit() writes synchronously, so cellular-only is off and dual is on before any screen
        // reads the preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_download_cellular", false)
                .putBoolean("pref_download_dual", true).commit();
    }

    private Intent video(String videoUrl, String pageUrl) {
        // The same URL goes into both the global and the personalized extra; the third extra
        // carries the page the video came from.
        return new Intent(app, VideoPlayerActivity.class)
                .putExtra("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.GLOBAL_URI_EXTRA", videoUrl)
                .putExtra("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.PERSONALIZED_URI_EXTRA", videoUrl)
                .putExtra("shoelacewireless.videobee.VideoPlayerActivity.VIDEO_BROWSING_URI", pageUrl);
    }

    @Test
    public void playsThroughTheProxyShowsModeAndSpeedsAndBookmarksToMyVideos() throws Exception {
        IBinder binder = startService();
        // A one-element array lets the provider lambda record the last source the player opened.
        final DataSource[] played = new DataSource[1];
        // Every source the shadow player prepares is stored. The provider reports a 125000 ms
        // duration with no preparation delay, so preparation finishes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played[0] = source;
            return new ShadowMediaPlayer.MediaInfo(125000, 0);
        });

        String videoUrl = base + "/v/clip.mp4";
        String pageUrl = base + "/screen.yahoo.com/funny-cat-clip-123.html";
        Intent intent = video(videoUrl, pageUrl);
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        final VideoPlayerActivity player = controller.get();

        // isReady is set by the screen once its player is prepared.
        await(() -> player.isReady);
        // The player plays the service's local proxy, which serves the site's video.
        String proxyUri = BoostServiceStub.asInterface(binder).getProxyUri(videoUrl);
        // The player was handed the proxy URI for this video, not the site's URL.
        assertEquals(DataSource.toDataSource(proxyUri), played[0]);
        // A proxy URI beginning with base would mean the player had been sent to the site's own
        // origin.
        assertTrue(proxyUri, proxyUri.startsWith("http://127.0.0.1:") && !proxyUri.startsWith(base));
        try (InputStream in = new URL(proxyUri).openStream()) {
            // Reading the proxy to the end returns all 700000 bytes, in order, from the site's
            // range handler.
            assertArrayEquals(video, in.readAllBytes());
        }
        // With dual mode on, the fourth title button's label reads as the dual download string.
        assertEquals(player.getString(R.string.dual_download), text(player, R.id.title_4th_btn_text));
        // The cache bar refreshes the speeds when the screen is drawn.
        View screen = player.getWindow().getDecorView();
        // The bitmap is as large as the decor view, so draw() runs over the whole screen.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Each pass redraws and lets await idle the looper, until the first speed label ends in
        // "bps".
        await(() -> {
            screen.draw(canvas);
            return text(player, R.id.title_1st_btn_dsc_1).endsWith("bps");
        });
        assertTrue(text(player, R.id.title_2nd_btn_dsc_1).endsWith("bps"));

        player.findViewById(R.id.title_7th_btn).performClick();
        // The seventh title button opens a choice dialog, and its bookmark entry is clicked.
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.bookmark).performClick();
        // Saving the bookmark is not immediate, so the test waits for the store to hold one.
        await(() -> !BookmarkStore.getBookmarks(app).isEmpty());
        List<VideoBookmark> saved = BookmarkStore.getBookmarks(app);
        // The saved bookmark keeps the video URL as its global URI and the page URL as its browse
        // URI.
        assertEquals(videoUrl, saved.get(0).getGlobalUri());
        assertEquals(pageUrl, saved.get(0).getBrowseUri());

        // Alone, sharing to the group only says that a group is needed.
        player.findViewById(R.id.title_10th_btn).performClick();
        // toastText reads the custom toast's text view, since the toast shows its message there.
        assertEquals(player.getString(R.string.must_be_in_a_group_to_share_video), toastText());

        // Another video handed to the open player is played next.
        playsNext(controller, intent, videoUrl + "?next", binder, played);
    }

    /** Hands another video to the open player and waits until it is the one played. */
    private static void playsNext(ActivityController<VideoPlayerActivity> controller, Intent intent, String nextUrl,
            IBinder binder, DataSource[] played) throws Exception {
        // The controller, rather than the activity, delivers the new intent, so the screen that is
        // already open handles it.
        VideoPlayerActivity player = controller.get();
        // A copy of the first intent has both URI extras replaced. The "?next" query keeps the
        // same path, so the site's handler still serves it.
        controller.newIntent(new Intent(intent)
                .putExtra("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.GLOBAL_URI_EXTRA", nextUrl)
                .putExtra("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.PERSONALIZED_URI_EXTRA", nextUrl));
        String nextProxyUri = BoostServiceStub.asInterface(binder).getProxyUri(nextUrl);
        // The wait ends only when the last prepared source is the new video's proxy URI and the
        // screen reports ready again.
        await(() -> DataSource.toDataSource(nextProxyUri).equals(played[0]) && player.isReady);
    }

    @Test
    public void anotherVideoHandedInWhileTheFirstIsPreparingIsPlayedNext() throws Exception {
        IBinder binder = startService();
        final DataSource[] played = new DataSource[1];
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played[0] = source;
            // The 1000 ms preparation delay keeps the first video preparing, so the second intent
            // arrives while isPreparing is true.
            return new ShadowMediaPlayer.MediaInfo(125000, 1000);
        });
        String videoUrl = base + "/v/clip.mp4";
        Intent intent = video(videoUrl, base + "/screen.yahoo.com/funny-cat-clip-123.html");
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity player = controller.get();
        await(() -> player.isPreparing);

        playsNext(controller, intent, videoUrl + "?next", binder, played);
    }

    @Test
    public void openedWithoutAPageWhileNoBrowserIsOpenItPlays() throws Exception {
        startService();
        // Clearing the browser's static webView and leaving out the page extra covers a screen
        // opened with no browser behind it.
        ReflectionHelpers.setStaticField(BrowserActivity.class, "webView", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        String videoUrl = base + "/v/clip.mp4";
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent(app, VideoPlayerActivity.class)
                .putExtra("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.GLOBAL_URI_EXTRA", videoUrl)
                .putExtra("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.PERSONALIZED_URI_EXTRA", videoUrl))
                .setup().get();
        await(() -> player.isReady);
        // Even without a page, the button that opens the bookmark and save choice is enabled.
        assertTrue(player.findViewById(R.id.title_7th_btn_img).isEnabled());
    }

    @Test
    public void closedBeforeTheServiceBindsItEndsWithoutAFailure() throws Exception {
        // bindService for the service reports failure, so the screen never gets a binder before it
        // is torn down.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BoostService.class));
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            Robolectric.buildActivity(VideoPlayerActivity.class,
                    video(base + "/v/clip.mp4", base + "/screen.yahoo.com/clip-9.html")).setup().pause().stop().destroy();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Joining any thread named "Release Media Player Thread" makes sure the player's
                // release has finished, and reported any exception, before crashes is checked.
                if (thread.getName().equals("Release Media Player Thread")) {
                    thread.join();
                }
            }
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aSaveStartedFromThePlayerGoesOnAfterThePlayerIsClosed() throws Exception {
        // A million blocks are registered in each count for the data directory, so free-space
        // checks for the save find room for the 3,000,000-byte video.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 1000000, 1000000);
        host = new RangeVideoServer(3_000_000, false);
        // The host is slowed down, so the download is still running when the screen is destroyed.
        host.setDelay(1000);
        startService();
        BoostService service = services.get(0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        String url = host.url();
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
                video(url, base + "/screen.yahoo.com/clip-7.html")).setup();
        VideoPlayerActivity player = controller.get();
        await(() -> player.isReady);

        player.findViewById(R.id.title_7th_btn).performClick();
        // The download entry of the same choice dialog starts a save to storage.
        ShadowDialog.getLatestDialog().findViewById(R.id.download).performClick();
        // The screen is closed only after the transfer has switched to storage.
        await(() -> service.getTransferManager().isToStorage());
        controller.pause().stop().destroy();

        // The download has to finish with the screen gone, fed by the service alone.
        await(() -> DownloadManagerTest.finished(url));
        // The stored copy matches the host's bytes exactly.
        assertArrayEquals(host.video, MicroDownloaderTest.readAll(service.getStorage(), url));
        // A progress broadcast with a percentage strictly between 0 and 100 shows progress was
        // reported partway; -1 stands for a missing extra and never matches.
        assertTrue(DownloadManagerTest.progressBroadcasts(url).stream().mapToInt(
                i -> i.getIntExtra(DownloadManager.PERCENTAGE_EXTRA, -1)).anyMatch(p -> p > 0 && p < 100));
    }

    @Test
    @Config(shadows = {RadioAdapterShadow.class, RadioSocketShadow.class, RadioServerSocketShadow.class})
    public void shareToTheGroupReachesTheMember() throws Exception {
        // A second phone with its own service on the shadowed radio becomes the group member.
        Phone bob = new Phone("bob", BOB);
        bob.service.getBinder().setNickname("Bob");
        // shown collects the member phone's show-URL broadcasts, so the share can be checked where
        // it arrives.
        List<Intent> shown = ManageGroupActivityTest.received(bob, "com.shoelacewireless.videobee.VideoProxyService.SHOW_URL_INTENT");
        services.add(bob.service);
        // This phone's service is started through startThisPhone instead of startService, which is
        // why dual mode is set again further down.
        services.add(ManageGroupActivityTest.startThisPhone());
        BoostServiceBinder boost = services.get(1).getBinder();
        List<Intent> asked = ManageGroupActivityTest.received(app, "shoelacewireless.videobee.VideoProxyService.ACCEPT_SLAVE_INTENT");
        // This phone hosts a group, as the group screen's create does, and lets Bob in.
        boost.startListening();
        boost.hostGroup();
        // joinMaster returns only once the group's host has decided, so it runs as a FutureTask on
        // its own thread.
        FutureTask<Integer> join = new FutureTask<>(() -> bob.service.getBinder().joinMaster(ManageGroupActivityTest.ME));
        bob.act();
        new Thread(join).start();
        Radio.actAs(null);
        // The host sees exactly one request to join before accepting that address.
        ManageGroupActivityTest.await(() -> asked.size() == 1);
        boost.acceptSlave(BOB);
        ManageGroupActivityTest.await(join::isDone);
        // A result of 0 from joinMaster is what this test expects after acceptance.
        assertEquals(0, (int) join.get());

        // The preference is set here because startThisPhone does not go through startService.
        dualMode();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        String videoUrl = base + "/v/clip.mp4";
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                video(videoUrl, base + "/screen.yahoo.com/funny-cat-clip-123.html")).setup().get();
        ManageGroupActivityTest.await(() -> player.isReady);
        // With a member in the group, the fifth title button's label reads as the group download
        // string.
        assertEquals(player.getString(R.string.group_download), text(player, R.id.title_5th_btn_text));

        // The tenth title button shares the video. The member's broadcast carries the video URL
        // and has the is-video flag set.
        player.findViewById(R.id.title_10th_btn).performClick();
        ManageGroupActivityTest.await(() -> shown.size() == 1);
        assertEquals(videoUrl, shown.get(0).getStringExtra("com.shoelacewireless.videobee.VideoProxyService.URL_EXTRA"));
        assertTrue(shown.get(0).getBooleanExtra("com.shoelacewireless.videobee.VideoProxyService.IS_VIDEO_EXTRA", false));
    }

    @Test
    public void theEndShowsTheBoostSummary() throws Exception {
        // Wifi is up; the second route is IPv6: the host's name gives A 127.0.0.1 and AAAA ::1.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wifi is reported connected, so the screen sees a wifi route as well.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host = new RangeVideoServer(5_120_000, true);
        try (LoopbackDnsServer dns = new LoopbackDnsServer("localhost", "127.0.0.1", "::1")) {
            System.setProperty("videob.dns.server", dns.address());
            host.setDelay(300);
            // dual, as chosen on the network screen
            BoostServiceStub.asInterface(startService()).setBoostLevel(3);
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                    video(host.url().replace("127.0.0.1", "localhost"), base + "/screen.yahoo.com/clip-5.html")).setup().get();
            await(() -> player.isReady);

            // The speeds are sampled while the screen is drawn during the download.
            View screen = player.getWindow().getDecorView();
            Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
            await(() -> {
                screen.draw(canvas);
                // Both average rates above zero show that wifi and cellular each carried part of
                // the download.
                return player.progressBar.getAverageCellularRate() > 0 && player.progressBar.getAverageWifiRate() > 0;
            });
            // The summary stays hidden until the end is reached.
            assertEquals(View.GONE, player.statisticsView.getVisibility());
            // Idling 61 seconds runs past the 60000 ms duration, so playback completes and the
            // summary appears.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

            assertEquals(View.VISIBLE, player.statisticsView.getVisibility());
            String summary = text(player, R.id.statistics_text);
            assertTrue(summary, summary.startsWith(player.getString(R.string.average_wifi_speed) + ": "));
            // The summary begins with the wifi speed line and has the cellular speed line on a
            // later line.
            assertTrue(summary, summary.contains("\n" + player.getString(R.string.average_cellular_speed) + ": "));
            // "... made this video load 2.0 times faster!"
            String boost = Pattern.quote(player.getString(R.string.videobee_help_boost)).replace("%1$.1f", "\\E\\d+\\.\\d\\Q");
            // (?s) lets .* cross line breaks; the summary has to end with a blank line followed by
            // the boost sentence.
            assertTrue(summary, summary.matches("(?s).*\n\n" + boost));
            assertEquals(View.VISIBLE, player.findViewById(R.id.prompt_review).getVisibility());
        } finally {
            // The property is cleared even on failure, so later tests resolve names the usual way.
            System.clearProperty("videob.dns.server");
        }
    }

    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown, so a missing toast fails the comparison
        // instead of throwing.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static String text(VideoPlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /**
     * Unlike a plain wait, each pass advances the main looper by 100 ms, running posted work and
     * delayed timers, then sleeps so server and service threads can progress.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /**
     * The whole body is sent with a fixed length and status 200.
     */
    private static void serve(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Serves the video with byte ranges, as a video site does. */
    public static void serveRange(HttpExchange exchange, byte[] body) throws IOException {
        // Only a "bytes=from-to" or "bytes=from-" header is read. For example, "bytes=100-" on the
        // 700000-byte video gives 100..699999, and "bytes=0-999999" is capped to 0..699999.
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = body.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            // The -1 limit keeps the trailing empty part of "100-", so parts[1] exists and leaves
            // the end at the last byte.
            String[] parts = range.substring(6).split("-", -1);
            from = Integer.parseInt(parts[0]);
            if (!parts[1].isEmpty()) {
                to = Math.min(to, Integer.parseInt(parts[1]));
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        // Content-Range names the served slice and the full length, for example "bytes
        // 100-699999/700000".
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        // Any Range header gets 206 Partial Content; a request without one gets the whole video as
        // 200.
        int code = range != null ? 206 : 200;
        if ("HEAD".equals(exchange.getRequestMethod())) {
            // For HEAD, the length of the slice is set by hand, and a length of -1 tells
            // HttpServer to send no body.
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(to - from + 1));
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        // The fixed length is the slice size, to - from + 1.
        exchange.sendResponseHeaders(code, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, from, to - from + 1);
        } catch (IOException closedEarly) {
            // the player or downloader stopped reading
        }
    }
}
