/*
 * Joins two simulated phones over the radio shadows, one accepting on the first GroupRegistry
 * service UUID and one dialling it, and wraps each socket in a BluetoothConnection. One test
 * registers a handler for command type 3 on the accepting side and expects the dialler's request
 * back with the handler's ranges. The other leaves type 3 unregistered and waits for both sides to
 * disconnect.
 */
package sw.videob.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sw.videob.protocol.commands.StartDownloadCommand;
import sw.videob.protocol.commands.StartDownloadFactory;
import sw.videob.radio.Radio;
import sw.videob.radio.RadioAdapterShadow;
import sw.videob.radio.RadioServerSocketShadow;
import sw.videob.radio.RadioSocketShadow;
import sw.videob.util.RangeList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Two links joined over the radio: a request and its answer, and a frame the other side does not
 * know, which ends the link on both sides.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioAdapterShadow.class, RadioSocketShadow.class, RadioServerSocketShadow.class})
public class BluetoothConnectionTest {
    // One count per side, so the await succeeds only after both connections report onDisconnected.
    private final CountDownLatch closed = new CountDownLatch(2);
    private final ConnectionListener onClose = new ConnectionListener() {
        @Override
        public void onDisconnected(BluetoothConnection connection) {
            closed.countDown();
        }
    };

    @After
    public void tearDown() {
        Radio.reset();
    }

    /** Phone A accepts one link on the first service record; phone B dials it. Returns B's end. */
    private BluetoothConnection[] link() throws Exception {
        BluetoothAdapter a = Radio.newPhone("0A:00:00:00:00:01", RuntimeEnvironment.getApplication());
        BluetoothAdapter b = Radio.newPhone("0B:00:00:00:00:02", RuntimeEnvironment.getApplication());
        BluetoothServerSocket server = a.listenUsingInsecureRfcommWithServiceRecord("test", UUID.fromString(GroupRegistry.serviceUuids[0]));
        // From here on the calls act as phone B, so the dial below comes from B.
        Radio.actAs(b);
        BluetoothConnection dialled = new BluetoothConnection();
        dialled.connect(a.getAddress());
        BluetoothConnection accepted = new BluetoothConnection();
        accepted.setSocket(server.accept());
        // Each end reports the address of the phone at the other end.
        assertEquals(b.getAddress(), accepted.getAddress());
        assertEquals(a.getAddress(), dialled.getAddress());
        // Index 0 is A's accepting end; index 1 is B's dialling end.
        return new BluetoothConnection[] {accepted, dialled};
    }

    @Test
    public void requestIsAnsweredAcrossTheLink() throws Exception {
        BluetoothConnection[] ends = link();
        final RangeList cached = new RangeList();
        cached.add(0, 511999);
        // The handler is registered before start, so it is in place when the request arrives; it
        // answers by setting ranges on the received command.
        ends[0].registerCommand((byte) 3, new StartDownloadFactory(), new CommandHandler() {
            @Override
            public void handle(BluetoothConnection connection, Command command) {
                ((StartDownloadCommand) command).ranges = cached;
            }
        });
        ends[0].start();
        ends[1].start();

        StartDownloadCommand request = new StartDownloadCommand("http://127.0.0.1/v.mp4");
        assertTrue(ends[1].sendRequest(request));
        // Once sendRequest returns true, the request object itself holds the answered ranges.
        assertEquals(cached, request.ranges);
    }

    @Test
    public void unknownCommandEndsTheLinkOnBothSides() throws Exception {
        BluetoothConnection[] ends = link();
        ends[0].addListener(onClose);
        ends[1].addListener(onClose);
        ends[0].start();
        ends[1].start();

        // type 3 is not registered on A
        assertFalse(ends[1].sendRequest(new StartDownloadCommand("http://127.0.0.1/v.mp4")));
        // Both sides' disconnects must arrive within 5 seconds.
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        assertTrue(ends[0].isDisconnected());
        assertTrue(ends[1].isDisconnected());
    }
}
