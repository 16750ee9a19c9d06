/*
 * Carries typed commands over one RFCOMM socket to a peer, which is either accepted through
 * setSocket or dialed through connect, and start must follow either one. Each frame is a type byte
 * (0 for a request, 1 for an answer) and an int request id; a request then adds a command type
 * byte and the payload. Outgoing commands go through a priority queue that the output
 * HandlerThread drains, while an input thread reads frames, queues incoming requests and wakes
 * callers waiting in pendingRequests. Writes are serialized on the output stream's monitor, and
 * disconnect closes the socket, wakes waiters, stops the output looper and notifies listeners.
 */
package sw.videob.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import sw.videob.util.AppLogger;
import sw.videob.util.BackgroundThread;
import sw.videob.util.ChunkedOutputStream;

public class BluetoothConnection {
	public static boolean enabled=false;
	/**
	 * Shared by every connection; set only around the blocking socket.connect call, and read by
	 * SocketPokeTask to decide whether to close a stalled attempt.
	 */
	static AtomicBoolean socketConnected=new AtomicBoolean(false);
	
	BluetoothSocket socket;
	DataOutputStream output;
	

	/**
	 * Keyed by command type byte; registerCommand fills both maps together, and InputReader and
	 * QueuedCommand read them.
	 */
	HashMap<Byte,CommandFactory> commandFactories;
	HashMap<Byte,CommandHandler> commandHandlers;
	
	/**
	 * Ordered by QueuedCommand.compareTo: lowest priority number first, then earliest queued time.
	 */
	PriorityBlockingQueue<QueuedCommand> commandQueue;
	HandlerThread outputThread;
	Handler outputHandler;
	/**
	 * Monitor used by waitForQueue; it is notified at each poll by ProcessQueueTask and on
	 * disconnect.
	 */
	Object queueLock=new Object();
	Runnable processQueue=new ProcessQueueTask(this);
	private Runnable pingTask=new PingTask(this);
	private Runnable inputReader=new InputReader(this);
	
	/**
	 * Outgoing commands keyed by request id, so that an answer frame can find the command to fill
	 * and wake.
	 */
	ConcurrentMap<Integer,Command> pendingRequests;
	
	private Thread inputThread;
	
	private boolean stopped=false;
	private boolean disconnected=false;
	/**
	 * Guarded by the output monitor and incremented once per request frame, so ids run 0, 1, 2 and
	 * wrap to negative after Integer.MAX_VALUE.
	 */
	private int requestId=0;
	private LinkedList<ConnectionListener> listeners=new LinkedList<ConnectionListener>();

	
	public BluetoothConnection(){
        commandFactories=new HashMap<Byte, CommandFactory>();
        commandHandlers=new HashMap<Byte, CommandHandler>();   


		commandQueue=new PriorityBlockingQueue<QueuedCommand>();
        pendingRequests=new ConcurrentHashMap<Integer,Command>();
        registerCommand(PingCommand.COMMAND_TYPE, new PingCommandFactory(this), new NoOpCommandHandler(this));
	}

    /**
     * Writes one request frame. If the command requires an answer and ignoreAnswer is false, it
     * then waits on the command until InputReader notifies after reading the answer or disconnect
     * wakes it. Returns true only when no answer is still outstanding, and returns false when
     * output has not been opened yet.
     */
    final boolean writeCommand(Command c, boolean ignoreAnswer){
        int reqId=0;
        try{
			synchronized(c){
				if(output==null)
					return false;
				synchronized(output){
					if(disconnected)
						return false;
					c.awaitingAnswer=true;
					c.sentTime=SystemClock.elapsedRealtime();
					// add to the pending request before writing (avoids troubles on the peer side that would process too quickly our request)
					pendingRequests.put(requestId, c);
					
					output.write(0);
					output.writeInt(requestId);
					output.write(c.getType());
					c.writePayload(output); 
					output.flush();
                    reqId=requestId;
					requestId++;
				}
				try{
					// Waiting releases c's monitor, which InputReader needs in order to read the
					// answer, clear awaitingAnswer and notify.
					if(c.requiresAnswer() && !ignoreAnswer)
						c.wait();
					else
						c.awaitingAnswer=false;
				}catch(InterruptedException e){
					AppLogger.error(BluetoothConnection.class,"Interrupted while writing command");
					return false;
				}
				// With ignoreAnswer the entry is kept, so a later answer frame (as for pings)
				// still finds its command and InputReader does not fail on it.
				if(!ignoreAnswer)
					pendingRequests.remove(reqId);
			}
        }catch(IOException e){
		    if("Transport endpoint is not connected".equals(e.getMessage())){
		        AppLogger.error(BluetoothConnection.class,"Cannot execute request because we disconnected");
		    }else{
		        AppLogger.logException(BluetoothConnection.class,"Error executing request", e);
		    }
		    return false;
		}
		// If the command is still awaiting an answer here, the wake came without one (for example
		// from disconnect), and closing the socket also ends the input thread.
		if(c.awaitingAnswer){
		    try{
                socket.close();
            }catch(IOException e){
                // ignore
            }
		}
		return !c.awaitingAnswer;
	}

	/**
	 * If this fails the connection is marked disconnected, so start will only notify listeners.
	 */
	private void openStreams() {
        try {
            output = new DataOutputStream(new ChunkedOutputStream(socket.getOutputStream(), 1000));
        } catch (IOException e) {
            if (socket != null)
                try {
                    socket.close();
                } catch (IOException e1) {
                }
            disconnected = true;
        }
    }

	private void notifyListeners() {
		// Listeners are called on a copy, outside the lock, so a callback can add listeners
		// without blocking or breaking the loop.
		LinkedList<ConnectionListener> copy = new LinkedList<ConnectionListener>();
		synchronized (listeners) {
			copy.addAll(listeners);
		}
		for (ConnectionListener l : copy)
			l.onDisconnected(this);
	}
	
	/**
	 * Blocks until the next poll by ProcessQueueTask or until a disconnect; it checks no
	 * condition, so the first such notify releases it.
	 */
	public final void waitForQueue() throws InterruptedException{
		synchronized(queueLock){
			queueLock.wait();
		}
	}
	/**
	 * Each type can be registered once; the constructor already takes PingCommand's type 10, so
	 * registering 10 again throws.
	 */
	public final void registerCommand(byte commandType, CommandFactory factory, CommandHandler handler) {
		if(commandFactories.containsKey(commandType))
			throw new RuntimeException("Command type "+commandType+" already registered");
		commandFactories.put(commandType,factory);
		commandHandlers.put(commandType,handler);
	}

	/**
	 * Only the first socket is kept, and none is kept after a disconnect.
	 */
	public final synchronized void setSocket(BluetoothSocket acceptedSocket){
		if(socket==null && !disconnected){
			socket=acceptedSocket;
			openStreams();
		}
	}
	/**
	 * Tries each service UUID in order. Each attempt is guarded by a SocketPokeTask that closes
	 * the socket if connect still blocks after 3000 ms, and each failure is followed by a 1000 ms
	 * sleep. For a bonded device, a failure on the first UUID removes the bond by reflection and
	 * restarts once from index 0, so 3 UUIDs give at most 4 attempts. If every attempt fails, the
	 * connection is marked disconnected.
	 */
	public final synchronized void connect(String address) {
		if (!disconnected && socket == null) {
			BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice device = mAdapter.getRemoteDevice(address);
			boolean alreadyKnownAddress=false;
			for(BluetoothDevice dev:mAdapter.getBondedDevices()){
				if(dev.getAddress().equals(device.getAddress()))
				    alreadyKnownAddress=true;
			}
			BluetoothSocket socket = null;
			for (int i = 0; i < GroupRegistry.serviceUuids.length; i++) {
				String uuid = GroupRegistry.serviceUuids[i];
				if (disconnected)
					return;
				try {
					socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(uuid));
                    socketConnected.set(false);
                    // closes the socket if the connection attempt is still pending after the delay
                    new Handler(BackgroundThread.getInstance().getLooper()).postDelayed(new SocketPokeTask(this, socket), 3000);
					socket.connect();
                    socketConnected.set(true);
					break;
				} catch (IOException e) {
					String msg=e.getMessage();
					// the bonding may be invalid: remove it and retry from the first uuid
					if(alreadyKnownAddress && i==0){
						AppLogger.error(getClass(),"Failed to connect, maybe the bonding is invalid, let's try to remove it");
                        try{
                            device.getClass().getMethod("removeBond").invoke(device);
                        }catch(Exception e2){
                            AppLogger.logException(BluetoothConnection.class,"Unable to remove bond",e2);
                        }
						i=-1; // -1 because we are going to go for instance 0, since we removed bonding
                        alreadyKnownAddress=false;
					}else {
						if (msg != null && msg.equals("Connection refused")) {
							AppLogger.error(BluetoothConnection.class, "Connection refused by peer, trying next uuid");
						} else if (msg != null && msg.equals("Service discovery failed")) {
							AppLogger.error(BluetoothConnection.class, "Service discovery failed, trying next uuid");
						} else {
							AppLogger.logException(BluetoothConnection.class, "Unable to connect to peer, trying next uuid", e);
						}
						if(socket!=null){
							try{
								socket.close();
							}catch(IOException e2){
								AppLogger.error(BluetoothConnection.class,"Error reseting socket to null");
							}
						}
						socket=null;
					}
                    try{
                        Thread.sleep(1000);
                    }catch(Exception e2){
                        AppLogger.error(BluetoothConnection.class,"Interrupted while sleepign between connection attempts");
                    }
				}
			}

			if (socket == null) {
				disconnected = true;
				return;
			}

			this.socket = socket;
			openStreams();
		}
	}
	
	public final void addListener(ConnectionListener l){
		synchronized(listeners){
			listeners.add(l);
		}
	}
	/**
	 * Queues a command that needs no answer so the output thread can send it. Commands with
	 * priority 0 are always queued, and others only while fewer than 3 are waiting. Returns false
	 * if the queue is full or the output thread has stopped; in the second case the command stays
	 * queued. start must have run first, because outputThread is dereferenced.
	 */
	public final boolean sendAsync(Command c){
		if(c.requiresAnswer())
			throw new RuntimeException("Cannot write asynchronously a command that requires an answer (command "+c+")");
		
		QueuedCommand qc=new QueuedCommand(this,c);
	
		if(c.getPriority()==PingCommand.COMMAND_PRIORITY || commandQueue.size()<3){
            // The queued time breaks ties between commands of equal priority.
            c.markQueued();
			commandQueue.add(qc);
			if(outputThread.isAlive()){
				outputHandler.post(processQueue);
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Without a usable socket, listeners are told of a disconnect at once, and a second call after
	 * a successful start does nothing. The first ping is due PING_DELAY (2000 ms) after start.
	 */
	public final synchronized void start(){
		if(socket==null || disconnected){
			notifyListeners();
			return;
		}
		if(inputThread!=null)
			return; // ignore
		outputThread = new HandlerThread("Output for "+socket.getRemoteDevice().getAddress());
		outputThread.start();
		outputHandler=new Handler(outputThread.getLooper());
		outputHandler.postDelayed(pingTask,PingCommand.PING_DELAY);
		
		inputThread=new Thread(inputReader);
		inputThread.setName("Input for "+socket.getRemoteDevice().getAddress());
		inputThread.start();
	}
	
	/**
	 * Time of the last answer frame read, in elapsedRealtime milliseconds; PingTask skips a ping
	 * while it is recent.
	 */
	long lastReceivedTime;
	
	/**
	 * Blocks until the answer arrives or the connection drops. It is refused on the output thread,
	 * because waiting there would stop queue draining and pings.
	 */
	public final boolean sendRequest(Command c){
		if(Thread.currentThread()==outputThread)
			throw new RuntimeException("Cannot wait answer from process thread (command "+c+")");
		return writeCommand(c,false);
	}

	/**
	 * Holding the output monitor makes the socket close and the disconnected flag atomic with
	 * frame writes, so no writeCommand starts after this, and every waiter in pendingRequests is
	 * woken and returns false.
	 */
	public final void disconnect(){
		synchronized(output){
			try{
				socket.close();
			}catch(IOException e){
				// ignore
			}
			disconnected=true;
			for(Command c:pendingRequests.values()){
                synchronized(c){
                    c.notify();
                }
            }
		}
		// Quitting the looper stops both the ping task and queue processing; sendAsync then sees a
		// dead thread and returns false.
		if(outputThread!=null){
            if(outputThread.getLooper()!=null){
	            if(outputThread.isAlive()){
	                outputThread.getLooper().quit();
	            }
			}
		}
		notifyListeners();
		// Queued commands are dropped, and waitForQueue callers are released.
		commandQueue.clear();
		
		synchronized(queueLock){
			queueLock.notifyAll();
		}
	}
	/**
	 * Same limit of 3 that sendAsync applies to commands whose priority is not 0.
	 */
	public final boolean isQueueAvailable(){
		return commandQueue.size()<3;
	}
	public final String getAddress(){
		return socket.getRemoteDevice().getAddress();
	}
	public final boolean isDisconnected(){
		return disconnected;
	}
}
