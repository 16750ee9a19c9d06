/*
 * Holds one stream's source URL, its resolved URI, its size and type, and a per-chunk state list
 * for 512,000-byte chunks. updateUri sets the URLs, retrying the personalized lookup up to five
 * times when none was given. It then calls startMetadataFetch, which either reports a known size
 * at once or spawns a thread for metadataTask. That task looks up metadata in the disk cache, then
 * storage, then the network, and notifies the listener. The two static flags are shared by every
 * instance.
 */
package sw.videob.data;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import sw.videob.BoostService;
import sw.videob.stats.Analytics;
import sw.videob.util.AppLogger;
import sw.videob.util.Tag;
import sw.videob.parser.DailymotionResolver;
import sw.videob.parser.HostResolver;
import sw.videob.parser.YouTubeResolver;

/**
 * Contains a stream url and uri as well as its size and type.
 * It also keeps each individual chunk's transfer status.
 */
class StreamFetcher {
	public static boolean enabled = false;
	/**
	 * Shared by every instance. The constructor clears it, so a new fetcher does not inherit an
	 * earlier cancel.
	 */
	private static AtomicBoolean cancelRequested = new AtomicBoolean(false);
	/**
	 * True only while updateUri is inside its retry loop.
	 */
	private static AtomicBoolean personalizing = new AtomicBoolean(false);

	// Listener called to signal that the metadata is ready or could not be found
	FetchListener listener;

	// The most up-to-date personalized uri
	private String currentUrl;

	// The most up-to-date MicroCast uri. Originally un-personalized
	String videoUrl;

	// The Android uri parsed from currentUri
	Uri uri;
	// The service used to resolve uris and cache metadata
	BoostService service;

	// Metadata for the video
	volatile long videoSize;
	String videoType;

	/**
	 * Indexed by chunk number and grown on demand with 0. Only state 1 is read here, as complete;
	 * other values are stored as given.
	 */
	private ArrayList<Integer> chunkStates;

	// Cancel the video personalization loading
	public static void cancel() {
		cancelRequested.set(true);
	}

	public static boolean isPersonalizing() {
		return personalizing.get();
	}

	public StreamFetcher(BoostService service_) {
		service = service_;
		// A size of -1 means unknown; hasVideoSize, hasChunk and startMetadataFetch all test for
		// it.
		videoSize = -1;
		videoType = "";
		chunkStates = new ArrayList<Integer>();
		cancelRequested.set(false);
	}

	// Thread contents to find the metadata
	private Runnable metadataTask = new Runnable() {
		@Override
		public final void run() {
			Thread.currentThread().setName("Find metadata thread");
			// Local copies are taken so that a later updateUri does not change this run midway.
			Uri task_uri = uri;
			String task_micro_uri = videoUrl;

			// Redirects are followed for these hosts so that metadata comes from the final
			// location; the cache key stays videoUrl.
			if (task_uri.getHost().equalsIgnoreCase("player.vimeo.com")) {
				task_uri = Uri.parse(HostResolver.followRedirect(
						task_uri.toString(), true));
			} else if (task_uri.toString().contains("www.dailymotion.com/cdn")) {
				task_uri = Uri
						.parse(DailymotionResolver.followRedirectChain(
								service, task_uri.toString(), true));
			} else if (task_uri.toString().contains("vl.mccont.com")) {
				task_uri = Uri.parse(HostResolver.followRedirect(
						task_uri.toString(), true));
			}

			// Metadata fetched from the network is written to the disk cache, and also to storage
			// when transfers go to storage.
			Tag meta = service.getDiskCache().getMetadata(task_micro_uri);
			if (meta == null)
				meta = service.getStorage().getMetadata(task_micro_uri);

			if (meta == null) {
				meta = sw.videob.data.db.StreamFetcher.fetchMetadata(task_uri);

				if (meta != null) {
					service.getDiskCache().putMetadata(task_micro_uri.toString(), meta);
					if (service.getTransferManager().isToStorage())
						service.getStorage().putMetadata(task_micro_uri.toString(), meta);
				}
			}

			// A negative size counts as "not found". The size is in bytes and the content type is
			// the type.
			if (meta != null && meta.getSize() >= 0) {
				videoSize = meta.getSize();
				videoType = meta.getContentType();

				if (Analytics.isEnabled()) {
					Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("Video_Size", "" + videoSize);
					paramMap.put("Video_Type", videoType);
					Analytics.logEventWithParams(
							"Meta_Data_Found", paramMap);
				}
				// The listener runs on this background thread.
				if (listener != null) {
					listener.onMetadataReady(StreamFetcher.this);
				}
			} else {
				AppLogger
						.error(StreamFetcher.class,
								"Error could not find metadata. BufferMap failed to prepare");
				if (listener != null) {
					listener.onError();
				}
			}
		}
	};

	private synchronized void ensureCapacity(int chunk) {
		int currentLength = chunkStates.size();
		// For example, with size 3 and chunk 5, three zeros are added, giving size 6, so index 5
		// is valid.
		if (currentLength <= chunk) {
			for (int i = 0; i < chunk + 1 - currentLength; i++)
				chunkStates.add(0);
		}
	}

	private void startMetadataFetch() {
		// With a known size the listener is called at once on the caller's thread, with no new
		// thread.
		if (videoSize > -1) {
			if (listener != null)
				listener.onMetadataReady(this);
		} else {
			(new Thread(metadataTask)).start();
		}
	}

	final synchronized int getChunkState(int chunk) {
		ensureCapacity(chunk);
		return chunkStates.get(chunk);
	}

	final synchronized void setChunkState(int chunk, int state) {
		ensureCapacity(chunk);
		chunkStates.set(chunk, state);
	}

	// Update uri of the video
	public final void updateUri(String MicroCastUri, String currentUri) {
		// If either URI is null, the listener gets an error and no fetch starts.
		if (MicroCastUri == null || currentUri == null) {
			AppLogger.error(getClass(), "Error: updating null uris");

			if (listener != null)
				listener.onError();

			return;
		}

		videoUrl = MicroCastUri;

		if (YouTubeResolver.isMicrocastUri(MicroCastUri)) {
			// This sentinel string means the caller had no personalized URI.
			if (currentUri.equals("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.NO_PERSONALIZED_URI")) {
				personalizing.set(true);
				cancelRequested.set(false);

				// No personalized uri was given: fetch it, retrying a few times
				for (int retry = 0; retry < 5; retry++) {
					// cancel() from another thread ends the retries early and reports an error.
					if (cancelRequested.get()) {
						personalizing.set(false);
						if (listener != null)
							listener.onError();
						return;
					}

					currentUrl = YouTubeResolver.findPersonalUri(
							service, MicroCastUri, null, null,
							false, false);
					// A null result or the not-found sentinel leads to a one-second sleep and
					// another try. An interrupt is only logged, so the loop keeps going for up to
					// five attempts.
					if (currentUrl != null
							&& !currentUrl
									.equals("shoelacewireless.videobee.ulti.sites.PluginYouTubeNew.PERSONAL_URI_NOT_FOUND"))
						break;

					AppLogger
							.error(StreamFetcher.class,
									"Attempt = "
											+ (retry + 1)
											+ ". Cannot find a YouTube downloadable uri (not found).");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						AppLogger
								.error(StreamFetcher.class,
										"Interrupted while sleeping between attempts.");
					}
				}

				personalizing.set(false);

				if (currentUrl == null
						|| currentUrl
								.equals("shoelacewireless.videobee.ulti.sites.PluginYouTubeNew.PERSONAL_URI_NOT_FOUND")) {
					AppLogger.error(StreamFetcher.class,
							"Failed to find a YouTube personalized URI");
					if (listener != null)
						listener.onError();
					return;
				}

				uri = Uri.parse(currentUrl);
				startMetadataFetch();
			} else {// already have the personalized uri
				currentUrl = currentUri;
				uri = Uri.parse(currentUrl);
				startMetadataFetch();
			}
		} else {
			// For other sources the sentinel means the source URL itself is fetched.
			if (currentUri.equals("shoelacewireless.videobee.ui.videoplayer.VideoPlayerActivity.NO_PERSONALIZED_URI")) {
				currentUrl = MicroCastUri;
				uri = Uri.parse(currentUrl);
				startMetadataFetch();
			} else {
				currentUrl = currentUri;
				uri = Uri.parse(currentUrl);
				startMetadataFetch();
			}
		}

		return;
	}

	// Attach the listener notified when the metadata is ready or cannot be found
	public final void setListener(FetchListener taskCompletionListener) {
		listener = taskCompletionListener;
	}

	final synchronized boolean isChunkComplete(int chunk) {
		ensureCapacity(chunk);
		return chunkStates.get(chunk) == 1;
	}

	final synchronized long getVideoSize() {
		return videoSize;
	}

	final synchronized boolean hasChunk(int chunk) {
		// Valid chunks run from 0 to floor(size/512000). For example, 1,100,000 bytes gives chunks
		// 0 to 2.
		return videoSize != -1
				&& chunk <= (int) Math.floor(videoSize
						/ 512000.0);
	}

	final synchronized String getVideoUrl() {
		return videoUrl;
	}

	final synchronized String getCurrentUrl() {
		return currentUrl;
	}

	final synchronized Uri getUri() {
		return uri;
	}

	/**
	 * This method is not synchronized; it relies on videoSize being volatile.
	 */
	public final boolean hasVideoSize() {
		return videoSize != -1;
	}
}
