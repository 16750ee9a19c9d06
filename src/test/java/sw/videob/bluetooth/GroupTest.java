/*
 * Drives two phones, A and B, each with its own service, through the life of a group: hosting and
 * discovery, joins that are accepted or refused, leaving, disbanding, quick connect, URL sharing,
 * and video blocks passed between them. Every call to a phone's service goes through binder() or
 * join(), and both call act() on that phone first. A join blocks until the master answers, so it
 * runs on the pool, and get() keeps idling the main looper while it waits. Broadcasts are
 * collected by received() into lists that await() polls, and tearDown stops pool threads and
 * resets Radio before the next test.
 */
package sw.videob.bluetooth;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import sw.videob.BoostServiceBinder;
import sw.videob.VideoProxyServerTest;
import sw.videob.data.RangeVideoServer;
import sw.videob.radio.Phone;
import sw.videob.radio.Radio;
import sw.videob.radio.RadioAdapterShadow;
import sw.videob.radio.RadioServerSocketShadow;
import sw.videob.radio.RadioSocketShadow;
import sw.videob.util.ServerEntry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sw.videob.ui.ManageGroupActivityTest.await;
import static sw.videob.ui.ManageGroupActivityTest.received;

/**
 * Two phones, A and B, each running the app's service, joined by the stand-in radio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioAdapterShadow.class, RadioSocketShadow.class, RadioServerSocketShadow.class})
public class GroupTest {
    // Prefix shared by the action and extra names these tests listen for; the show-URL action and
    // its extras add "com." in front of it.
    static final String PREFIX = "shoelacewireless.videobee.";
    static final String ACCEPT_SLAVE = PREFIX + "VideoProxyService.ACCEPT_SLAVE_INTENT";
    static final String CONNECTIONS_CHANGED = PREFIX + "VideoProxyService.CONNECTIONS_CHANGED_INTENT";

    Phone a;
    Phone b;
    // Joins and proxied reads block, so each runs on a pool thread; shutdownNow in tearDown
    // interrupts any that are still running.
    private final ExecutorService pool = Executors.newCachedThreadPool();

    @Before
    public void setUp() {
        a = new Phone("a", "0A:00:00:00:00:01");
        b = new Phone("b", "0B:00:00:00:00:02");
    }

    @After
    public void tearDown() {
        pool.shutdownNow();
        // Radio is reached only through static calls, so its state is shared by every test and is
        // cleared after each one.
        Radio.reset();
    }

    // Calls act() on the phone each time before fetching its binder, so consecutive calls can
    // alternate between A and B freely.
    static BoostServiceBinder binder(Phone phone) {
        phone.act();
        return phone.service.getBinder();
    }

    /** The phone joins the master at this address, on a thread of its own. */
    Future<Integer> join(final Phone phone, final String address) {
        phone.act();
        // joinMaster does not return until the master accepts or refuses, and that answer comes
        // from the test thread, so the join must run elsewhere; the future holds joinMaster's
        // result, which the tests expect to be 0 on acceptance.
        return pool.submit(new Callable<Integer>() {
            @Override
            public Integer call() {
                return phone.service.getBinder().joinMaster(address);
            }
        });
    }

    // Polls for up to 60 s, idling the main looper every 20 ms so work posted to it can run while
    // the future is pending; if the future is still not done after that, future.get waits 1 more
    // second and then throws TimeoutException.
    static <T> T get(Future<T> future) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return future.get(1, TimeUnit.SECONDS);
    }

    /** A hosts a group and B, having found it, asks to join. The nicknames show on the other phone. */
    Future<Integer> advertiseAndAskToJoin(List<Intent> acceptSlave) throws Exception {
        binder(a).setNickname("Alice");
        binder(b).setNickname("Bob");
        binder(a).startListening();
        binder(a).hostGroup();
        assertTrue(binder(a).isMaster());

        binder(b).discoverMasters();
        // Discovery runs in the background, so the test polls until exactly one master is listed
        // before reading entry 0.
        await(() -> binder(b).getMasters().length == 1);
        ServerEntry master = binder(b).getMasters()[0];
        assertEquals("Alice", master.nickname);
        assertEquals(a.adapter.getAddress(), master.address);

        Future<Integer> joined = join(b, master.address);
        // A's service reports the request with an ACCEPT_SLAVE broadcast that carries B's nickname
        // and adapter address; the returned future stays pending until A calls acceptSlave or
        // refuseSlave.
        await(() -> acceptSlave.size() == 1);
        assertEquals("Bob", acceptSlave.get(0).getStringExtra(PREFIX + "VideoProxyService.SLAVE_NAME_EXTRA"));
        assertEquals(b.adapter.getAddress(), acceptSlave.get(0).getStringExtra(PREFIX + "VideoProxyService.SLAVE_ADDRESS_EXTRA"));
        return joined;
    }

    @Test
    public void slaveJoinsAcceptedThenLeaves() throws Exception {
        List<Intent> acceptSlave = received(a, ACCEPT_SLAVE);
        Future<Integer> joined = advertiseAndAskToJoin(acceptSlave);

        // The slave is identified by its adapter address, the same value the ACCEPT_SLAVE
        // broadcast carried.
        binder(a).acceptSlave(b.adapter.getAddress());
        assertEquals(0, (int) get(joined));
        assertTrue(binder(b).isSlave());
        assertEquals("Alice", binder(b).getMasterNickname());
        assertEquals(1, binder(a).getPeerCount());

        // The receiver is registered before leaveGroup, so the CONNECTIONS_CHANGED broadcast sent
        // on A cannot be missed.
        List<Intent> changed = received(a, CONNECTIONS_CHANGED);
        binder(b).leaveGroup();
        await(() -> binder(a).getPeerCount() == 0 && changed.size() == 1);
        assertEquals("Bob", changed.get(0).getStringExtra(PREFIX + "BoostService.NAME_EXTRA"));
        // The event value 1 is also what the slave receives when the master disbands.
        assertEquals(1, changed.get(0).getIntExtra(PREFIX + "BoostService.EVENT_EXTRA", -1));
        assertFalse(binder(b).isSlave());
    }

    @Test
    public void masterRefusesTheSlave() throws Exception {
        List<Intent> acceptSlave = received(a, ACCEPT_SLAVE);
        Future<Integer> joined = advertiseAndAskToJoin(acceptSlave);

        binder(a).refuseSlave(b.adapter.getAddress());
        // On refusal joinMaster returns 4 instead of 0, and A records no peer.
        assertEquals(4, (int) get(joined));
        assertFalse(binder(b).isSlave());
        assertEquals(0, binder(a).getPeerCount());
    }

    @Test
    public void joinWithAWrongSignatureIsRefused() throws Exception {
        List<Intent> acceptSlave = received(a, ACCEPT_SLAVE);
        binder(a).startListening();
        binder(a).hostGroup();

        // B's link, but the request carries the signature of another address
        b.act();
        // A raw connection skips joinMaster, so the test can choose the signature that goes into
        // the join request.
        BluetoothConnection link = new BluetoothConnection();
        link.connect(a.adapter.getAddress());
        link.start();
        // This is B's signature computed over A's address; the next assertion makes sure it really
        // differs from the one over B's own address.
        String wrong = b.service.computeSignatureSuffix(a.adapter.getAddress());
        assertFalse(wrong.equals(b.service.computeSignatureSuffix(b.adapter.getAddress())));
        link.sendAsync(new sw.videob.command.RequestJoinCommand("Mallory", 1, wrong));

        // A's answer to the bad signature is to drop the link, without any ACCEPT_SLAVE broadcast
        // and without adding a peer.
        await(() -> link.isDisconnected());
        assertTrue(acceptSlave.isEmpty());
        assertEquals(0, binder(a).getPeerCount());
    }

    @Test
    public void phoneWhoseNameTheMasterHasNotLearntJoins() throws Exception {
        List<Intent> acceptSlave = received(a, ACCEPT_SLAVE);
        binder(a).startListening();
        binder(a).hostGroup();

        // With B's adapter name set to null, the join still produces the accept broadcast, and
        // acceptance still returns 0.
        b.adapter.setName(null);
        Future<Integer> joined = join(b, a.adapter.getAddress());
        await(() -> acceptSlave.size() == 1);
        binder(a).acceptSlave(b.adapter.getAddress());
        assertEquals(0, (int) get(joined));
        assertEquals(1, binder(a).getPeerCount());
    }

    /** B has joined A's group. */
    void joined() throws Exception {
        List<Intent> acceptSlave = received(a, ACCEPT_SLAVE);
        Future<Integer> joined = advertiseAndAskToJoin(acceptSlave);
        binder(a).acceptSlave(b.adapter.getAddress());
        assertEquals(0, (int) get(joined));
    }

    @Test
    public void masterDisbandsAndTheSlaveIsTold() throws Exception {
        joined();
        // Registered on B, because the disband is reported to the slave.
        List<Intent> changed = received(b, CONNECTIONS_CHANGED);

        binder(a).disbandGroup();
        await(() -> changed.size() == 1);
        assertEquals("Alice", changed.get(0).getStringExtra(PREFIX + "BoostService.NAME_EXTRA"));
        assertEquals(1, changed.get(0).getIntExtra(PREFIX + "BoostService.EVENT_EXTRA", -1));
        assertFalse(binder(b).isSlave());
        assertFalse(binder(a).isMaster());
        assertEquals(0, binder(a).getPeerCount());
    }

    @Test
    public void quickConnectPairsAndQuickDisconnectEndsIt() throws Exception {
        List<Intent> finished = received(a, PREFIX + "BoostService.FINISHED_JOIN_FOR_QUICK_CONNECT_INTENT");
        List<Intent> disbanded = received(b, PREFIX + "BoostService.QUICK_DISCONNECT_MASTER_DISBAND_INTENT");
        binder(a).startListening();
        binder(a).startQuickConnect();
        binder(b).startListening();
        binder(b).startQuickConnect();
        // Runs whatever both phones posted to the main looper when quick connect started.
        shadowOf(Looper.getMainLooper()).idle();

        // A's address sorts first, so A joins B after 3 s (B would wait 15 s)
        a.act();
        // Moving the looper clock forward 4 s runs A's 3-second timer, while B's 15-second one is
        // still pending.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        await(() -> finished.size() == 1);
        // The quick-connect join reports result 0 in its extra, the same value as an accepted
        // manual join.
        assertEquals(0, finished.get(0).getIntExtra(PREFIX + "BoostService.QUICK_CONNECT_JOIN_RESULT_EXTRA", -1));
        assertTrue(binder(a).isSlave());
        assertTrue(binder(b).isMaster());
        assertEquals(1, binder(b).getPeerCount());

        binder(a).quickDisconnect();
        // The slave, A, ends the link, and B, the master, drops its peer and receives the disband
        // broadcast.
        await(() -> binder(b).getPeerCount() == 0 && !binder(a).isSlave() && disbanded.size() == 1);
    }

    @Test
    public void sharedPageAndVideoReachTheOtherPhone() throws Exception {
        joined();
        String show = "com." + PREFIX + "VideoProxyService.SHOW_URL_INTENT";
        List<Intent> onA = received(a, show);
        List<Intent> onB = received(b, show);

        binder(b).shareVideo("http://127.0.0.1/page.html", false);
        String video = "http://127.0.0.1/video.mp4";
        // Gives A's cache metadata for the video URL (1000 bytes, video/mp4) before A shares it as
        // a video.
        a.service.getDiskCache().putTag(video, new sw.videob.util.Tag(1000L, "video/mp4"));
        binder(a).shareVideo(video, true);

        // Each phone receives only what the other one shared: A gets B's page with IS_VIDEO false,
        // and B gets A's video with IS_VIDEO true.
        await(() -> onA.size() == 1 && onB.size() == 1);
        assertEquals("http://127.0.0.1/page.html", onA.get(0).getStringExtra("com." + PREFIX + "VideoProxyService.URL_EXTRA"));
        assertFalse(onA.get(0).getBooleanExtra("com." + PREFIX + "VideoProxyService.IS_VIDEO_EXTRA", true));
        assertEquals("Bob", onA.get(0).getStringExtra("com." + PREFIX + "UrlSharing.NICKNAME_EXTRA"));
        assertEquals(video, onB.get(0).getStringExtra("com." + PREFIX + "VideoProxyService.URL_EXTRA"));
        assertTrue(onB.get(0).getBooleanExtra("com." + PREFIX + "VideoProxyService.IS_VIDEO_EXTRA", false));
        assertEquals("Alice", onB.get(0).getStringExtra("com." + PREFIX + "UrlSharing.NICKNAME_EXTRA"));
    }

    @Test
    public void phoneThatJoinsWhileAPageIsSharedLeavesTheSharingWhole() throws Exception {
        // Checks that a peer added while a share is stuck writing does not block the share, and is
        // not blocked by it.
        final UrlSharer sharer = new UrlSharer(a.service);
        // the peers' links are busy sending something else
        final DataOutputStream busy = new DataOutputStream(new ByteArrayOutputStream());
        // Both peers write to the same stream, and the test holds that stream's monitor below, so
        // the share can get stuck on it.
        for (int i = 0; i < 2; i++) {
            BluetoothConnection peer = new BluetoothConnection();
            peer.output = busy;
            sharer.addPeer(peer);
        }
        // The FutureTask has a null result, so share.get rethrows anything shareUrl throws and
        // fails if the share does not end within its timeout.
        FutureTask<Void> share = new FutureTask<>(() -> sharer.shareUrl(null, "http://127.0.0.1/page.html", false), null);
        Thread sharing = new Thread(share);
        Thread joining = new Thread(() -> sharer.addPeer(new BluetoothConnection()));
        synchronized (busy) {
            sharing.start();
            // BLOCKED means the sharing thread is waiting to enter a monitor while the test still
            // holds busy's.
            await(() -> sharing.getState() == Thread.State.BLOCKED);
            joining.start();
            // The joining thread gets up to 500 ms to run addPeer while the share is still stuck.
            joining.join(500);
        }
        // After busy is released, both the share and the addPeer call must finish within 5 s each.
        share.get(5, TimeUnit.SECONDS);
        joining.join(5000);
        assertFalse(joining.isAlive());
    }

    /** B's player reads the range of the video through B's local proxy (the whole video when range is null). */
    byte[] play(String url, final String range) throws Exception {
        // The connection is opened on the test thread, and its response is read on a pool thread
        // through get(), so the main looper keeps being idled while B's proxy streams. The
        // expected status is 200 for the whole video and 206 for a range.
        final HttpURLConnection proxied = VideoProxyServerTest.get(binder(b).getProxyUri(url), range);
        return get(pool.submit(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                assertEquals(range == null ? 200 : 206, proxied.getResponseCode());
                return VideoProxyServerTest.body(proxied);
            }
        }));
    }

    @Test
    public void masterPushesTheVideoTheSlavePlaysThenASecondOne() throws Exception {
        joined();
        final RangeVideoServer server = new RangeVideoServer(1_300_000, false);
        // another size, so other bytes
        final RangeVideoServer second = new RangeVideoServer(1_300_001, false);
        try {
            final String url = server.url();
            // B downloads nothing itself: every block comes from A
            b.service.getTransferManager().setMode(0);
            binder(b).startCaching(url, url, false);

            assertArrayEquals(server.video, play(url, null));
            // B's cache records the whole span, 0 to length - 1, as received over Bluetooth.
            assertTrue(b.service.getDiskCache().getBluetoothRanges(url).containsRange(0, server.video.length - 1));

            // then a second video: A sends its metadata too
            binder(b).startCaching(second.url(), second.url(), false);
            // The range header is inclusive: 600000-650000 is 50,001 bytes, so the copy ends at
            // the exclusive index 650_001.
            assertArrayEquals(Arrays.copyOfRange(second.video, 600_000, 650_001), play(second.url(), "bytes=600000-650000"));
        } finally {
            server.close();
            second.close();
        }
    }

    @Test
    public void masterThatFinishedItsVideoFetchesAndPushesEveryBlockOfTheSlavesNext() throws Exception {
        joined();
        final RangeVideoServer first = new RangeVideoServer(600_000, false);
        final RangeVideoServer next = new RangeVideoServer(1_300_000, false);
        try {
            b.service.getTransferManager().setMode(0);
            binder(a).startCaching(first.url(), first.url(), false);
            // A finishes its own first video before B asks for the next one.
            await(() -> a.service.getDiskCache().isComplete(first.url()));

            binder(b).startCaching(next.url(), next.url(), false);
            await(() -> b.service.getDiskCache().getBluetoothRanges(next.url()).containsRange(0, 1_299_999));
            // At 512,000-byte blocks, 1,300,000 bytes give three GETs (0-511999, 512000-1023999,
            // 1024000-1299999), so each block was fetched from the host exactly once.
            assertEquals(3, next.gets().size());
        } finally {
            first.close();
            next.close();
        }
    }

    @Test
    public void slaveGetsTheMetadataOfAVideoTheMasterIsDownloadingThoughItComesBeforeTheAnswer() throws Exception {
        joined();
        final RangeVideoServer server = new RangeVideoServer(1_300_000, false);
        try {
            final String url = server.url();
            b.service.getTransferManager().setMode(0);
            // Holds each GET for 300 ms, so A is still downloading when B asks.
            server.setDelay(300);
            binder(a).startCaching(url, url, false);
            // Waits until A has the video's metadata, but not its blocks.
            await(() -> a.service.getDiskCache().getTag(url) != null);

            // A's metadata reaches B, and B's output thread takes it up, before A's answer to B's request
            final BluetoothConnection link = ReflectionHelpers.getField(b.service, "activePeer");
            Radio.readFirst(a.adapter.getAddress(), 21, () -> {
                // Waits in 10 ms steps, for up to 20 s, until B's link has an empty command queue
                // and its output thread is no longer RUNNABLE.
                long end = System.currentTimeMillis() + 20000;
                while ((!link.commandQueue.isEmpty() || link.outputThread.getState() == Thread.State.RUNNABLE)
                        && System.currentTimeMillis() < end)
                    LockSupport.parkNanos(10_000_000);
            });
            binder(b).startCaching(url, url, false);
            assertArrayEquals(server.video, play(url, null));
        } finally {
            server.close();
        }
    }
}
