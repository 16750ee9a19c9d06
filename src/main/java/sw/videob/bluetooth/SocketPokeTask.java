/*
 * Delayed guard posted by connect for each attempt; after 3000 ms it closes the attempt's socket
 * if the shared socketConnected flag is still false, which makes a stalled blocking connect throw.
 */
package sw.videob.bluetooth;

import android.bluetooth.BluetoothSocket;

import sw.videob.util.AppLogger;

final class SocketPokeTask implements Runnable {
    private final BluetoothSocket socket;

    SocketPokeTask(BluetoothConnection connection, BluetoothSocket socket){
        this.socket=socket;
    }

    @Override
    public final void run(){
        // The flag is shared by every connection, so the state of a later attempt decides whether
        // this socket is closed.
        if(!BluetoothConnection.socketConnected.get()){
            try{
                socket.close();
            }catch(Exception e){
                AppLogger.error(BluetoothConnection.class,"Error while closing poking socket");
            }
        }
    }
}
