package sw.videob.ui.videoplayer;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import sw.videob.stats.Analytics;

/**
 * Android MediaPlayer subclass that sends analytics events for instrumentation.
 */
public final class AnalyticsMediaPlayer extends MediaPlayer {

	/**
	 * Android video player activity.
	 */
	VideoPlayerActivity activity;

	/**
	 * Constructor for this player which sets its own listeners on the wrapped
	 * player.
	 *
	 * @param videoPlayerActivity
	 *            The owning Android video player activity.
	 */

	public AnalyticsMediaPlayer(VideoPlayerActivity videoPlayerActivity) {
		activity = videoPlayerActivity;

		// The listener setters below are overridden, so the listeners are set
		// through the superclass's implementation
		super.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {

				// The wrapper, not the inner player, is passed on so listeners reach the
				// overridden methods.
				if (preparedListener != null) {
					preparedListener.onPrepared(AnalyticsMediaPlayer.this);
				}
			}
		});
		super.setOnSeekCompleteListener(new OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				Analytics.logEvent("Video_Seek_Finish");

				if (seekCompleteListener != null) {
					seekCompleteListener
							.onSeekComplete(AnalyticsMediaPlayer.this);
				}
			}
		});
		super.setOnInfoListener(new OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
				Map<String, String> dimensions = new HashMap<String, String>();
				dimensions.put("Download_Mode", activity
						.getDownloadMode());
				dimensions.put("In_Group",
						activity.isInGroup() ? "Yes" : "No");
				// Buffering start opens a timed "Video_Buffer" event and buffering end closes it,
				// both with the same dimensions.
				if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
					Analytics.logTimedEventWithParams(
							"Video_Buffer", dimensions, true);
				} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
					Analytics.endTimedEventWithParams(
							"Video_Buffer", dimensions);
				}

				if (infoListener != null) {
					infoListener.onInfo(mediaPlayer, what, extra);
				}
				// Every info event is reported as handled, whether or not a listener is set.
				return true;
			}
		});
		super.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (errorListener != null) {
					errorListener.onError(mp, what, extra);
				}
				// Always returning true marks the error handled, so MediaPlayer does not call the
				// completion listener afterwards.
				return true;
			}
		});
		super.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// isPlaying returns this flag rather than the native state, so it must be cleared
				// here.
				playing = false;
				if (completionListener != null) {
					completionListener.onCompletion(mp);
				}
			}
		});
	}

	/**
	 * True, if we are playing the media, false otherwise.
	 */
	volatile boolean playing;
	/**
	 * Currently set volume for this player.
	 */
	float volume;

	// Events

	/**
	 * The prepared listener.
	 */
	OnPreparedListener preparedListener;

	/**
	 * Seek complete listener.
	 */
	OnSeekCompleteListener seekCompleteListener;

	/**
	 * The info listener.
	 */
	OnInfoListener infoListener;

	/**
	 * The error listener.
	 */
	OnErrorListener errorListener;
	/**
	 * The completion listener.
	 */
	OnCompletionListener completionListener;

	// Threading details

	/**
	 * An object to synchronize access to the super native methods.
	 */
	private Object lock = new Object();
	/**
	 * All calls to player methods are made asynchronously from this executor.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(1);
	/**
	 * True, if the player has been released, false otherwise.
	 */
	volatile boolean released;

	// Buffering signals handling

	/**
	 * Handler on which the listeners are notified.
	 */
	Handler handler = new Handler();
	/**
	 * Position in milliseconds where we want to seek to.
	 */
	int seekPosition = -1;
	/**
	 * Elapsed realtime in milliseconds before which the player must not start.
	 */
	long earliestStartTime = -1;
	/**
	 * Listener for pause event.
	 */
	BufferingSeekListener pauseListener;
	/**
	 * Listener for start event.
	 */
	BufferingStartListener startListener;

	/**
	 * Notifies our listener after the player has been paused.
	 */
	Runnable pauseNotifier = new Runnable() {
		@Override
		public void run() {
			// released is checked again on the handler thread because release may run between
			// posting and running.
			if (!released && pauseListener != null) {
				pauseListener.onPaused();
			}
		}
	};

	/**
	 * Implements the behavior for setting the volume for the wrapped player.
	 */
	private Runnable volumeRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (lock) {
				if (!released) {
					AnalyticsMediaPlayer.super.setVolume(volume, volume);
				}
			}
		}
	};

	/**
	 * Implements the behavior for pausing the wrapped player.
	 */
	private Runnable pauseRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (lock) {
				if (!released) {
					// The native pause runs on the executor thread, and the pause listener is notified
					// on the handler's thread.
					AnalyticsMediaPlayer.super.pause();
					playing = false;

					if (!released) {
						handler.post(pauseNotifier);
					}
				}
			}
		}
	};
	/**
	 * Notifies our listener about a buffering start event.
	 */
	Runnable startNotifier = new Runnable() {
		@Override
		public void run() {
			if (!released && startListener != null) {
				startListener.onStarted();
			}
		}
	};

	/**
	 * Implements the behavior for starting the wrapped player.
	 */
	private Runnable startRunnable = new Runnable() {
		@Override
		/**
		 * Waits until the start time is reached, then starts the wrapped
		 * player and notifies the start listener.
		 */
		public void run() {
			if (!released) {
				// Busy-waits until the elapsed realtime reaches earliestStartTime; with -1 it starts
				// at once. While spinning it holds the only executor thread, so queued seeks and
				// volume changes wait.
				while (earliestStartTime - SystemClock.elapsedRealtime() > 0) {

				}
				synchronized (lock) {
					if (!released) {
						AnalyticsMediaPlayer.super.start();
						playing = true;
						handler.post(startNotifier);
					}
				}
			}
		}
	};

	/**
	 * Implements the behavior for seeking in the wrapped player.
	 */
	private Runnable seekRunnable = new Runnable() {
		@Override
		public void run() {
			// A later seekTo before this task runs replaces the target, and its own task finds -1.
			synchronized (lock) {
				if (!released && seekPosition != -1) {
					AnalyticsMediaPlayer.super.seekTo(seekPosition);
					seekPosition = -1;
				}
			}
		}
	};

	/**
	 * Returns the playing state tracked by this player. Take care, because if
	 * you call it right after prepare or start, it may return the wrong state.
	 *
	 * @return true if the player is currently playing a video.
	 */
	@Override
	public boolean isPlaying() {
		// The flag is set on the executor thread, so right after start() it can still be false
		// until startRunnable runs.
		return playing;
	}

	/**
	 * Sets the "pause" listener.
	 *
	 * @param buffListener
	 *            The pause listener.
	 */
	public void setPauseListener(
			BufferingSeekListener buffListener) {
		pauseListener = buffListener;
	}

	/**
	 * Pauses the player. Also notifies the pause listener once paused.
	 */
	@Override
	public void pause() {
		synchronized (lock) {
			Analytics.logEvent("Video_Pause");
			Map<String, String> dimensions = new HashMap<String, String>();
			if (activity.getPersonalizedUri() != null
					&& Uri.parse(activity.getPersonalizedUri()).getHost() != null) {
				dimensions.put("Video_Uri_Host", Uri
						.parse(activity.getPersonalizedUri()).getHost());
			}
			// Integer division gives whole seconds, for example 95500 ms becomes "95".
			dimensions.put("Video_Uri_Duration", ""
					+ getDuration() / 1000);
			dimensions.put("Download_Mode", activity.getDownloadMode());
			dimensions.put("In_Group", activity.isInGroup() ? "Yes"
					: "No");

			Analytics.endTimedEventWithParams("Video_Watch",
					dimensions);
			// Queued on the single-thread executor, so the pause runs after any pending start or
			// seek.
			executor.execute(pauseRunnable);
		}
	}

	/**
	 * Sets the "start" listener.
	 *
	 * @param buffListener
	 *            The start listener.
	 */
	public void setStartListener(
			BufferingStartListener buffListener) {
		startListener = buffListener;
	}

	/**
	 * Starts the player in the future.
	 */
	@Override
	public void start() {
		synchronized (lock) {
			long newEarliestStartTime = earliestStartTime;
			synchronized (lock) {
				Analytics.logEvent("Video_Start");
				Map<String, String> dimensions = new HashMap<String, String>();
				if (activity.getPersonalizedUri() != null
						&& Uri.parse(activity.getPersonalizedUri()).getHost() != null) {
					dimensions.put("Video_Uri_Host", Uri
							.parse(activity.getPersonalizedUri()).getHost());
				}
				dimensions.put("Video_Uri_Duration",
						"" + getDuration() / 1000);
				dimensions
						.put("Download_Mode", activity.getDownloadMode());
				dimensions.put("In_Group", activity.isInGroup() ? "Yes"
						: "No");
				// Opens the timed "Video_Watch" event that pause and stop end.
				Analytics.logTimedEventWithParams("Video_Watch",
						dimensions, true);

				earliestStartTime = newEarliestStartTime;

				executor.execute(startRunnable);
			}
		}
	}

	/**
	 * Stops the player and ends the watch event.
	 */
	@Override
	public void stop() {
		synchronized (lock) {
			Analytics.logEvent("Video_Stop");
			Map<String, String> dimensions = new HashMap<String, String>();
			if (activity.getPersonalizedUri() != null
					&& Uri.parse(activity.getPersonalizedUri()).getHost() != null) {
				dimensions.put("Video_Uri_Host", Uri
						.parse(activity.getPersonalizedUri()).getHost());
			}
			dimensions.put("Video_Uri_Duration", ""
					+ getDuration() / 1000);
			dimensions.put("Download_Mode", activity.getDownloadMode());
			dimensions.put("In_Group", activity.isInGroup() ? "Yes"
					: "No");

			Analytics.endTimedEventWithParams("Video_Watch",
					dimensions);
			// Unlike pause and start, the native stop runs directly on the caller's thread.
			super.stop();
			playing = false;
		}
	}

	/**
	 * Stores the duration of the video in milliseconds.
	 */
	private int cachedDuration = -1;

	/**
	 * Returns this player's duration, cached after the first query.
	 */
	@Override
	public int getDuration() {
		// -1 means not yet queried. reset sets it back so the next source's duration is fetched.
		if (cachedDuration == -1) {
			cachedDuration = super.getDuration();
		}
		return cachedDuration;
	}

	/**
	 * From the Android doc: After setting the datasource and the display
	 * surface, you need to either call prepare() or prepareAsync(). For
	 * streams, you should call prepareAsync(), which returns immediately,
	 * rather than blocking until enough data has been buffered.
	 */
	@Override
	public void prepareAsync() {
		synchronized (lock) {
			super.prepareAsync();
		}
	}

	/**
	 * From the Android doc: After setting the datasource and the display
	 * surface, you need to either call prepare() or prepareAsync(). For files,
	 * it is OK to call prepare(), which blocks until MediaPlayer is ready for
	 * playback.
	 */
	@Override
	public void prepare() throws IOException {
		synchronized (lock) {
			super.prepare();
		}
	}

	/**
	 * Resets the player, stopping all pending work and creating a new
	 * executor.
	 */
	@Override
	public void reset() {
		synchronized (lock) {
			playing = false;
			cachedDuration = -1;
			// shutdownNow drops queued runnables and interrupts the running one, then waits up to
			// 5 s for it. A shut-down executor rejects new tasks, hence the replacement below.
			executor.shutdownNow();
			try {
				executor.awaitTermination(5000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
			// Create a new executor for the next playing session
			executor = Executors.newFixedThreadPool(1);
			super.reset();
		}
	}

	/**
	 * Seeks asynchronously. Not allowed while the player is playing.
	 *
	 * @param millis
	 *            Where to seek to, in milliseconds.
	 */
	@Override
	public void seekTo(int millis) {
		synchronized (lock) {
			// Callers must pause first and wait for the pause listener, because the playing flag
			// only changes on the executor thread.
			if (isPlaying()) {
				throw new IllegalStateException();
			}
			Analytics.logEvent("Video_Seek_Start");
			seekPosition = millis;
			executor.execute(seekRunnable);
		}
	}

	/**
	 * Sets the volume; the left volume is used for both speakers.
	 */
	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		// Only the left volume is kept; volumeRunnable applies it to both channels on the executor
		// thread.
		volume = leftVolume;
		executor.execute(volumeRunnable);
	}

	/**
	 * From the Android doc: After calling release(), the object is no longer
	 * available and any further playback will fail with an IllegalStateException
	 * or NullPointerException.
	 *
	 * Terminates this player, releasing the underlying player and its resources.
	 */
	@Override
	public void release() {
		synchronized (lock) {
			/*
			 * After the executor is shut down and the released flag is set,
			 * the pending runnables do nothing with the player.
			 */
			executor.shutdown();
			// shutdown lets queued runnables still run, and this flag makes them skip the native
			// calls.
			released = true;
			super.release();
		}
	}

	/**
	 * Registers a callback to be invoked when an info/warning is available.
	 */
	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		// The setters only store the listener. The inner listeners registered in the constructor
		// forward to it, so null stops forwarding.
		infoListener = listener;
	}

	/**
	 * Registers a callback to be invoked when the seeking-in-progress of the
	 * player is completed.
	 */
	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		seekCompleteListener = listener;
	}

	/**
	 * Set a callback when an error is encountered during the asynchronous
	 * operations.
	 */
	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		errorListener = listener;
	}

	/**
	 * Register a callback to be invoked when the media file is loaded and ready
	 * to go.
	 */
	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		preparedListener = listener;
	}

	/**
	 * Register a callback to be invoked when the end of a media file has been
	 * reached during playback.
	 */
	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		completionListener = listener;
	}

}
