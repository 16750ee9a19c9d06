package sw.videob.radio;

// Stands in for the Bluetooth radio (see Radio): closing a server socket ends a pending accept(),
// as on a phone.

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

import java.io.IOException;

@Implements(BluetoothServerSocket.class)
public class RadioServerSocketShadow extends ShadowBluetoothServerSocket {
    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        Radio.offer(this, Shadow.newInstanceOf(BluetoothSocket.class));
    }
}
