package sw.videob.data;

import android.os.Process;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

import sw.videob.util.AppLogger;

/**
 * Downloads blocks of the current video, either over the
 * primary connection or through the secondary downloader.
 */
final class DownloadThread extends Thread
{	
	private boolean                secondary         = false;
	private int                    connectionType;
	
	/**
	 * Set when the thread is asked to stop
	 */
	private AtomicBoolean          stopRequested;
        
	/**
	 * True if thread actively fetches blocks.
	 */
	private AtomicBoolean          busy;
        
	/**
	 * Number of threads started per connection type.
	 */
	public final static int DEFAULT_CONNECTION_COUNT = 2;
	
	/**
	 * Owning downloader.
	 */
	private MicroDownloader        owner;
	/**
	 * Values used for connectionType. Secondary threads always use MOBILE.
	 */
	public  final static int WIFI   = 0x2;
	public  final static int MOBILE = 0x1;
	
	public DownloadThread (MicroDownloader owner, boolean secondary)
	{
		super();
		this.owner       = owner;
		this.secondary   = secondary;
            
		stopRequested = new AtomicBoolean(false);
		busy          = new AtomicBoolean(false);
		
		// Primary threads follow the current network here and again before every block.
		if (!this.secondary) {
            connectionType = MicroDownloader.connectionType(owner.service);
		}
		else {
			connectionType = MOBILE;
	    }
	}
	
	public final boolean isBusy ()
	{
	    return busy.get();
	}
	
	/**
	 * Requests from the thread to stop
	 */
	public final void requestStop ()
	{
		// The interrupt wakes the thread from blockLock.wait or a backoff sleep, and the flag then
		// ends the loop.
		stopRequested.set(true);
	    this.interrupt();
	}
	
	/**
	 * Takes blocks from the queues and downloads them until
	 * a stop is requested.
	 */
	public final void run ()
    {
		// Each thread decrements its pool's count exactly once, either from the idle wait or after
		// the main loop. It then notifies threadLock so the stop methods can return.
		Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
		Thread.currentThread().setName("MicroDownload Thread");
		
		while (!stopRequested.get()) 
        { 
			//Wait until a block is queued.
			synchronized (owner.blockLock) {
				// Idle waits time out after 1000 ms, so a stop request is seen even without a
				// notify.
				while ((owner.pendingBlocks.size() == 0) && 
					   (owner.urgentBlocks.size()  == 0))
				{
					try
					{
						/**
						 * Exit if a stop was requested.
						 */
						synchronized (owner.threadLock) {
							// Lock order here is blockLock, then threadLock. Code holding
							// threadLock must not take blockLock.
							if (stopRequested.get())
						    {
								synchronized (owner.threadLock) {
									/**
									 * Just notify that we're done.
									 */
									if (secondary)
									    owner.secondaryCount--;
									else
									    owner.primaryCount--;
									owner.threadLock.notifyAll();
								}
						    	return; 
						    }
						}
						
						// busy is cleared only while idle, so hasActiveThreads reports true from a
						// block start until the queues run dry.
						busy.set(false);
	    				owner.blockLock.wait(1000);
					}
					catch (InterruptedException e) {}
				}
			}
                
            /**
             * Still ready for fetching a block, get the 
             * appropriate block index.
             */
            StreamFetcher stream   = owner.tracker;
            
            Integer index = null;
            int pendingSize = 0;
            
            synchronized (owner.blockLock) {
            	pendingSize = owner.pendingBlocks.size();
            }
            
            //Transfer a block from the window queue when nothing is pending
            synchronized (owner.blockLock) {
            	// With nothing reserved, move at most one window block. Entries not in state 0
            	// (complete, in progress or advertised by a peer) are discarded. The chosen block
            	// is advertised to peers before it is queued.
            	if (pendingSize == 0) {
            		int  transferCount = 0;
            		while (owner.urgentBlocks.peek() != null && 
                		     transferCount <= 0) 		
                    {
            			Integer block = owner.urgentBlocks.poll();
            			if (stream != null && stream.getChunkState(block) == 0) {
            				owner.broadcastBlock(block);
        					owner.pendingBlocks.offer(block);
        					transferCount++;
            			}
                    }
            		
            		if (transferCount > 0)
            			owner.blockLock.notifyAll();
            	}
            }
            
            synchronized (owner.blockLock) {
	            index = owner.pendingBlocks.poll();
            }
            
            // Another thread may have taken the block in the meantime.
            if (index == null)
            	continue;
            
            
            busy.set(true);
            
            //Skip blocks that are ready or already being downloaded
            if ((stream != null) && (stream.getChunkState(index) != 1) && 
            		                 (stream.getChunkState(index) != 2))
            {
            	if (stopRequested.get())
            		break;
            	
            	try 
            	{                   
            		if (secondary)
            			connectionType = MOBILE;
            		else connectionType = MicroDownloader.connectionType(owner.service);
            		
            		long connectionTime = SystemClock.elapsedRealtime();
            		int blockIndex      = index;
            		int networkType     = connectionType;
            		
            		/**
            		 * Download a block. Return value is length of chunk.
            		 * Blocks continue downloading until completion
            		 */
            		stream = owner.tracker;
            			// Re-read because a stop may have cleared the tracker while this thread
            			// waited.
            			if (stream != null)
                        {               			
                        	stream.setChunkState(blockIndex, 2);
                        		
                        	// The byte range is inclusive and clamped to the last byte. Block 2 of
                        	// a 1,300,000-byte video covers 1,024,000 to 1,299,999, which is
                        	// 276,000 bytes.
                        	long start          = 512000L * blockIndex;
                        	long end            = start + 512000L - 1;
                        	
                        	
                        	//Never exceed the file size.
                        	if (end > stream.getVideoSize() - 1)
                        		end = stream.getVideoSize() - 1;
                        	
                        	int length = (int)(end - start + 1);
                        	
                        	if (length >= 0)
                        	{
                        	byte block[] = new byte[length];
                        	
                        	/**
                        	 * Fetch through the secondary downloader or
                        	 * from the video URI.
                        	 */
                        	int chunkRead = 0;
                        	
                        	//Download the block fully and entirely
                        	while (chunkRead < block.length)
                        	{
                        		// Each read fills the buffer from offset 0 and is written at the
                        		// current start, which then advances by the bytes read.
                        		int read = 0;
                        		if (secondary) { 
                        			read = owner.reader.download(start, end, block, 0);
                        		}
                        		else {
                        			read = sw.videob.data.db.StreamFetcher.downloadRange(stream.getUri(), 
                                        start, end, block, 0, networkType);
                        		}
                        		
                        		/**
                        		 * Check errors first.
                        		 */
                        		if (read == 0 || read == -1) {
                        			// 0 or -1 ends this attempt. The block is requeued and retried
                        			// below.
                        			if (secondary)
                        				AppLogger.error(MicroDownloader.class, "Secondary download thread failure for block:  " 
                        						 + blockIndex);
                        			else AppLogger.error(MicroDownloader.class, "Primary download thread failure for block: " 
				               			 + blockIndex);
                        			break;
                        		}
                        		
                        		/**
                        		 * Reset the backoffs on a successful transfer.
                        		 */
                        		if (read > 0) {
                        			if (secondary)
                        				MicroDownloader.secondaryBackoff.set(500);
                        			else MicroDownloader.primaryBackoff.set(500);
                        		
                        			// Always written to the cache, and to storage too for storage
                        			// downloads, tagged with the network used.
                        			owner.service.getDiskCache().write(owner.getActiveUrl(), start, read, block, 0, networkType);
                        			if (owner.toStorage) {
                        				owner.service.getStorage().write(owner.getActiveUrl(), start, read, block, 0, networkType);
                        			}

                        			chunkRead += read;
                        			start += read;
                        		}	
                        	}
                        	
                        	// Only a fully read block is marked complete (state 1).
                        	if (chunkRead == block.length)
                        		stream.setChunkState(blockIndex, 1);

                        	if (chunkRead < block.length) {
                        		
                        		//Put the block back in front of the queue
                        		if (stream.getChunkState(blockIndex) != 1) 
                        		{
                        			// Goes back to the front with state 0, unless another thread
                        			// finished it meanwhile.
                        			stream.setChunkState(blockIndex, 0);
                        			synchronized (owner.blockLock) {
                        				owner.pendingBlocks.offerFirst(blockIndex);
                        				owner.blockLock.notifyAll();
                        			}
                        		}
                        		
                        		//Back off before retrying; a stop request skips the increase
                        		retry: {
                        		if (secondary) {
                        			// Sleeps backoff / 500 steps of 500 ms, checking for a stop
                        			// each step. It then doubles the shared backoff up to 4000 ms:
                        			// 500, 1000, 2000, 4000 over successive failures.
                        			long backoff   = MicroDownloader.secondaryBackoff.get() / 500;
                        			for (int step = 0; step < backoff; step++) {
                        				if (stopRequested.get())
                        					break retry;
                    					sleep(500);
                        			}
                        			backoff  = MicroDownloader.secondaryBackoff.get() << 1;
	                        		if (backoff > 4000)
	                        			backoff = 4000;
	                        		MicroDownloader.secondaryBackoff.set(backoff);
                        		}
                        		else {
	                        		long backoff   = MicroDownloader.primaryBackoff.get() / 500;
	                        		for (int step = 0; step < backoff; step++) {
	                        			if (stopRequested.get())
	                        				break retry;
	                					sleep(500);
	                        		}
	                        		backoff  = MicroDownloader.primaryBackoff.get() << 1;
	                        		// A failure after the longest wait means the server is gone.
	                        		if (backoff > 4000) {
	                        			backoff = 4000;
	                        			owner.terminateFailed(stream);
	                        		}
	                        		MicroDownloader.primaryBackoff.set(backoff);
                        		}
                        		}
                        	}
                        	/**
                        	 * Wait between transfers while more than two
                        	 * blocks wait to be pushed to peers.
                        	 */
                        	else if (owner.activeSession != null) {
    							// After a full block while a session is active, pause in 100 ms
    							// steps as long as more than two blocks wait to be pushed.
    							while (owner.service.getBluetoothManager().getBlockCount() > 2) 
    								sleep(100);
    						}
                        	}
                        }
                        
                         
                        long connectionTimeDelay = SystemClock.elapsedRealtime() - connectionTime;
                        
                        // Sampled only for Wi-Fi. The elapsed time includes any backoff or
                        // throttling above.
                        if (connectionType == WIFI)
                        {
	                        //Estimate throughput from the block transfer time
	                                        
	                        double rate =
	                                4.096E09 / connectionTimeDelay;
	                                        
	                        rate *= 2 * 0.75;
	                        
	                        synchronized (MicroDownloader.speedLock) {
	                        	// Keeps only the four latest samples.
	                        	if (MicroDownloader.speedSamples.size() == 4)
	                        		MicroDownloader.speedSamples.pollFirst();
	                        	MicroDownloader.speedSamples.addLast(rate);
	                        }
                        }
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
		
		// Exit after a stop seen in the main loop. This decrements once, matching the idle-wait
		// exit.
		synchronized (owner.threadLock) {
			//Just notify that we're done.
			if (secondary)
			    owner.secondaryCount--;
			else
			    owner.primaryCount--;
			owner.threadLock.notifyAll();
		}
    }
	
}
