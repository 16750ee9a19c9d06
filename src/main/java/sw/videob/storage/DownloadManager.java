package sw.videob.storage;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import sw.videob.BoostService;
import sw.videob.UrlListener;
import sw.videob.util.AppLogger;
import sw.videob.util.RangeList;
import sw.videob.util.Tag;

/**
 * Runs download tasks one at a time in FIFO order on its own handler thread. Cached bytes are
 * copied from the disk cache into storage; the transfer manager fetches the rest, and onUrlWritten
 * reports progress. Every broadcast uses PROGRESS_ACTION, and the event kind is shown by which
 * *_ACTION extra is present.
 */
public class DownloadManager implements UrlListener {

	public static boolean active = false;
	// Broadcast messages for download progress information
	public static String PROGRESS_ACTION = "com.example.com.app.videobee.videodownload.VIDEO_DOWNLOAD_PROGRESS_ACTION";
	public static String STARTED_ACTION = "com.example.com.app.videobee.videodownload.VIDEO_DOWNLOAD_STARTED";
	public static String COMPLETE_ACTION = "com.example.com.app.videobee.videodownload.VIDEO_PROGRESS_COMPLETE";
	public static String CANCEL_ACTION = "com.example.com.app.videobee.videodownload.VIDEO_DOWNLOAD_CANCEL";
	
	public static String URI_EXTRA = "com.example.com.app.videobee.videodownload.VIDEO_PROGRESS_URI_EXTRA";
	public static String DOWNLOADED_BYTES_EXTRA = "com.example.com.app.videobee.videodownload.VIDEO_PROGRESS_DOWNLOADED_BYTES_EXTRA";
	public static String VIDEO_SIZE_EXTRA = "com.example.com.app.videobee.videodownload.VIDEO_PROGRESS_VIDEO_SIZE_EXTRA";
	public static String PERCENTAGE_EXTRA = "com.example.com.app.videobee.videodownload.VIDEO_PROGRESS_PERCENTAGE_EXTRA";
	
	private static String THREAD_NAME = "Download Manager";

	LinkedList<DownloadTask> queue;
	/**
	 * Holds the URLs of the tasks in queue, for the duplicate check in enqueue; both are changed
	 * only while holding this.
	 */
	Set<String> queuedUrls;
	private String currentUrl;
	private Handler handler;
	/**
	 * Shared by the copy loop and onUrlWritten, so the one-second throttle applies to both
	 * together.
	 */
	long lastProgressTime;
	// Do not update UI downloading progress if less than PROGRESS_INTERVAL_MS
	static long PROGRESS_INTERVAL_MS = 1000; 

	BoostService service;
	
	public DownloadManager(BoostService service) {
		this.service = service;
		queue = new LinkedList<DownloadTask>();
		queuedUrls = Collections.synchronizedSet(new HashSet<String>());
		currentUrl = null;
		
		HandlerThread myThread = new HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_DEFAULT);
		myThread.start();
        handler = new Handler(myThread.getLooper());
        
        lastProgressTime = SystemClock.elapsedRealtime();
	}

	/**
	 * For example, "a/b" becomes "a_b".
	 */
	public static String sanitizeName(String name) {
		return name.replace("/", "_");
	}
	
	/**
	 * Expects the head task; it stays at the head until finishDownload removes it.
	 */
	private synchronized void downloadVideo(DownloadTask task) {
		currentUrl = task.url;
		// Broadcast the start event
        Intent intent = new Intent();
        intent.setAction(PROGRESS_ACTION);
    	intent.putExtra(URI_EXTRA, task.url);
        intent.putExtra(STARTED_ACTION, "");
        service.sendBroadcast(intent);
		
		// Carry the cache entry over to storage first
		Tag tag = service.getDiskCache().getTag(task.url);
		if (tag != null) {
			// The tag goes to storage before any bytes are written.
			service.getStorage().setTag(task.url, tag);
		}
		
		int size;
		
		service.getStorage().addListener(this);

		// Check if there is something cached, if so we only need to download the remaining range(s)

		RangeList rangeList = service.getDiskCache().getRanges(task.url);
		
		// Skips the copy when storage already holds bytes 0 to totalSize - 1; for totalSize 1000,
		// that means 0..999.
		if (!service.getStorage().getRanges(task.url).containsRange(0, task.totalSize - 1))
		{
			if (rangeList.rangeCount() > 0)
			{
				for (Map.Entry<Long, Long> entry : rangeList)
				{
					long currentOffset = entry.getKey();
					long rangeEndOffset = entry.getValue();	
					// Copies in 1 MiB chunks until a read returns zero or less, or the offset
					// passes the range's last byte.
					byte[] buf = new byte[1024 * 1024];
					
					do {
						size = service.getDiskCache().read(task.url, currentOffset, buf.length, buf, 0);
						service.getStorage().write(task.url, currentOffset, size, buf, 0, -1);
						currentOffset += size;
						
						long totalDownloaded = service.getStorage().getRanges(task.url).totalLength();
						long totalSize = task.totalSize; 
						
						long currentTime = SystemClock.elapsedRealtime();
						// At most one progress broadcast per PROGRESS_INTERVAL_MS.
						if (currentTime - lastProgressTime >= PROGRESS_INTERVAL_MS) {
							lastProgressTime = currentTime;
							Intent progressIntent = new Intent();
							progressIntent.setAction(PROGRESS_ACTION);
							progressIntent.putExtra(URI_EXTRA, task.url);
							progressIntent.putExtra(DOWNLOADED_BYTES_EXTRA, totalDownloaded);
							progressIntent.putExtra(VIDEO_SIZE_EXTRA, totalSize);
							service.sendBroadcast(progressIntent);
						}
					} while (size > 0 && currentOffset <= rangeEndOffset);
				}
			}
		}
		
		
		// If storage is already complete, finish now; otherwise the transfer manager fetches the
		// rest into task.path.
		if (service.getStorage().getFile(task.url) != null 
				&& service.getStorage().getRanges(task.url).containsRange(0, task.totalSize - 1))
			finishDownload(task.url);
		else {
			service.getTransferManager().startDownload(task.url, task.path, true);
		}
	}
	
	
	/**
	 * Acts only when downloadUrl is at the head of the queue, so repeated or stale calls do
	 * nothing.
	 */
	final synchronized void finishDownload(String downloadUrl) {
		boolean foundDownload = false;
		
		if (!this.queue.isEmpty() && this.queue.peekFirst().url.equals(downloadUrl)) {
			foundDownload = true;
			this.queue.pollFirst();
			this.queuedUrls.remove(downloadUrl);
		}
		
		if (foundDownload) {
			service.getStorage().removeListener(this);
			currentUrl = null;
			
			Intent intent = new Intent();
			intent.setAction(PROGRESS_ACTION);
	    	intent.putExtra(URI_EXTRA, downloadUrl);
			intent.putExtra(COMPLETE_ACTION, "");
			service.sendBroadcast(intent);
	
			// We are done downloading. Ask the transfer manager to stop tracking the video.
			service.getTransferManager().cancel();
			// Posts to the handler, so the next task starts only after this lock is released.
			startNextDownload();
		}
	}
	
	public final void startNextDownload() {
        handler.post(new Runnable() {
            public final void run() {
		        synchronized(DownloadManager.this) {
					// Waits while the queue is empty or a transfer to storage is active; the head is
					// read, not removed.
					if (queue.isEmpty() || (service.getTransferManager().isToStorage()
							&& service.getTransferManager().getActiveUrl() != null)) return;
					DownloadTask task = queue.peekFirst();
					downloadVideo(task);
	            }
			}
		});
	}

	/**
	 * Only progress for the head task counts; other URLs are ignored.
	 */
	@Override
	public final void onUrlWritten(final String url) {
		handler.post(new Runnable() {
			public final void run() {
				long totalSize;
				
		        synchronized(DownloadManager.this) {
		        	if (queue.isEmpty()) return;
		        	DownloadTask task = queue.peek();
			        if (task.url.equals(url)) {
						long totalDownloaded = service.getStorage().getRanges(url).totalLength(); 
						totalSize = task.totalSize;
						
						long currentTime = SystemClock.elapsedRealtime();
						if (currentTime - lastProgressTime >= PROGRESS_INTERVAL_MS) {
							lastProgressTime = currentTime;
							Intent intent = new Intent();
							intent.setAction(PROGRESS_ACTION);
					    	intent.putExtra(URI_EXTRA, url);
							intent.putExtra(DOWNLOADED_BYTES_EXTRA, totalDownloaded);
							intent.putExtra(VIDEO_SIZE_EXTRA, totalSize);
			
					    	// Multiplies before dividing to keep integer precision: 250 of 1000
					    	// bytes gives 25.
					    	int percentage = (int)(totalDownloaded * 100 / totalSize);
					    	intent.putExtra(PERCENTAGE_EXTRA, percentage);
					    	service.sendBroadcast(intent);
						}
	
						if (service.getStorage().isComplete(url)) {
							finishDownload(url);
						}
			        }
        		}
			}
		});
	}
	
	/**
	 * Validation and the duplicate check run on the handler thread, so isQueued can still be false
	 * right after this returns.
	 */
	public final void enqueue(final DownloadTask task) {
        handler.post(new Runnable() {
            public final void run() {
		        synchronized(DownloadManager.this) {
		        	if (task.url == null || task.url.length() == 0 ||
		        			task.path == null || task.path.length() == 0) {
		        		AppLogger.error(DownloadManager.class, "Invalid video to download");
		        	} else if (queuedUrls.contains(task.url)) {
		        		AppLogger.error(DownloadManager.class, "Duplicated video found in the download queue. Ignoring this request");
		        	} else {
		        		queue.offerLast(task);
		        		queuedUrls.add(task.url);
		        		AppLogger.error(DownloadManager.class, "Added a download task for video " + task.url);
		        		startNextDownload();
		        	}
            	}
			}
		});
	}
	
	public final String getCurrentUrl() {
		return currentUrl;
	}
	
	/**
	 * Does nothing for an empty or unqueued URL. Otherwise it dequeues, broadcasts the cancel, and
	 * always deletes the local file.
	 */
	public final void cancel(String url) {
		if (url == null || url.length() == 0) return;
		if (!isQueued(url)) return;
		// First remove the task from the download queue
		synchronized(this) {
			DownloadTask toRemove = null;
			for (DownloadTask task : queue) {
				if (task.url.equals(url)) {
					toRemove = task;
					break;
				}
			}
			if (toRemove != null) {
				queue.remove(toRemove);
			}
			queuedUrls.remove(url);
		}
		// Broadcast cancellation event
		Intent intent = new Intent();
		intent.setAction(PROGRESS_ACTION);
		intent.putExtra(URI_EXTRA, url);
		intent.putExtra(CANCEL_ACTION, "");
		service.sendBroadcast(intent);
		synchronized(this) {
			// Cancelling the current download clears it without starting the next one.
			if (this.currentUrl != null && this.currentUrl.equals(url)) {
				currentUrl = null;
				String playingUrl = service.getTransferManager().getDownloadUrl();
				if (playingUrl != null && playingUrl.equals(url)) {
					service.getTransferManager().cancel();
				}
			} else {
				// A task that was only waiting was cancelled, so the queue may move on.
				startNextDownload();
			}
			// Remove the local file
			service.getStorage().delete(url);
		}
	}

	/**
	 * Cancels every queued download, the current one included.
	 */
	public final void clear() {
		String[] urls;
		synchronized(this) {
			urls = queuedUrls.toArray(new String[0]);
		}
		for (String url : urls)
			cancel(url);
	}

	/**
	 * Reports a task only after the runnable posted by enqueue has run.
	 */
	public final boolean isQueued(String url) {
		return this.queuedUrls.contains(url);
	}
}
