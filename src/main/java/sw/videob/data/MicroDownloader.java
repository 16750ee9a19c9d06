package sw.videob.data;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import sw.videob.BoostService;
import sw.videob.CacheListener;
import sw.videob.DiskCache;
import sw.videob.bluetooth.BluetoothConnection;
import sw.videob.data.db.SecondaryDownloader;
import sw.videob.bluetooth2.PeerEventListener;
import sw.videob.util.AppLogger;
import sw.videob.util.NetworkUtils;
import sw.videob.parser.YouTubeResolver;

/**
 * Splits the current video into 512,000-byte blocks and feeds them to a primary and a secondary
 * pool of download threads. Block lists are touched under blockLock.
 */
public class MicroDownloader
{
	//Constants indicating usage mode
	public final static int 	   NONE					= 0x00;
	/**
	 * Modes are compared by equality everywhere and never tested as bit flags, although
	 * BT_OPPORTUNISTIC equals WIFI_ONLY | BT_WIFI_ONLY.
	 */
	public final static int       WIFI_ONLY			= 0x01;
	public final static int       BT_WIFI_ONLY			= 0x02;
	public final static int       OPPORTUNISTIC_ONLY	= 0x04;
	public final static int       BT_OPPORTUNISTIC		= 0x03;  
	
	public static boolean dualEnabled    		= false;
	
	/**
	 * Shared by all threads of one kind. Any successful read resets it to 500 ms, and each failed
	 * block doubles it up to 4000 ms. A primary failure after 4000 ms ends the download. Each
	 * download starts at 500 ms.
	 */
	static AtomicLong primaryBackoff   			= new AtomicLong(500);
	static AtomicLong secondaryBackoff 			= new AtomicLong(500);
	
	/**
	 * Tracks the measured connection speeds
	 */
	static LinkedList<Double> speedSamples = new LinkedList<Double>();
	/**
	 * Guards speedSamples, which holds at most the four latest Wi-Fi throughput estimates.
	 */
	static Object speedLock                = new Object();
	
	
	/**
	 * Static, so one monitor slot is shared by all downloaders. Starting a new monitor interrupts
	 * the old one.
	 */
	private static Thread monitorThread    = null;
	
	/**
	 * Duration of the video being played, in milliseconds (0 until the player reports it)
	 */
	static double videoDurationMillis          = 0.0d;
	
	
	public static String          baseUrl		                  = "http://localhost/";
	
	/**
	 * Reference to service
	 */
	BoostService                  service;
	
	/**
	 * Keep tracks of various stuff related to currently downloaded video
	 */
	StreamFetcher  tracker;
	
	/**
	 * Downloader used by the secondary threads
	 */
	SecondaryDownloader     reader;
	
	/**
	 * Blocks reserved for immediate download
	 */
	LinkedList<Integer>           pendingBlocks;
	
	/**
	 * Blocks of the sliding download window
	 */
	LinkedList<Integer>           urgentBlocks;
	
	/**
	 * The currently active download session
	 */
	DownloadSession		  activeSession;
	
	/**
	 * The mode under which the MicroDownloader is running.
	 */
	int  mode                    = MicroDownloader.BT_WIFI_ONLY;
	
	
	/**
	 * Tracks whether the file is downloaded to storage or cache directory
	 */
	boolean 					  toStorage = false;

	/**
	 * State variables.
	 */
	boolean                       stopped = false;
	/**
	 * Guards stopped. The start methods check it and launch threads while holding this lock, so a
	 * concurrent stop cannot slip in between.
	 */
	private Object                stateLock = new Object();

	
	/**
	 * List of download threads
	 */
	private Set<DownloadThread>   primaryThreads = new HashSet<DownloadThread>();
	/**
	 * Each pool gets DownloadThread.DEFAULT_CONNECTION_COUNT threads. Secondary threads always use
	 * the MOBILE connection type.
	 */
	private Set<DownloadThread>   secondaryThreads = new HashSet<DownloadThread>();
	
	/**
	 * Used as monitor for thread coordination
	 */
	Object                        threadLock = new Object();
	
	/**
	 * Downloader block monitor
	 */
	Object                        blockLock  = new Object();
	
	/**
	 * How many primary threads are alive.
	 */
	int                           primaryCount      = 0;
	
	/**
	 * How many alternative threads are alive.
	 */
	int                           secondaryCount   = 0;
	
	/**
	 * How big is a the sliding window.
	 */
	private int                   blockCount;
	
	
	/**
	 * All listeners
	 */
	private PeerEventListener connectionListener = new MicroDownloaderPeerListener (this);
	private CacheListener trackerListener    = new MicroDownloaderCacheListener(this);
	private FetchListener blockListener      = new FetchListener(this);
	
	/**
	 * List of sessions.
	 */
	HashMap<BluetoothConnection, DownloadSession> sessions = new HashMap<BluetoothConnection, DownloadSession>();
	
	/**
	 * Sets the duration of the video being played, in milliseconds
	 * @param durationMillis
	 */
	public static void setVideoDuration(double durationMillis) {
	    videoDurationMillis = durationMillis;
	}
	
	/**
	 * Get the connection type to be used for transmitting the block
	 * @param context
	 * @return
	 */
	public static int connectionType(Context context)
	{
	    // Primary threads re-evaluate this before every block, so a network change takes effect at
	    // the next block.
	    return NetworkUtils.isWifiConnected(context) ? DownloadThread.WIFI : DownloadThread.MOBILE;
	}
	
	/**
	 * Fills the download window starting at the given block.
	 * @param queuedBlock
	 */
	final void queueBlocks (int queuedBlock)
	{
		// Local copy, because stopDownload can set tracker to null from another thread.
		StreamFetcher stream = tracker;
		if (stream != null) synchronized(blockLock) {
			/**
			 * Drop blocks before the window
			 */
			while ((urgentBlocks.peek() != null) && (urgentBlocks.peek() < queuedBlock))
				urgentBlocks.poll();

			int minBlock = queuedBlock;
			// Index of the last block. A 1,300,000-byte video gives blocks 0 to 2.
			int maxBlock = (int)(stream.getVideoSize() / 512000L);
			// The window holds blockCount blocks from queuedBlock, capped at the last block. For
			// example, queuedBlock 10 with blockCount 50 ends at 59.
			int endBlock = minBlock + blockCount - 1;
			if (endBlock >= maxBlock)
				endBlock = maxBlock;
			//Downloads to storage queue the whole file
			if (!toStorage)
				maxBlock = endBlock;
			
			//Clear blocks beyond the window
			while ((urgentBlocks.peekLast() != null) && (urgentBlocks.peekLast() > maxBlock))
				urgentBlocks.pollLast();
			
			boolean added = false;
			
			// urgentBlocks stays an ascending run without gaps. After the trims above it lies
			// within minBlock..maxBlock, so extending from its first and last entries fills the
			// window without duplicates.
			if (urgentBlocks.size() > 0) {
				for (int start = urgentBlocks.peekFirst() - 1; 
						 start >= minBlock; start--) { 
					urgentBlocks.offerFirst(start);
					added = true;
				}
				for (int start = urgentBlocks.peekLast() + 1; 
						 start <= maxBlock; start++) { 
					urgentBlocks.offerLast(start);
					added = true;
				}
			}
			else {
				for (int start = minBlock; start <= maxBlock; start++) {
					urgentBlocks.offerLast(start);
					added = true;
				}
			}
			
			// Wake idle threads only when there is new work.
			if (added)
				blockLock.notifyAll();
		}
	}
	
	public MicroDownloader (BoostService service)
	{
	    this.service  = service;
	    // The window spans about half the cache. A 102,400,000-byte cache gives 100 blocks of
	    // 512,000 bytes.
	    blockCount    = (int)(DiskCache.getMaxSize() / 1024000L);
	}
	
	/**
	 * Returns the session for the connection, creating it if needed.
	 * @param handle
	 * @return
	 */
	DownloadSession sessionFor (BluetoothConnection handle) {
	    DownloadSession session = null;
	    // One session per connection. It is created under the sessions lock, so concurrent callers
	    // share the same one.
	    synchronized (sessions) {
	        session = sessions.get(handle);
	        if (session == null) {
	            session = new DownloadSession(this, handle);
	            sessions.put(handle, session);
	        }
	    }
	    
	    return session;
	}
	
	/**
	 * Starts downloading the URL of the last session that holds one,
	 * or notifies the service that no session has a URL.
	 */
	void resumeSessionDownload ()
	{
	    // HashMap order is unspecified, so when several sessions hold a URL, which one is picked
	    // is arbitrary.
	    DownloadSession pending = null;
	    synchronized (sessions) {
	        for (DownloadSession session : sessions.values())
	            if (session.getUrl() != null)
	                pending = session;
	    }
	    
	    if (pending == null) {
	        service.onNoPendingSession();
	    }
	    else {
	        // The session URL goes in as the source. The second argument is a fixed string.
	        startDownload(pending.getUrl(), "shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.NO_PERSONALIZED_URI", false);
	        activeSession = pending;
	        service.onSessionResumed();
	    }
	}
	
	/**
	 * Refills the download window from the first block.
	 * @param block
	 */
	private void restartWindow (int block)
	{
	    queueBlocks(0);
	}
	
	/**
	 * Drops the active session.
	 * @param session
	 */
	private void releaseSession (DownloadSession session)
	{
	    activeSession = null;
	}
	
	/**
	 * Adds listeners and initializes shared state.
	 */
	public final void init ()
	{
	    service.getDiskCache().addListener(trackerListener);
	    service.getBluetoothManager().setListener(connectionListener);
	    // queueBlocks, requestUrgentRange and startDownload dereference these lists, so init must
	    // run before any of them.
	    synchronized (blockLock) {
	        pendingBlocks =  new LinkedList<Integer> ();
	        urgentBlocks  =  new LinkedList<Integer> ();
	    }
	}
	
	/**
	 * Change mode of download.
	 * @param mode
	 */
	public final void changeMode (int mode)
	{
	    // Only toggles between WIFI_ONLY and BT_OPPORTUNISTIC. In BT_WIFI_ONLY, or for any other
	    // pair, the call does nothing.
	    if (this.mode == MicroDownloader.BT_WIFI_ONLY)
	        return;
	    
	    if (mode == MicroDownloader.BT_OPPORTUNISTIC &&
	               this.mode == MicroDownloader.WIFI_ONLY) {
	        
	        // Threads start before the mode changes. startSecondaryThreads does nothing without a
	        // reader or after a stop.
	        startSecondaryThreads();
	        this.mode = MicroDownloader.BT_OPPORTUNISTIC;
	    }
	    else if (mode == MicroDownloader.WIFI_ONLY &&
	               this.mode == MicroDownloader.BT_OPPORTUNISTIC) {
	        stopSecondaryThreads();
	        this.mode = MicroDownloader.WIFI_ONLY;
	    }
	}
	
	/**
	 * Marks a block that a peer advertised as being downloaded.
	 */
	final void markBlockQueued (String url, int block)
	{
		StreamFetcher stream = tracker;
		// Only advertisements for the active URL count. State 3 marks a block a peer reported, and
		// complete blocks (state 1) keep their state. The window transfer in DownloadThread only
		// takes blocks in state 0, so marked blocks are discarded from the window.
		if ((stream != null) && 
			 stream.hasVideoSize() && url != null &&
			 getActiveUrl() != null && url.equals(getActiveUrl()))
		{
			//Ignore blocks outside the video.
			if (block < 0 || block > (int)(stream.getVideoSize() / 512000L))
			    return;
			
			//Do not mess up with already downloaded parts.
			if (stream.getChunkState(block) != 1) 
			    stream.setChunkState(block, 3);
		}
	}
	
	public final void onDataWritten (String url, long start, long end)
	{
		StreamFetcher stream = tracker;
		if ((stream != null) && 
			 stream.hasVideoSize() && url != null &&
			 getActiveUrl() != null && url.equals(getActiveUrl()))
		{
			// Moves the window start to the block holding the first written byte. For example,
			// start 1,100,000 is block 2.
			int startBlock = (int)(start / 512000L);
			queueBlocks(startBlock);
		}
	}
	
	/**
	 * Starts download of a video.
	 * @param source
	 * @param url
	 */
	public final synchronized void startDownload (String source, String url, boolean toStorage)
	{
		// All guards run before stopDownload, so a rejected request leaves the current download
		// running. The cache check is skipped for storage downloads, which still need the storage
		// copy.
		if (mode == MicroDownloader.NONE) {
			AppLogger.error(MicroDownloader.class, "Download mode is NONE. Not starting MicroDownload.");
			return;
		}
		
		if (service.getStorage().isComplete(source)) {
			AppLogger.error(MicroDownloader.class, "Video already complete in storage. Not starting MicroDownload.");
			return;
		}
			
		if (!toStorage && service.getDiskCache().isComplete(source)) {
			AppLogger.error(MicroDownloader.class, "Video already complete in cache. Not starting MicroDownload.");
			return;
		}
		
		if ((getActiveUrl() != null) && getActiveUrl().equals(source) && (this.toStorage || !toStorage)) {
			AppLogger.error(MicroDownloader.class, "Video is already being download.");
			return;
		}
		
		this.toStorage = toStorage;
		stopDownload();
		
		AppLogger.error(MicroDownloader.class, "Start Download: " + source);
		
		reader    = null;
		
		// Cleared only after stopDownload, so the thread start methods accept again. cancel leaves
		// it set.
		synchronized(stateLock) {
			stopped = false;
		}
		
		synchronized (blockLock) {
			pendingBlocks.clear();
			urgentBlocks.clear();
		}
		
		// The tracker is created last, so getActiveUrl stays null until setup is done. Threads are
		// not started here; startDownloadThreads does that.
		tracker = new StreamFetcher(service);
		tracker.setListener(blockListener);
		tracker.updateUri(source, url);
		
		speedSamples.clear();
		videoDurationMillis = 0.0d;
		primaryBackoff.set(500);
		secondaryBackoff.set(500);
	}
	
	/**
	 * Terminate downloads, but does not clear the request queue.
	 */
	public final synchronized void cancel ()
	{
		// Set before stopping, so no start method launches threads during or after the stop.
		synchronized(stateLock) {
			stopped = true;
		}
		
		stopDownload();
	}
	
	/**
	 * Broadcasts block advertisement messages to active sessions.
	 */
	final void broadcastBlock (int block)
	{
	    String url = getActiveUrl();
	    // The session lock is held while advertising, so no session is added mid-broadcast.
	    if (url != null) synchronized(sessions) {
	        for (DownloadSession session : sessions.values())
	            session.advertiseBlock(url, block);
	    }
	}
	
	/**
	 * Gives up the urgent range: its unfinished blocks leave the reserved queue and go back to the
	 * front of the window. requestUrgentRange keeps one range reserved at a time.
	 */
	public final void cancelRange (String url, long start, long end)
	{
		if (url != null && url.equals(getActiveUrl())) {
			requeuePending();
			queueBlocks((int)(start / 512000L));
		}
	}
	
	/**
	 * Ends the download of this tracker after its server stopped answering. Termination waits for
	 * every download thread, so it runs on a thread of its own, and only while the tracker is
	 * still current.
	 */
	final void terminateFailed (final StreamFetcher stream)
	{
		new Thread(new Runnable() {
			public void run() {
				synchronized (MicroDownloader.this) {
					if (tracker == stream && stream != null)
						terminateAndBroadcast();
				}
			}
		}).start();
	}
	
	/**
	 * Reserves the blocks of the requested byte range for immediate download.
	 * @param url
	 * @param start
	 * @param end
	 */
	public final void requestUrgentRange (String url, long start, long end)
	{
		AppLogger.error(MicroDownloader.class, "Requested urgent range: " + start + ":" + end);
		
		boolean added = false;
		StreamFetcher stream = tracker;
		if ((stream != null) && stream.hasVideoSize() && url != null 
			 && getActiveUrl() != null && url.equals(getActiveUrl()))
		{	
			// end is inclusive, so it is clamped to the last byte of the video.
			if (end > stream.getVideoSize() - 1)
				end = stream.getVideoSize() - 1;
			// Empties the reserved queue first, so an earlier urgent range loses its priority. Its
			// unfinished blocks go back to state 0.
			requeuePending();
			
			/**
			 * Pickup the blocks corresponding to offsets and put them
			 * into a new urgent queue that we finish before continuing a
			 * sequential download.
			 */
			int startBlock    = (int)(start / 512000L);
			// Example: start 600,000 and end 1,100,000 reserve blocks 1 and 2.
			int endBlock      = (int)(end   / 512000L);
			synchronized (blockLock) {
				for (int block = startBlock; block <= endBlock; block++)
				{
					// Blocks already fetched (1) or in flight (2) are not fetched again.
					if (stream.hasVideoSize() && stream.hasChunk(block)
							&& stream.getChunkState(block) != 1 && stream.getChunkState(block) != 2) {
						stream.setChunkState(block, 0);
						pendingBlocks.offer(block);
						added = true;
						AppLogger.error(MicroDownloader.class, "Added urgent block " + block + " to the reserved queue");
					}
				}
				
				// queueBlocks re-enters blockLock, which Java monitors allow. The window then
				// resumes right after the range.
				if (added)
					blockLock.notifyAll();
				
				//Put the following block in the rear of the urgent queue
				queueBlocks(endBlock + 1);
			}
		}
	}
	
	/**
     * Starts the download threads for the current mode.
     */
    final synchronized void startDownloadThreads ()
    {
    	// Primary threads start whenever a tracker exists and no stop is pending, even if the
    	// checks below fail.
    	startPrimaryThreads();
        
        if ((tracker == null) || (tracker.getVideoUrl() == null) || 
        		   (tracker.getUri() == null)) 
            return;
                        
        switch (mode) {
        case MicroDownloader.WIFI_ONLY:
            //No additional threads for this connection
            break;
            
        case MicroDownloader.BT_OPPORTUNISTIC:
        case MicroDownloader.OPPORTUNISTIC_ONLY:
            
        	// Both the secondary threads and the monitor need this reader. Without one, neither
        	// starts.
        	reader = SecondaryDownloader.createFetcher(
        			tracker.getVideoUrl(), tracker.getCurrentUrl());
            
            
        	if (reader != null && mode == MicroDownloader.BT_OPPORTUNISTIC)
        		startSecondaryThreads();
        	
        	if (reader != null && mode == MicroDownloader.OPPORTUNISTIC_ONLY)
        		startSmartDualMonitor();
            break;
        }
    }
    
    /**
     * Starts the smart dual monitoring thread
     */
    private synchronized void startSmartDualMonitor() {
    	// Runs only for OPPORTUNISTIC_ONLY downloads to the cache.
    	if (mode != MicroDownloader.OPPORTUNISTIC_ONLY || toStorage) {
			AppLogger.error(MicroDownloader.class,"NOT starting smart dual monitoring threads.");
			AppLogger.error(MicroDownloader.class, "Download To storage = " + toStorage);
    		return;
    	}
    	
    	AppLogger.error(MicroDownloader.class,"Starting smart dual monitoring threads...");
    	
    	// Replaces any earlier monitor, which is interrupted.
    	if (monitorThread != null) {
    		monitorThread.interrupt();
    		monitorThread = null;
    	}

    	monitorThread = new Thread(new SmartDualMonitor(this));
    	monitorThread.setName("Smart Dual Monitoring Thread");
    	monitorThread.start();
    }
    
    /**
     * Start primary download threads.
     */
    private synchronized void startPrimaryThreads ()
    {
    	if (tracker == null)
    		return;
    	
    	synchronized (stateLock) {
    		if (stopped)
    			return;
    		
    		synchronized (threadLock) {
    			primaryThreads.clear();
    			// The count is reset before launch. Each thread decrements it exactly once on
    			// exit, and stopPrimaryThreads waits for that.
    			primaryCount = 0;
    			for (int i = 0; i < DownloadThread.DEFAULT_CONNECTION_COUNT; i++)
	        	{
	            	DownloadThread thread = new DownloadThread(this, false);
	                thread.start();
	                primaryThreads.add(thread);
	                primaryCount++;
	        	}
    		}
    	}
        
    	AppLogger.error(MicroDownloader.class,"Started primary download threads");
    }
    
    /**
     * Start secondary download threads.
     */
    final synchronized void startSecondaryThreads ()
    {
    	if (tracker == null)
    		return;
    	
    	if (reader == null) {
    		AppLogger.error(MicroDownloader.class,"Failed to start secondary download threads");
    		return;
    	}
    	
    	synchronized (stateLock) {
    		if (stopped) {
    			AppLogger.error(MicroDownloader.class,"Cancel starting SecondaryThreads is the download is stopped");
    			return;
    		}

    		// Same counting rule as the primary pool; stopSecondaryThreads waits for this count to
    		// reach zero.
    		secondaryThreads.clear();
    		secondaryCount = 0;
    		synchronized (threadLock) {
		    	for (int i = 0; i < DownloadThread.DEFAULT_CONNECTION_COUNT; i++)
	    		{
	    			DownloadThread thread = new DownloadThread(this, true);
	    	        thread.start();
	    	        secondaryThreads.add(thread);
	    	        secondaryCount++;
	    		}
    		}
    	}
    	
    	AppLogger.error(MicroDownloader.class,"Started secondary (cellular) download threads");
    	
    }
    
    /**
     * Cancel all running download threads.
     */
    final void stopDownload ()
    {	
    	/**
         * STOP PERSONALIZATION OPERATIONS.
         */
    	if (StreamFetcher.isPersonalizing()) {
	        // Personalization and URL resolution are cancelled, then polled every 500 ms.
	        // Interrupts are ignored, so this blocks until both finish.
	        StreamFetcher.cancel();
	        
	        //Join personalization process.
	        while (StreamFetcher.isPersonalizing()) {
				try {
					Thread.sleep(500);
				} 
				catch (InterruptedException e) {}
	        }
    	}
    	/**
    	 * CANCEL SECONDARY URL RESOLUTIONS
    	 */
    	if (SecondaryDownloader.isResolving()) {
    		SecondaryDownloader.cancelAll();
    		
    		while (SecondaryDownloader.isResolving()) {
				try {
					Thread.sleep(500);
				} 
				catch (InterruptedException e) {}
	        }
    	}
        
        // Both pools are stopped while holding this monitor, so no synchronized start method can
        // add threads in between. tracker is cleared only after both pools reported back.
        synchronized (this) {
        	sw.videob.data.db.StreamFetcher.cancelAllRequests();
        	
	        if (reader != null)
	            reader.abortAll();
	        if (monitorThread != null) {
	        	monitorThread.interrupt();
	        	monitorThread = null;
	        }
	        
	        /**
	         * Disconnect all download threads. Start by synchronizing
	         * on lock to make sure they're not in waiting method.
	         */
	        stopPrimaryThreads();
	        stopSecondaryThreads();
	    }
	    
	    //Release resources
	    tracker = null;
	    AppLogger.error(MicroDownloader.class, "MicroDownload terminated.");
    }
    
    /**
     * Stop primary download threads.
     */
    private synchronized void stopPrimaryThreads ()
    {
    	synchronized (threadLock)
        {
    		// Threads get the stop flag and an interrupt. The 500 ms wait timeout rechecks the
    		// count even if a notify is missed.
    		for (DownloadThread thread : primaryThreads)
                thread.requestStop();
    		
    		//We do not join threads; we wait until all of them reported back.
            while (primaryCount != 0) {
            	try 
            	{
					threadLock.wait(500);
				} 
            	catch (InterruptedException e1) {}
            }
        }
    	AppLogger.error(MicroDownloader.class, "Primary download threads terminated.");
    }
    
    /**
     * Stop secondary download threads.
     */
    private synchronized void stopSecondaryThreads ()
    {
    	synchronized (threadLock)
        {
    		for (DownloadThread thread : secondaryThreads)
                thread.requestStop();
    		
    		//We do not join threads; we wait until all of them reported back.
            while (secondaryCount != 0) {
            	try 
            	{
					threadLock.wait(500);
				} 
            	catch (InterruptedException e1) {}
            }
        }
    	AppLogger.error(MicroDownloader.class, "Secondary download threads terminated.");
    }
    
    /**
     * Put the pending blocks back in the ready state. 
     * We must be careful not to mess with already downloaded 
     * parts and part being fetched.
     */
    private void  requeuePending()
    {
    	StreamFetcher stream = tracker;
    	if (stream != null) synchronized(blockLock) {
            // Empties the reserved queue. Blocks not yet complete return to state 0, the state
            // threads take blocks from.
            while (pendingBlocks.peekLast() != null) {
            	int block = pendingBlocks.pollLast(); 
            	
            	//Put back the state to a pending value.
            	if (stream.hasVideoSize() && !stream.isChunkComplete(block)) {
            		stream.setChunkState(block, 0);
            	}
            }
    	}
    }

    /**
     * Stops the current download.
     */
    public final void pause ()
    {
    	stopDownload ();
    }
    

	/**
	 * Returns the URL of the current download, or null.
	 * @return
	 */
	public final String getActiveUrl()
	{
		// Local copy, since stopDownload may null tracker between the check and the call.
		StreamFetcher tracker = this.tracker;
		return (tracker == null) ? null : tracker.getVideoUrl();
	}
	
	public final synchronized String getDownloadUrl()
	{
		StreamFetcher tracker = this.tracker;
		return (tracker == null) ? null : tracker.getVideoUrl();
	}
	
	/**
	 * Tests if downloader does not handle any URL.
	 * @return
	 */
	public final boolean isIdle ()
	{
	    // True from stopDownload until the next startDownload creates a tracker.
	    return (tracker == null);
	}
	
	/**
	 * Broadcasts that downloads terminated, and terminates
	 * current download.
	 */
	public final void terminateAndBroadcast ()
	{
	    // Set before stopping, so no pool restarts during termination.
	    synchronized (stateLock) {
	        stopped = true;
	    }
	    
	    // Local copy, because stopDownload sets tracker to null.
	    StreamFetcher stream = tracker;
	    stopDownload();
        service.sendBroadcast(new Intent("shoelacewireless.videobee.BoostService.DOWNLOAD_TERMINATED_INTENT"));
        
        if ((Build.VERSION.SDK_INT == 9 ||
                Build.VERSION.SDK_INT == 10) && stream != null && stream.getVideoUrl() != null && 
                YouTubeResolver.isGoogleVideoHost(stream.getUri().getHost()) &&
                (mode == MicroDownloader.BT_OPPORTUNISTIC || 
                mode == MicroDownloader.OPPORTUNISTIC_ONLY))
            NetworkUtils.disableMobileDataIfConnected(service);
	}
	
	public final void setMode (int mode)
	{
		// Values outside the five modes are ignored. Unlike changeMode, this starts or stops no
		// threads.
		if (mode == MicroDownloader.BT_OPPORTUNISTIC || 
			mode == MicroDownloader.BT_WIFI_ONLY ||
			mode == MicroDownloader.OPPORTUNISTIC_ONLY || 
			mode == MicroDownloader.WIFI_ONLY ||
			mode == MicroDownloader.NONE) {
			
			this.mode = mode;
		}
	}
	
	public final int getMode () {
		return mode;
	}
	
	public final BluetoothConnection getHandle ()
	{
	    return activeSession != null ? activeSession.getHandle() : null;
	}
	
	public final String getSessionUrl()
	{
		return activeSession != null ? activeSession.getUrl() : null;
	}
	
	public final boolean hasActiveThreads ()
	{
	    // The start methods fill both sets while holding stateLock.
	    synchronized (stateLock) {
	        for (DownloadThread thread : primaryThreads)
	            if (thread.isBusy())
	                return true;
	        
	        for (DownloadThread thread : secondaryThreads)
	            if (thread.isBusy())
	                return true;
	    }
	    
	    return false;
	}
	
	/**
	 * Returns size of current download, or -1.
	 * @return
	 */
	public final long getFileSize() {
		// -1 when no download is set up. Local copy, since stopDownload may null tracker.
		StreamFetcher tracker = this.tracker;
		return (tracker == null) ? -1 : tracker.getVideoSize();
	}
	
	/**
	 * True if the file is also downloaded to storage
	 * @return
	 */
	public final boolean isToStorage() {
		return toStorage;
	}
}
