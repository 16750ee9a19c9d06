/*
 * WebView that watches browsing for video playback and hands matching videos to a
 * VideoPlayerLauncher. The constructor installs VideoWebChromeClient, AdFilterWebViewClient and a
 * JsVideoBridge object exposed to page scripts as INTERCEPT, and adjusts the user agent. The
 * static startVideo filters a candidate URI against the last start and the player's last pause. It
 * then runs VideoStartTask on a new thread, which refines the URI per site and calls
 * launchVideoPlayer. sLastStartUri and sLastStartTime are static, so the repeat filter applies
 * across all instances.
 */
package sw.videob.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.lang.reflect.Field;

import sw.videob.parser.HostResolver;
import sw.videob.parser.NixcdnResolver;
import sw.videob.ui.videoplayer.VideoPlayerActivity;
import sw.videob.util.AppLogger;
import sw.videob.parser.ResolverChain;
import sw.videob.parser.YouTubeResolver;
import sw.videob.parser.ZingHandler;
import sw.videob.util.Utils;

public class CustomWebView extends WebView {
	public static boolean sStarted = false;
	/**
	 * elapsedRealtime of the last accepted start; -1 until the first one, which the sLastStartTime
	 * > 0 test treats as no previous start.
	 */
	static long sLastStartTime = -1;
	static String sLastStartUri = null;
	Context context;
	VideoPlayerLauncher videoStartedListener;
	String videoId = null;
	WebChromeClient chromeClient = new WebChromeClient();
	FrameLayout browserView;
	FrameLayout videoView;
	ProgressBar progressBar;
	WebChromeClient.CustomViewCallback customViewCallback;
	String personalizedUrl = null;

	/**
	 * Starts the video player for the intercepted URI unless it is rejected,
	 * a repeat of the last start or too close to the last player start.
	 */
	static void startVideo(final CustomWebView view, String personalizedUri, final String pageUrl) {
		if (personalizedUri != null && pageUrl != null && view.videoStartedListener != null) {
			if (personalizedUri.startsWith("blob:http%3A//m.youtube.com")) {
				AppLogger.error(CustomWebView.class, "blob personalizedUri = " + personalizedUri);
				personalizedUri = personalizedUri.replace("blob:http%3A", "http:");
			}
			if (personalizedUri.equals("") && pageUrl.contains("m.youtube.com")) {
				personalizedUri = "http://m.youtube.com";
			}
			// URIs whose scheme Utils.hasUnsupportedScheme rejects are logged and dropped.
			if (Utils.hasUnsupportedScheme(Uri.parse(personalizedUri))) {
				AppLogger.error(CustomWebView.class, "Received evil URL: " + personalizedUri);
			} else {
				if (sLastStartUri != null && personalizedUri != null && Uri.parse(sLastStartUri) != null
						&& Uri.parse(personalizedUri) != null) {
					String lastPath = Uri.parse(sLastStartUri).getPath();
					String path = Uri.parse(personalizedUri).getPath();
					String lastHost = Uri.parse(sLastStartUri).getHost();
					String host = Uri.parse(personalizedUri).getHost();
					// A URI with the same host and path as the last start, compared
					// case-insensitively and ignoring the query, is dropped within 2000 ms of that
					// start. For example, a start at 10000 ms blocks the same path until 12000 ms.
					if (lastPath.equalsIgnoreCase(path) && lastHost.equalsIgnoreCase(host) && sLastStartTime > 0L
							&& SystemClock.elapsedRealtime() - sLastStartTime <= 2000L) {
						return;
					}
				}
				// Also blocks any start within 2000 ms of the player's last pause.
				if (SystemClock.elapsedRealtime() - VideoPlayerActivity.getLastPauseTime() <= 2000L) {
					AppLogger.error(CustomWebView.class, "Ignored immediate restart due to MIN GAP");
				} else {
					String globalUri = ResolverChain.resolveUri(personalizedUri, pageUrl);
					// Both the resolved global URI and the original URI must be recognised by
					// ResolverChain before anything starts.
					if (ResolverChain.anyMatchesUri(globalUri) && ResolverChain.anyMatchesHost(personalizedUri)) {
						// The start time is recorded here, before the background task runs, so
						// repeat calls are filtered even while the player is still being prepared.
						view.chromeClient.onHideCustomView();
						sLastStartUri = personalizedUri;
						sLastStartTime = SystemClock.elapsedRealtime();
						new Thread(new VideoStartTask(view, globalUri, personalizedUri, pageUrl)).start();
					}
				}
			}
		}
	}
	
	/**
	 * Returns the m.youtube.com watch URL of the current page, or null.
	 */
	public final String getMobileVideoUrl() {
		String mobileVideoUrl = null;
		if (getUrl() != null) {
			if (Uri.parse(getUrl()).getHost() != null && Uri.parse(getUrl()).getHost().equals("m.youtube.com")) {
				if (videoId != null) {
					mobileVideoUrl = "http://m.youtube.com/watch?v=" + videoId;
				} else if (getUrl().contains("v=")) {
					mobileVideoUrl = getUrl();
				}
			}
		}
		return mobileVideoUrl;
	}
	
	public final String getPersonalizedUrl() {
		return personalizedUrl;
	}

	public CustomWebView(final Context context) {
		this(context, null);
	}

	public CustomWebView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		super.setWebChromeClient(new VideoWebChromeClient(this));
		super.setWebViewClient(new AdFilterWebViewClient(this, (byte) 0));
		super.addJavascriptInterface(new JsVideoBridge(this), "INTERCEPT");
		String userAgent = super.getSettings().getUserAgentString();
		// User agents containing "Android 4.0" are replaced with a fixed Android 4.4 Chrome
		// string; any other agent gets " Mobile" appended if it lacks that word.
		if (userAgent.contains("Android 4.0")) {
			userAgent = "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.59 Mobile Safari/537.36";
		} else if (!userAgent.contains("Mobile")) {
			userAgent = userAgent + " Mobile";
		}
		super.getSettings().setUserAgentString(userAgent);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean isPrivateBrowsingEnabled() {
		// Only on API 14 and 15 does this call swap the player of the current HTML5 video view for
		// a WebViewMediaPlayer through reflection. Failures are only logged, and the result is
		// always the superclass value.
		if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
			try {
				Class<?> holderClass = getClass().getClassLoader().loadClass(
						"android.webkit.HTML5VideoViewProxy$VideoPlayer");
				Field vvHolder = holderClass
						.getDeclaredField("mHTML5VideoView");
				vvHolder.setAccessible(true);
				Object vvInstance = vvHolder.get(null);
				Class<?> vvClass = Class.forName("android.webkit.HTML5VideoView");
				Field playerField = vvClass.getDeclaredField("mPlayer");
				playerField.setAccessible(true);
				Object player = playerField.get(vvInstance);
				if (player != null && !player.getClass().equals(WebViewMediaPlayer.class)) {
					/*
					 * Proxy the playing data access to the native player when
					 * player is not already proxied
					 */
					playerField.set(vvInstance, new WebViewMediaPlayer(this, (byte) 0));
				}

			} catch (Exception e) {
				AppLogger.logException(getClass(),
						"Unable to install custom media player for ICS using isPrivateBrowisng", e);
			}
		}

		return super.isPrivateBrowsingEnabled();
	}

	public void setBrowserView(final FrameLayout browserView) {
		this.browserView = browserView;
	}

	public void setOnVideoStartedListener(final VideoPlayerLauncher listener) {
		this.videoStartedListener = listener;
	}

	public void setProgressBar(final ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public void setVideoView(final FrameLayout videoView) {
		this.videoView = videoView;
	}

	@Override
	public void setWebChromeClient(final WebChromeClient client) {
		// The client is only stored, not installed, so the VideoWebChromeClient set in the
		// constructor stays in place. startVideo calls onHideCustomView on the stored client.
		this.chromeClient = client;
	}

	/**
	 * Runs on the thread started by startVideo, so launchVideoPlayer is called off the UI thread.
	 */
	private static final class VideoStartTask implements Runnable {
		private final String globalUri;
		private final String url;
		private final String pageUrl;
		private CustomWebView webView;
	
		VideoStartTask(final CustomWebView webView, final String globalUri, final String url, final String pageUrl) {
			this.webView = webView;
			this.globalUri = globalUri;
			this.url = url;
			this.pageUrl = pageUrl;
		}

		@Override
		public final void run() {
			String startUrl = globalUri;
			String startPersonalizedUri = url;

			if (YouTubeResolver.isMicrocastUri(globalUri)) {
			
				AppLogger.error(CustomWebView.class, "YouTube Started Global URI = " + globalUri);
				boolean youTubeHd = BrowserActivity.isYoutubeHd();
				AppLogger.error(CustomWebView.class, "YouTube HD Enabled = " + youTubeHd);
				// If no personalized URI is found, the not-found marker makes the code fall back
				// to the intercepted url. The global URI is then rebuilt from whichever URI is
				// kept.
				startPersonalizedUri = YouTubeResolver.findPersonalUri(webView.context, globalUri, null, null, false, youTubeHd);
				if ((!startPersonalizedUri.equals("shoelacewireless.videobee.ulti.sites.PluginYouTubeNew.PERSONAL_URI_NOT_FOUND"))) {
					AppLogger.error(CustomWebView.class, "New YouTube Persona URI = " + startPersonalizedUri);
				} else {
					startPersonalizedUri = url;
				}
				startUrl = YouTubeResolver.toGlobalUri(startPersonalizedUri, pageUrl);
			}
			if (ZingHandler.isZingHost(url)) {
				// Two redirect hops are followed, and the result replaces both URIs. A URL that
				// matches both this and the host check below ends with the later result.
				String nextHopUrl = HostResolver.followRedirect(url, true);
				nextHopUrl = HostResolver.followRedirect(nextHopUrl, true);
				startPersonalizedUri = nextHopUrl;
				startUrl = nextHopUrl;
			}

			if (NixcdnResolver.isVredirHost(url)) {
				String nextHopUrl = HostResolver.followRedirect(url, true);
				nextHopUrl = HostResolver.followRedirect(nextHopUrl, true);
				startPersonalizedUri = nextHopUrl;
				startUrl = nextHopUrl;
			}
			webView.videoStartedListener.launchVideoPlayer(startPersonalizedUri, startUrl);
		}
	}
}
