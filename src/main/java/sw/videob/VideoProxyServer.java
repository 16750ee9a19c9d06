/*
 * Runs a local proxy listener: start binds a loopback socket and launches AcceptThread, and stop
 * closes that socket, which ends the accept loop, and then closes and forgets every client in
 * connections. running, serverSocket, connectionsLock and connections are package fields that
 * AcceptThread reads and writes.
 */
package sw.videob;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

public class VideoProxyServer {

    boolean running;
    ServerSocket serverSocket;
    private Thread acceptThread;
    Object connectionsLock = new Object();
    ArrayList<VideoProxyClient> connections = new ArrayList<VideoProxyClient>();
    long rangeStart = 0;
    long position = 0;
    BoostService service;
    public static boolean enabled = false;

    public VideoProxyServer(BoostService service) {
        super();
        this.service = service;
    }

    public final void start() {
        if (!running) {
            running = true;
            try {
                this.serverSocket = new ServerSocket(0, 1,
                        (InetAddress.getByName("127.0.0.1")));
                this.acceptThread = new AcceptThread(this);
                this.acceptThread.start();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public final void stop() {
        if (running) {
            running = false;
            try {
                this.serverSocket.close();
            } catch (IOException e) {
                
            }
            this.closeConnections();
        }
    }

    public final void closeConnections() {
        synchronized (this.connectionsLock) {
            for (VideoProxyClient s : this.connections) {
                s.close();
            }
            this.connections.clear();
        }
    }

    /**
     * Valid only after start has created serverSocket.
     */
    public final int getPort() {
        return this.serverSocket.getLocalPort();
    }

    public final long getRangeStart() {
        return this.rangeStart;
    }

    public final long getPosition() {
        return this.position;
    }
}
