/*
 * Builds and creates a BoostService before each test, takes the binder its onBind returns, and
 * destroys the service afterwards. The tests reach the service the ways the screens do. They call
 * it through that binder in-process, and through a wrapper that hides the local object so every
 * call goes through BoostServiceProxy as a transaction. They also check the broadcasts its methods
 * send and BoostServiceUI, which binds the service and pings it from a watchdog thread.
 */
package sw.videob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import sw.videob.util.Tag;

/**
 * The service as the screens reach it: started and bound, called through the binder proxy a
 * client in another process holds, its broadcasts, and the watchdog's ping.
 */
@RunWith(RobolectricTestRunner.class)
public class BoostServiceTest {
    private static final String URL = "http://127.0.0.1:9/video.mp4";

    private ServiceController<BoostService> controller;
    private IBinder binder;

    @Before
    public void setUp() {
        controller = Robolectric.buildService(BoostService.class).create();
        // onBind is given an Intent naming the service, and the binder it returns is where every
        // test starts.
        binder = controller.get().onBind(new Intent(RuntimeEnvironment.getApplication(), BoostService.class));
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** The binder as another process sees it: no local object, every call a transaction. */
    static IBinder remote(final IBinder binder, final AtomicInteger pings) {
        // queryLocalInterface returning null makes asInterface wrap this binder in a proxy instead
        // of handing back the local object. onTransact forwards each parcel unchanged to the real
        // binder and counts transactions with code 71 into pings, the count
        // watchdogPingsTheBoundService waits on.
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                if (code == 71) pings.incrementAndGet();
                return binder.transact(code, data, reply, flags);
            }
        };
    }

    private interface Call {
        Object on(RemoteBoostService service) throws RemoteException;
    }

    @Test
    public void proxyAnswersLikeTheBinder() throws Exception {
        // asInterface hands the real binder back as itself, while the wrapped one becomes a
        // BoostServiceProxy, so both call paths are covered.
        RemoteBoostService local = BoostServiceStub.asInterface(binder);
        RemoteBoostService proxy = BoostServiceStub.asInterface(remote(binder, new AtomicInteger()));
        assertSame(binder, local);
        assertTrue(proxy instanceof BoostServiceProxy);

        // Gives URL a tag in the disk cache and 10 bytes in storage, so the per-URL queries below
        // have state to report.
        controller.get().getDiskCache().putTag(URL, new Tag(1000, "video/mp4"));
        controller.get().getStorage().write(URL, 0, 10, new byte[10], 0, -1);
        // one-way calls through the proxy run the method of their own name
        proxy.setNickname("Alice");
        // removeVideo runs before all the comparisons, so both sides answer the per-URL queries
        // after it.
        proxy.removeVideo(URL);
        assertEquals("Alice", local.getNickname());

        assertTrue(local.getProxyUri(URL).matches("http://127\\.0\\.0\\.1:\\d+/http%3A%2F%2F127\\.0\\.0\\.1%3A9%2Fvideo\\.mp4"));
        // Answers are compared with equals, so the array from getMasters is wrapped in a List and
        // the download status is reduced to its byte count.
        Call[] calls = {
            s -> s.getProxyUri(URL), s -> s.getHlsProxyUri(URL), s -> s.getNickname(), s -> s.getNickname(),
            s -> s.isMaster(), s -> s.isSlave(), s -> s.isMaster(), s -> s.isSlave(), s -> s.isJoining(),
            s -> s.isGroupHost(), s -> s.isGroupEnabled(), s -> s.isGroupConnected(), s -> s.isQuickConnected(),
            s -> s.isQuickConnecting(), s -> s.getConnectedCount(), s -> s.getGroupMemberCount(),
            s -> s.getGroupPeerCount(), s -> s.getPeerCount(), s -> s.getMasterNickname(), s -> s.getMasterNickname(),
            s -> s.getConnectedNodeName(), s -> s.getBoostingTitle(), s -> s.hasStatistics(),
            s -> s.getMobileDataUsed(), s -> s.getBandwidthSaved(), s -> s.getUploadRate(), s -> s.getGroupTotalRate(),
            s -> s.getWifiSpeed(), s -> s.getMobileSpeed(), s -> s.getGroupSpeed(), s -> s.getMobileSpeed(),
            s -> s.getWifiSpeed(), s -> s.getGroupSpeed(), s -> s.hasActiveDownload(), s -> s.pingService(),
            s -> s.getActiveDownloadUri(), s -> s.isDownloading(URL), s -> s.isPlayable(URL), s -> s.getVideoSize(URL),
            s -> s.getFileSize(URL), s -> s.getContentLength(URL), s -> s.getContentType(URL),
            s -> s.getCurrentVideoSize(), s -> s.getNumberOfDownloads(), s -> s.getLocalStorageSize(),
            s -> s.getDownloadStatus(URL).getDownloadedBytes(), s -> s.getStoredRanges(URL), s -> s.getMobileRanges(URL),
            s -> s.getWifiRanges(URL), s -> s.getBluetoothRanges(URL), s -> s.getVideoLength(URL),
            s -> s.exportVideo(URL, "/nonexistent", "v.mp4"), s -> s.getActiveDownloadStoredBytes(), s -> s.getTotalSize(),
            s -> Arrays.asList(s.getMasters()),
        };
        for (int i = 0; i < calls.length; i++) {
            // Each call runs locally first and then through the proxy; the message holds the index
            // in calls, counted from 0.
            assertEquals("call " + i, calls[i].on(local), calls[i].on(proxy));
        }
    }

    @Test
    public void broadcastsReachTheScreensActions() {
        Application app = RuntimeEnvironment.getApplication();
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {
                "shoelacewireless.videobee.VideoProxyService.CONNECTIONS_CHANGED_INTENT",
                "shoelacewireless.videobee.BoostService.UPDATE_SLAVE_NOTIFICATION_INTENT",
                "shoelacewireless.videobee.BluetoothConnector.MASTER_FOUND_INTENT",
                "shoelacewireless.videobee.BoostService.START_BOOSTING_INTENT",
                "shoelacewireless.videobee.BoostService.STOP_BOOSTING_INTENT",
                "shoelacewireless.videobee.BoostService.MASTER_SCAN_STARTED" }) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        BoostService service = controller.get();
        service.sendConnectionsChanged("Bob", 1);
        service.sendSlaveNotification("Bob");
        service.onMasterFound("Bob's group", "00:11:22:33:44:55");
        service.onSessionResumed();
        service.onNoPendingSession();
        service.startMasterScan();
        // Broadcasts reach a registered receiver through the main looper, so received stays empty
        // until it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // One broadcast per call, in call order, which is what the index-based checks below rely
        // on.
        assertEquals(6, received.size());
        assertEquals("Bob", received.get(0).getStringExtra("shoelacewireless.videobee.BoostService.NAME_EXTRA"));
        assertEquals(1, received.get(0).getIntExtra("shoelacewireless.videobee.BoostService.EVENT_EXTRA", -1));
        // The master-found broadcast carries the address, not the group name, under
        // SLAVE_ADDRESS_EXTRA.
        assertEquals("Bob", received.get(1).getStringExtra("shoelacewireless.videobee.BoostService.MASTER_NAME_EXTRA"));
        assertEquals("00:11:22:33:44:55",
                received.get(2).getStringExtra("shoelacewireless.videobee.VideoProxyService.SLAVE_ADDRESS_EXTRA"));
        assertArrayEquals(new String[] {
                "shoelacewireless.videobee.BoostService.START_BOOSTING_INTENT",
                "shoelacewireless.videobee.BoostService.STOP_BOOSTING_INTENT",
                "shoelacewireless.videobee.BoostService.MASTER_SCAN_STARTED" },
                new String[] { received.get(3).getAction(), received.get(4).getAction(), received.get(5).getAction() });
    }

    @Test
    public void watchdogPingsTheBoundService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtomicInteger pings = new AtomicInteger();
        // Any bindService to BoostService now connects to the counting wrapper, so the watchdog's
        // calls can be counted.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BoostService.class), remote(binder, pings));
        // Idling the main looper delivers the service connection, which is what sets
        // remoteService.
        ServiceController<BoostServiceUI> watchdog = Robolectric.buildService(BoostServiceUI.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(watchdog.get().remoteService);

        // Waits up to 10 seconds without idling the main looper, so the ping has to come from
        // another thread.
        long deadline = System.currentTimeMillis() + 10_000;
        while (pings.get() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        watchdog.destroy();
        assertTrue(pings.get() > 0);
    }

    @Test
    public void watchdogOutlivesAnEmptyPidFileWhenThePingHangs() throws Exception {
        BoostServiceUI ui = Robolectric.buildService(BoostServiceUI.class).create().get();
        new FileWriter(new File(ui.getCacheDir(), "microcast.pid")).close();
        ui.remoteBinder = binder;
        // Both times are negative, before any clock reading, and the ping start comes after the
        // last answered ping: a ping that began long ago and is still open.
        ui.lastPingTime = -20_000;
        ui.pingStartTime = -10_000;
        Thread watchdog = new BoostServiceUI.WatchdogThread(ui);
        watchdog.start();
        Thread.sleep(1500);
        // isAlive is read before the interrupt, so the interrupt cannot change the result.
        boolean alive = watchdog.isAlive();
        watchdog.interrupt();
        assertTrue(alive);
    }
}
