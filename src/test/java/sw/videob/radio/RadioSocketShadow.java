/*
 * Robolectric shadow for BluetoothSocket that connects simulated phones in process. A dialling
 * socket looks up the listening server socket by remote address and UUID. It builds two Radio.Pipe
 * objects, creates the accepted peer socket with the pipes crossed, and hands that peer to the
 * server through Radio.offer. A dialling socket is one with a service record UUID and no pipes
 * yet. Streams and close act on the pipes once they exist and fall back to the stock shadow
 * otherwise.
 */
package sw.videob.radio;

// Stands in for the Bluetooth radio (see Radio): a socket that dials an address and service
// record is handed to the server socket listening there, and the two are joined by pipes.

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class RadioSocketShadow extends ShadowBluetoothSocket {
    @RealObject
    private BluetoothSocket socket;
    /**
     * Pipe this socket reads from. It stays null until connect() sets it on a dialler or the
     * dialler sets it on the accepted peer, and a non-null value stops connect() from dialling
     * again.
     */
    private Radio.Pipe in;
    /**
     * Pipe this socket writes to; it is always set together with in.
     */
    private Radio.Pipe out;

    @Implementation
    @Override
    protected void connect() throws IOException {
        ParcelUuid uuid = ReflectionHelpers.getField(socket, "mUuid");
        if (uuid != null && in == null) { // a dialling socket (accepted ones have no record)
            BluetoothServerSocket server = Radio.servers.get(Radio.key(socket.getRemoteDevice().getAddress(), uuid.getUuid()));
            ShadowBluetoothServerSocket serverShadow = server == null ? null : Shadow.extract(server);
            // The connection is refused when nothing listens on that address and UUID, or when the
            // listener's stock shadow reports closed. That closed flag is read by reflection.
            if (serverShadow == null || (boolean) ReflectionHelpers.getField(serverShadow, "closed"))
                throw new IOException("Connection refused");
            // The dialler's own adapter is the default adapter, which the adapter shadow resolves
            // to the current phone. The accepted socket's remote device is this phone, carrying
            // its name.
            BluetoothAdapter own = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice self = own.getRemoteDevice(own.getAddress());
            ((ShadowBluetoothDevice) Shadow.extract(self)).setName(own.getName());
            in = new Radio.Pipe(socket.getRemoteDevice().getAddress());
            out = new Radio.Pipe(own.getAddress());
            BluetoothSocket accepted = Shadow.newInstanceOf(BluetoothSocket.class);
            ReflectionHelpers.setField(accepted, "mDevice", self);
            RadioSocketShadow other = Shadow.extract(accepted);
            // The pipes are crossed: what the dialler writes through out is what the accepted
            // socket reads through in, and the reverse.
            other.in = out;
            other.out = in;
            Radio.offer(serverShadow, accepted);
        }
        // The stock connect still runs for both kinds of socket, after the peer has been offered.
        super.connect();
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return in != null ? in.in : super.getInputStream();
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return out != null ? out.out : super.getOutputStream();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        // A socket offered when a server socket closes has no pipes, so in is checked first.
        // Because in and out are set together, that check covers out as well.
        if (in != null) {
            in.close();
            out.close();
        }
    }
}
