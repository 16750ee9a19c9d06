/*
 * A thread that listens on one service UUID and accepts incoming RFCOMM connections in a loop
 * until shutdown. Each accepted socket is handled by the owner's current mode. Outside MASTER and
 * QUICK_CONNECT it is closed. In QUICK_CONNECT, and only on a listener built with quickConnect, it
 * is closed and an outbound connection is started through QuickConnectTask. Otherwise the peer's
 * name is recorded and the socket is wrapped in a new BluetoothConnection handed to
 * owner.service.addPeer. shutdown sets a flag and closes the server socket, so a blocked accept
 * throws and run ends.
 */
package sw.videob.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import sw.videob.util.AppLogger;

final class PeerListener extends Thread {
    GroupRegistry owner;
    private BluetoothServerSocket serverSocket;
    private BluetoothSocket clientSocket;
    private UUID serviceUuid;
    private AtomicBoolean stopping;
    private boolean quickConnect;

    PeerListener(GroupRegistry owner,String serviceUUID, boolean quickConnect){
        this.owner=owner;
        this.quickConnect=quickConnect;
        this.serviceUuid=UUID.fromString(serviceUUID);
        stopping=new AtomicBoolean(false);
    }
    /**
     * Closing the server socket is what unblocks a pending accept; the flag alone would only be
     * seen after the next connection.
     */
    public final void shutdown(){
        stopping.set(true);
        try{
            if(serverSocket!=null)
                serverSocket.close();
        }catch(IOException e1){
            AppLogger.logException(GroupRegistry.class,"Error while trying to close bluetooth mServerSocket (shutdown PeerListener)",e1);
        }

    }
    @Override
    public final void run() {
        setName("PeerListener@" + serviceUuid);
        try {
            // Registers an insecure service record named "videobee" for this listener's UUID; if
            // that fails the thread just ends.
            serverSocket = owner.adapter.listenUsingInsecureRfcommWithServiceRecord("videobee", serviceUuid);

        } catch (IOException e3) {
            AppLogger.logException(GroupRegistry.class, "Error while listening for incoming connection", e3);
            return;
        }
        try {

            while (!stopping.get()) {
                clientSocket = serverSocket.accept();
                // shutdown may happen while accept is blocked, so a connection that arrives
                // afterwards is closed instead of used.
                if (stopping.get()) {
                    clientSocket.close();
                    return;
                }
                // only connect if I'm a master
                BluetoothDevice dev;
                if (owner.mode == ConnectionMode.MASTER || owner.mode == ConnectionMode.QUICK_CONNECT) {
                    // A quick-connect peer is not kept as the incoming socket; it is reconnected
                    // from this side on a separate thread.
                    if(quickConnect && owner.mode==ConnectionMode.QUICK_CONNECT){
                        dev=clientSocket.getRemoteDevice();
                        clientSocket.close();
                        (new Thread(new QuickConnectTask(this, dev))).start();
                    }else{
                        String remoteDevName=clientSocket.getRemoteDevice().getName();
                        // A device with no readable name is recorded with an empty name.
                        if(remoteDevName==null)
                            remoteDevName="";
                        // The signature suffix for the peer's address is stripped from its name;
                        // for example, if the suffix were "-xy", the name "Tab-xy" would be stored
                        // as "Tab".
                        if(remoteDevName.endsWith(owner.service.computeSignatureSuffix(clientSocket.getRemoteDevice().getAddress()))){
                            remoteDevName=remoteDevName.substring(0,remoteDevName.length()-owner.service.computeSignatureSuffix(clientSocket.getRemoteDevice().getAddress()).length());
                        }

                        GroupRegistry.peerNames.put(clientSocket.getRemoteDevice().getAddress(),remoteDevName);
                        BluetoothConnection connection = new BluetoothConnection();
                        // The connection is not started here; addPeer receives it with only its
                        // socket and streams set.
                        connection.setSocket(clientSocket);
                        owner.service.addPeer(connection);
                    }
                } else {
                    clientSocket.close();
                }
            }
            serverSocket.close();
            return;
        } catch (IOException e2) {
            try {
                if (clientSocket != null)
                    clientSocket.close();
            } catch (IOException e1) {
                AppLogger.logException(GroupRegistry.class, "Error while trying to close bluetooth mSocket", e1);
            }
            try {
                if (serverSocket != null)
                    serverSocket.close();
            } catch (IOException e1) {
                AppLogger.error(GroupRegistry.class, "Error while tryting to close bluetooth mServerSocket");
            }
        }
    }

}
