package sw.videob.ui;

import sw.videob.util.AppLogger;
import sw.videob.parser.HostResolver;
import sw.videob.parser.NixcdnResolver;
import sw.videob.parser.YouTubeResolver;
import sw.videob.parser.ZingHandler;

final class CustomWebView$1 implements Runnable {
	private final String globalUri;
	private final String url;
	private final String pageUrl;
	private CustomWebView webView;
	
	CustomWebView$1(final CustomWebView webView, final String globalUri, final String url, final String pageUrl) {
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
			startPersonalizedUri = YouTubeResolver.findPersonalUri(webView.context, globalUri, null, null, false, youTubeHd);
			if ((!startPersonalizedUri.equals("shoelacewireless.videobee.ulti.sites.PluginYouTubeNew.PERSONAL_URI_NOT_FOUND"))) {
				AppLogger.error(CustomWebView.class, "New YouTube Persona URI = " + startPersonalizedUri);
			} else {
				startPersonalizedUri = url;
			}
			startUrl = YouTubeResolver.toGlobalUri(startPersonalizedUri, pageUrl);
		}
		if (ZingHandler.isZingHost(url)) {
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
