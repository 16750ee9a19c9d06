/*
 * Robolectric shadow for BluetoothAdapter that lets several simulated phones share one radio. The
 * default adapter is whichever phone Radio.current() names. Opening an insecure RFCOMM listener
 * records the server socket in Radio.servers under this adapter's address and service UUID, so a
 * dialling socket can find it. Discovery walks Radio.phones and announces every other enabled
 * adapter, sending its broadcasts through the discovering phone's own Context.
 */
package sw.videob.radio;

// Stands in for the Bluetooth radio (see Radio): each phone's adapter, its listening records, and
// discovery, which finds every other enabled phone.

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Map;
import java.util.UUID;

@Implements(BluetoothAdapter.class)
public class RadioAdapterShadow extends ShadowBluetoothAdapter {
    @RealObject
    private BluetoothAdapter adapter;

    /**
     * When no phone is current, the stock shadow's adapter is returned, so tests that never
     * register phones still get an adapter.
     */
    @Implementation
    protected static BluetoothAdapter getDefaultAdapter() {
        BluetoothAdapter phone = Radio.current();
        return phone != null ? phone : ShadowBluetoothAdapter.getDefaultAdapter();
    }

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
        // The socket comes from the stock shadow and is recorded under the same key that
        // RadioSocketShadow.connect() builds from the remote address and UUID.
        BluetoothServerSocket socket = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
        Radio.servers.put(Radio.key(adapter.getAddress(), uuid), socket);
        return socket;
    }

    @Implementation
    @Override
    protected boolean startDiscovery() {
        super.startDiscovery();
        // An adapter with no registered Context falls back to the test application, so discovery
        // broadcasts still go somewhere.
        Context context = Radio.phones.get(adapter);
        if (context == null)
            context = RuntimeEnvironment.getApplication();
        for (Map.Entry<BluetoothAdapter, Context> phone : Radio.phones.entrySet()) {
            BluetoothAdapter other = phone.getKey();
            // The identity comparison skips the discovering adapter itself, and disabled phones
            // are not found. Each found device gets the other phone's name copied onto its shadow,
            // so receivers reading the device name see that phone's name.
            if (other != adapter && other.isEnabled()) {
                BluetoothDevice device = adapter.getRemoteDevice(other.getAddress());
                ((ShadowBluetoothDevice) Shadow.extract(device)).setName(other.getName());
                context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            }
        }
        // The finished broadcast follows all ACTION_FOUND broadcasts in the same call, so
        // discovery has already ended when true is returned.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return true;
    }
}
