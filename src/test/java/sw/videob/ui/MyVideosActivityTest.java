/*
 * Tests the saved-videos screen against a loopback HTTP server that serves a fixed random video
 * with range support, and a real BoostService bound through Robolectric so that the screen and the
 * test share one service. Setup fills the video, starts the server, binds the service and reports
 * 100000 free blocks. Each test then bookmarks a video, either directly or after downloading it
 * through the service, and builds the activity. It then polls with await until background loads
 * and broadcasts reach the list. Long-press actions are driven through the options dialog that
 * longPress returns, and free space is faked per storage path with ShadowStatFs.
 */
package sw.videob.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import sw.videob.BoostService;
import sw.videob.BoostServiceStub;
import sw.videob.R;
import sw.videob.RemoteBoostService;
import sw.videob.data.RangeVideoServer;
import sw.videob.storage.BookmarkStore;
import sw.videob.storage.DownloadManager;
import sw.videob.ui.videoplayer.VideoPlayerActivity;
import sw.videob.ui.videoplayer.VideoPlayerActivityTest;

/**
 * My Videos: saved videos listed with title, size and thumbnail, and the free space; tap plays;
 * long press plays, browses, exports and removes; a running download shows its progress and is
 * cancelled from its row.
 */
@RunWith(RobolectricTestRunner.class)
public class MyVideosActivityTest {

    /**
     * Page URL stored with each bookmark; the tap and browse intents must carry it back unchanged.
     */
    private static final String PAGE = "http://127.0.0.1/watch/cats";
    /**
     * Prefix of the intent extra keys the player screen reads; each check appends the rest of the
     * key to it.
     */
    private static final String PLAYER = "shoelacewireless.videobee.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Video body served by the local site; the export test compares the exported file with it byte
     * for byte.
     */
    private final byte[] video = new byte[600000];
    private HttpServer site;
    private String videoUrl;
    /**
     * Client side of the bound service; the test uses it to queue downloads and query their state
     * through the same binder the activity receives.
     */
    private RemoteBoostService boost;

    @Before
    public void startSiteAndService() throws IOException {
        // A fixed seed gives the same bytes on every run.
        new Random(3).nextBytes(video);
        // Port 0 lets the system pick a free loopback port; the real port is read back below to
        // build videoUrl.
        site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request for the video is answered by the player test's shared range-serving
        // helper.
        site.createContext("/v/cats.mp4", exchange -> VideoPlayerActivityTest.serveRange(exchange, video));
        site.start();
        videoUrl = "http://127.0.0.1:" + site.getAddress().getPort() + "/v/cats.mp4";

        // Robolectric does not bind services on its own; registering this binder for the
        // BoostService component makes the activity's bindService receive this same instance.
        BoostService service = Robolectric.buildService(BoostService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, BoostService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BoostService.class), binder);
        boost = BoostServiceStub.asInterface(binder);
        // Every test starts with 100000 free blocks on both storage paths; the refusal test lowers
        // this to zero.
        setFreeSpace(100000);
    }

    @After
    public void stopSite() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        site.stop(0);
    }

    @Test
    public void listsSavedVideosWithTitleSizeAndThumbnail() throws Exception {
        // A 16 by 9 PNG written to app-private files; the bookmark names it so the row can load it
        // as its thumbnail.
        try (OutputStream out = app.openFileOutput("thumb_cats.png", 0)) {
            Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The size of 2097152 bytes is exactly 2 × 1048576 and is shown as "2 MB"; the duration of
        // 125000 ms is 125 s and is shown as "02:05".
        BookmarkStore.addBookmark(app, "Cats and dogs", PAGE, videoUrl, "thumb_cats.png",
                DownloadManager.sanitizeName(videoUrl), "2097152", "125000", "01/02/24");
        MyVideosActivity activity = Robolectric.buildActivity(MyVideosActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);

        // The thumbnail loads in the background and the row is redrawn with it.
        await(() -> list.getChildCount() > 0
                && ((ImageView) list.getChildAt(0).findViewById(R.id.thumbnail)).getDrawable() instanceof BitmapDrawable);
        View row = list.getChildAt(0);
        assertEquals("Cats and dogs", ((TextView) row.findViewById(R.id.first_line)).getText().toString());
        String details = ((TextView) row.findViewById(R.id.second_line)).getText().toString();
        assertTrue(details, details.contains("02:05") && details.contains("2 MB"));
        assertEquals(1, activity.adapter.getCount());
        // The action bar shows the free space: 100000 blocks of 4096 bytes.
        TextView freeSpace = (TextView) activity.getWindow().getDecorView().findViewById(R.id.free_space_text);
        // 100000 × 4096 = 409,600,000 bytes, about 390.6 × 1,048,576, which the screen formats as
        // "391 MB".
        assertEquals(activity.getString(R.string.free_space_text, "391 MB"), freeSpace.getText().toString());

        // A bookmark added while the screen is open joins the list.
        BookmarkStore.addBookmark(app, "Second clip", PAGE + "/2", videoUrl + "?2", "thumb_none.png",
                DownloadManager.sanitizeName(videoUrl + "?2"), "1024", "5000", "01/02/24");
        // Broadcasts the action the screen listens for to refresh its list; the wait below polls
        // until the adapter holds both rows.
        app.sendBroadcast(new Intent("shoelacewireless.videobee.videodownload.ADDED_VIDEO_BOOKMARK_ACTION"));
        await(() -> activity.adapter.getCount() == 2 && list.getChildCount() > 1);
        // The newer bookmark comes first in the list.
        assertEquals("Second clip", ((TextView) list.getChildAt(0).findViewById(R.id.first_line)).getText().toString());
    }

    @Test
    public void tapPlaysAndLongPressPlaysBrowsesExportsByteForByteAndRemoves() throws Exception {
        // The video is fully downloaded through the service before the screen opens, so its row
        // plays from storage.
        saveVideo();
        MyVideosActivity activity = Robolectric.buildActivity(MyVideosActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        await(() -> list.getChildCount() > 0);

        // A saved video plays from the phone.
        shadowOf(list).performItemClick(0);
        // getNextStartedActivity consumes the intent it returns, so each later check reads only
        // the activity started by its own click.
        Intent tap = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(videoUrl, tap.getStringExtra(PLAYER + "ui.videoplayer.VideoPlayerActivity.GLOBAL_URI_EXTRA"));
        assertEquals(PAGE, tap.getStringExtra(PLAYER + "VideoPlayerActivity.VIDEO_BROWSING_URI"));
        assertTrue(tap.hasExtra(PLAYER + "VideoPlayerActivity.PLAYED_FROM_INTERNAL_STORAGE"));

        // Each long press opens a new options dialog; all four actions must be visible for a saved
        // video.
        View options = longPress(list);
        for (int option : new int[] {R.id.play, R.id.browse, R.id.export, R.id.remove}) {
            assertEquals(View.VISIBLE, options.findViewById(option).getVisibility());
        }
        options.findViewById(R.id.play).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(videoUrl, play.getStringExtra(PLAYER + "ui.videoplayer.VideoPlayerActivity.GLOBAL_URI_EXTRA"));

        longPress(list).findViewById(R.id.browse).performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals(PAGE, browse.getDataString());

        longPress(list).findViewById(R.id.export).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation dialog shows the target path, whose parent must be the public Downloads
        // directory.
        File exported = new File(((TextView) confirm.findViewById(R.id.dialog_info)).getText().toString());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), exported.getParentFile());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Export runs in the background; the success toast marks the file as complete, after which
        // its bytes must equal the served video.
        await(() -> activity.getString(R.string.export_file_success).equals(FeedbackActivityTest.toastText()));
        assertArrayEquals(video, Files.readAllBytes(exported.toPath()));

        longPress(list).findViewById(R.id.remove).performClick();
        // Removal must clear both the stored bookmark and the adapter.
        await(() -> BookmarkStore.getBookmarks(app).isEmpty() && activity.adapter.getCount() == 0);
    }

    @Test
    public void exportWithoutEnoughSpaceIsRefused() throws Exception {
        saveVideo();
        // Zero free and available blocks on both paths, set before the screen opens.
        setFreeSpace(0);
        MyVideosActivity activity = Robolectric.buildActivity(MyVideosActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        await(() -> list.getChildCount() > 0);

        View options = longPress(list);
        options.findViewById(R.id.export).performClick();
        // Idles the main looper so the refusal toast is posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.export_failed_not_enough_space), FeedbackActivityTest.toastText());
        // No export confirmation was offered.
        assertNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_info));
    }

    @Test
    public void runningDownloadShowsProgressAndIsCancelledFromItsRow() throws Exception {
        // A 5,120,000-byte video served with a delay keeps the download running long enough for
        // the row to show partial progress.
        RangeVideoServer host = new RangeVideoServer(5_120_000, false);
        try {
            host.setDelay(500);
            String url = host.url();
            // The download is queued through the service before the screen opens, so the row finds
            // it already running.
            boost.addDownloadTask(url, url, host.video.length);
            BookmarkStore.addBookmark(app, "Slow clip", PAGE, url, "thumb_none.png",
                    DownloadManager.sanitizeName(url), String.valueOf(host.video.length), "60000", "01/02/24");
            MyVideosActivity activity = Robolectric.buildActivity(MyVideosActivity.class).setup().get();
            ListView list = (ListView) activity.findViewById(android.R.id.list);

            // Waits for the first progress update, since a progress of 0 means the bar has not
            // been fed yet.
            await(() -> list.getChildCount() > 0 && ((ProgressBar) list.getChildAt(0).findViewById(R.id.progress_bar)).getProgress() > 0);
            View row = list.getChildAt(0);
            assertEquals(View.VISIBLE, row.findViewById(R.id.download_panel).getVisibility());
            int percent = ((ProgressBar) row.findViewById(R.id.progress_bar)).getProgress();
            assertTrue(percent < 100);
            // The percent label must match the bar's value; a bar at 37 shows "37%".
            assertEquals(percent + "%", ((TextView) row.findViewById(R.id.download_percent)).getText().toString());

            // Cancelling from the row must hide the download panel and leave the service neither
            // downloading the URL nor able to play it.
            row.findViewById(R.id.button_cancel).performClick();
            await(() -> list.getChildAt(0).findViewById(R.id.download_panel).getVisibility() == View.GONE);
            assertFalse(boost.isDownloading(url));
            assertFalse(boost.isPlayable(url));
        } finally {
            // Closed in finally so that a failed assertion still shuts the host down.
            host.close();
        }
    }

    /** Saves the video for offline through the service, as the player's download button does, and bookmarks it. */
    private void saveVideo() throws Exception {
        boost.addDownloadTask(videoUrl, videoUrl, video.length);
        // A remote call that throws counts as not yet playable, so polling goes on until the
        // 30-second limit.
        await(() -> {
            try {
                return boost.isPlayable(videoUrl);
            } catch (Exception e) {
                return false;
            }
        });
        // The recorded size is the real byte count of the video, 600000.
        BookmarkStore.addBookmark(app, "Cats and dogs", PAGE, videoUrl, "thumb_none.png",
                DownloadManager.sanitizeName(videoUrl), String.valueOf(video.length), "125000", "01/02/24");
    }

    private static View longPress(ListView list) {
        // Calls the long-click listener directly for row 0, then idles the looper so the options
        // dialog is shown.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        // The options dialog is found through its remove button; that view's root is the dialog
        // content, on which callers look up the other actions.
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.remove).getRootView();
    }

    private static void setFreeSpace(int blocks) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The arguments are total, free and available blocks: the total stays 100000 while free
        // and available follow the argument, for both external storage and the data directory.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, blocks, blocks);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, blocks, blocks);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 30 seconds; on timeout the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the main looper's clock by 100 ms so posted UI work runs, then
            // sleeps 10 ms so background threads such as the loaders and downloads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
