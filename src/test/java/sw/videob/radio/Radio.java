package sw.videob.radio;

// Stands in for the Bluetooth radio between the phones of a test: with the shadows in this package
// (see @Config(shadows = ...)), a socket that dials an address and service record reaches the
// server socket the phone with that address listens on, and what one side writes the other reads.
// Each phone is a BluetoothAdapter of its own; the phone a thread acts for (and so the adapter
// BluetoothAdapter.getDefaultAdapter() gives it) is inherited by the threads it starts.

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.AttributionSource;
import android.content.Context;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

public final class Radio {
    /** Listening server sockets by "address/uuid". */
    static final Map<String, BluetoothServerSocket> servers = new ConcurrentHashMap<>();
    /** Each phone's adapter and the context its discovery results are broadcast in. */
    static final Map<BluetoothAdapter, Context> phones = new ConcurrentHashMap<>();
    private static final InheritableThreadLocal<BluetoothAdapter> current = new InheritableThreadLocal<>();
    /** Frames held back from one phone (see readFirst). */
    private static volatile Hold hold;

    private Radio() {
    }

    /** A new phone: an enabled adapter with this address, whose broadcasts go to context. */
    public static BluetoothAdapter newPhone(String address, Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.createAdapter(AttributionSource.myAttributionSource());
        ShadowBluetoothAdapter shadow = Shadow.extract(adapter);
        shadow.setAddress(address);
        shadow.setEnabled(true);
        phones.put(adapter, context);
        return adapter;
    }

    /** The current thread, and the threads it starts from now on, act for this phone. */
    public static void actAs(BluetoothAdapter adapter) {
        current.set(adapter);
    }

    static BluetoothAdapter current() {
        return current.get();
    }

    /**
     * What the phone at this address writes from now on is held back until it writes a request of
     * this command type. That request is read first; when the reader comes back for more, first
     * runs, and then the held frames and those written meanwhile follow in their order. Answers to
     * pings are not held.
     */
    public static void readFirst(String from, int type, Runnable first) {
        hold = new Hold(from, type, first);
    }

    private static final class Hold {
        final String from;
        final int type;
        final Runnable first;
        final List<byte[]> held = new ArrayList<>();
        /** The pipe the request went through. */
        Pipe passed;

        Hold(String from, int type, Runnable first) {
            this.from = from;
            this.type = type;
            this.first = first;
        }
    }

    public static void reset() {
        hold = null;
        servers.clear();
        phones.clear();
        current.remove();
    }

    /** One direction of a link, written by the phone at address from. */
    static final class Pipe {
        private final String from;
        private final LinkedList<byte[]> chunks = new LinkedList<>();
        private int pos;
        private boolean closed;

        Pipe(String from) {
            this.from = from;
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (Pipe.this) {
                    if (closed)
                        throw new IOException("Broken pipe");
                    byte[] chunk = Arrays.copyOfRange(b, off, off + len);
                    Hold h = hold;
                    // a request frame starts 0, request id (4 bytes), command type; a ping's answer is 1, id
                    if (h != null && h.from.equals(from) && !(len == 5 && chunk[0] == 1)) {
                        if (h.passed != null || len < 6 || chunk[0] != 0 || chunk[5] != h.type) {
                            h.held.add(chunk);
                            return;
                        }
                        h.passed = Pipe.this;
                    }
                    chunks.add(chunk);
                    Pipe.this.notifyAll();
                }
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                Hold h;
                synchronized (Pipe.this) {
                    h = hold != null && hold.passed == Pipe.this && chunks.isEmpty() ? hold : null;
                }
                if (h != null) {
                    h.first.run();
                    synchronized (Pipe.this) {
                        hold = null;
                        chunks.addAll(h.held);
                    }
                }
                synchronized (Pipe.this) {
                    while (chunks.isEmpty()) {
                        if (closed)
                            return -1;
                        try {
                            Pipe.this.wait();
                        } catch (InterruptedException e) {
                            throw new InterruptedIOException();
                        }
                    }
                    byte[] chunk = chunks.getFirst();
                    int n = Math.min(len, chunk.length - pos);
                    System.arraycopy(chunk, pos, b, off, n);
                    pos += n;
                    if (pos == chunk.length) {
                        chunks.removeFirst();
                        pos = 0;
                    }
                    return n;
                }
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };
    }

    /** Hands a socket to whoever waits in the server socket's accept(). */
    static void offer(ShadowBluetoothServerSocket server, BluetoothSocket socket) {
        BlockingQueue<BluetoothSocket> sockets = ReflectionHelpers.getField(server, "sockets");
        sockets.offer(socket);
    }

    static String key(String address, UUID uuid) {
        return address + "/" + uuid;
    }
}
