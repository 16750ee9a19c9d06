/*
 * Accept loop for VideoProxyServer, run at background priority: each connection from the server's
 * socket gets a VideoProxyClient that is started and then added to the server's connections under
 * connectionsLock, the same lock closeConnections takes. Any IOException ends the loop, closes the
 * socket and clears running, which lets a later start open a new socket.
 */
package sw.videob;

import java.io.IOException;
import java.net.Socket;

import sw.videob.util.AppLogger;

final class AcceptThread extends Thread {
	private VideoProxyServer server;
	
	public AcceptThread(VideoProxyServer server) {
		super();
		this.server = server;
		this.setName("VideoProxyAccept");
	}
	
	@Override
	public final void run() {
		
	    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		try {
		    
		    VideoProxyClient client;
		    
			// running is checked only between accepts. A blocked accept ends through the
			// IOException raised when stop closes the socket.
			while (server.running) {
			    
                Socket clientSocket = server.serverSocket.accept();
                client = new VideoProxyClient(server, clientSocket, (byte)0);
				client.start();
				synchronized (server.connectionsLock) {
					server.connections.add(client);
				}
			}
			
		} catch (IOException e) {
		    
			try {
            	server.serverSocket.close();
            } catch (IOException e1) {}
			// A close made by stop surfaces as an exception with this message and is not logged;
			// other failures are.
			if (!("Socket closed".equals(e.getMessage()))) {
				AppLogger.logException(getClass(), "Proxy stopped accepting connections", e);
			}
		}
		server.running = false;
	}
}
