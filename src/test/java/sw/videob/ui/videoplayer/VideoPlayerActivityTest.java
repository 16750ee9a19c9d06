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
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import sw.videob.BoostService;
import sw.videob.BoostServiceStub;
import sw.videob.R;
import sw.videob.storage.BookmarkStore;
import sw.videob.storage.VideoBookmark;

/**
 * The player opened with a video URL from a site on loopback: it plays through the service's proxy, shows the
 * download mode and the speeds, and its bookmark button adds the video to My Videos.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private HttpServer site;
    private final byte[] video = new byte[700000];
    private String base;

    @Before
    public void startSite() throws IOException {
        new Random(7).nextBytes(video);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + site.getAddress().getPort();
        site.createContext("/v/clip.mp4", exchange -> serveRange(exchange, video));
        site.createContext("/thumb.png", exchange -> serve(exchange, "image/png", png.toByteArray()));
        site.createContext("/screen.yahoo.com/", exchange -> serve(exchange, "text/html", ("<html><head>\n"
                + "<meta itemprop=\"thumbnailUrl\" content=\"" + base + "/thumb.png\">\n</head></html>")
                .getBytes(StandardCharsets.UTF_8)));
        site.start();
    }

    @After
    public void stopSite() {
        site.stop(0);
    }

    @Test
    public void playsThroughTheProxyShowsModeAndSpeedsAndBookmarksToMyVideos() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BoostService service = Robolectric.buildService(BoostService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, BoostService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BoostService.class), binder);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_download_cellular", false)
                .putBoolean("pref_download_dual", true).commit();
        final DataSource[] played = new DataSource[1];
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played[0] = source;
            return new ShadowMediaPlayer.MediaInfo(125000, 0);
        });

        String videoUrl = base + "/v/clip.mp4";
        String pageUrl = base + "/screen.yahoo.com/funny-cat-clip-123.html";
        Intent intent = new Intent(app, VideoPlayerActivity.class)
                .putExtra("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.GLOBAL_URI_EXTRA", videoUrl)
                .putExtra("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.PERSONALIZED_URI_EXTRA", videoUrl)
                .putExtra("shoelacewireless.videobee.VideoPlayerActivity.VIDEO_BROWSING_URI", pageUrl);
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        final VideoPlayerActivity player = controller.get();

        await(() -> player.isReady);
        // The player plays the service's local proxy, which serves the site's video.
        String proxyUri = BoostServiceStub.asInterface(binder).getProxyUri(videoUrl);
        assertEquals(DataSource.toDataSource(proxyUri), played[0]);
        assertTrue(proxyUri, proxyUri.startsWith("http://127.0.0.1:") && !proxyUri.startsWith(base));
        try (InputStream in = new URL(proxyUri).openStream()) {
            assertArrayEquals(video, in.readAllBytes());
        }
        assertEquals(player.getString(R.string.dual_download), text(player, R.id.title_4th_btn_text));
        // The cache bar refreshes the speeds when the screen is drawn.
        View screen = player.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        await(() -> {
            screen.draw(canvas);
            return text(player, R.id.title_1st_btn_dsc_1).endsWith("bps");
        });
        assertTrue(text(player, R.id.title_2nd_btn_dsc_1).endsWith("bps"));

        player.findViewById(R.id.title_7th_btn).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.bookmark).performClick();
        await(() -> !BookmarkStore.getBookmarks(app).isEmpty());
        List<VideoBookmark> saved = BookmarkStore.getBookmarks(app);
        assertEquals(videoUrl, saved.get(0).getGlobalUri());
        assertEquals(pageUrl, saved.get(0).getBrowseUri());

        // Another video handed to the open player is played next.
        String nextUrl = videoUrl + "?next";
        controller.newIntent(new Intent(intent)
                .putExtra("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.GLOBAL_URI_EXTRA", nextUrl)
                .putExtra("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.PERSONALIZED_URI_EXTRA", nextUrl));
        String nextProxyUri = BoostServiceStub.asInterface(binder).getProxyUri(nextUrl);
        await(() -> DataSource.toDataSource(nextProxyUri).equals(played[0]) && player.isReady);
    }

    private static String text(VideoPlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private static void serve(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Serves the video with byte ranges, as a video site does. */
    public static void serveRange(HttpExchange exchange, byte[] body) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = body.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", -1);
            from = Integer.parseInt(parts[0]);
            if (!parts[1].isEmpty()) {
                to = Math.min(to, Integer.parseInt(parts[1]));
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        int code = range != null ? 206 : 200;
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(to - from + 1));
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(code, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, from, to - from + 1);
        } catch (IOException closedEarly) {
            // the player or downloader stopped reading
        }
    }
}
