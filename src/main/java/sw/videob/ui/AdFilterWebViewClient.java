/*
 * Checks each resource request of the custom web view and, for http(s) URLs that pass a skip list,
 * records the m.youtube.com video id, posts site-specific script injectors to the main looper, and
 * then either blocks the request or schedules ad removal in the page. Requests to ad hosts get an
 * empty plain-text response, and URLs containing "_get_ads" get a bundled transparent image. On
 * API levels below 14, ad removal also runs once the page has finished loading. The posted
 * runnables read the current page URL themselves when they run, so most of the site choice happens
 * then.
 */
package sw.videob.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sw.videob.ui.adblock.AdBlocker;
import sw.videob.util.AppLogger;

/**
 * WebViewClient that blocks ad requests and injects site specific scripts
 * into the pages of the custom web view
 *
 */
final class AdFilterWebViewClient extends WebViewClient {
	/**
	 * Custom web view shared with the posted runnables, which read its context, current URL and
	 * videoId field.
	 */
	CustomWebView webView;
	
	private AdFilterWebViewClient(CustomWebView webView){
		this.webView = webView;
	}

	/**
	 * The byte argument is ignored; this only forwards to the private constructor.
	 */
	AdFilterWebViewClient(CustomWebView webView, byte unused){
		this(webView);
	}
	
	@Override
	public final void onPageFinished(WebView view, String url) {
    	// The handler is bound to the context's main looper, so the removal runs later on that
    	// looper rather than inside this callback.
    	Handler handler = new Handler(webView.context.getMainLooper());
    	if(android.os.Build.VERSION.SDK_INT < 14)
    		/*
    	     * Below API level 14 the ads are removed once the page has finished loading
    	     */
    		handler.post(new PageFinishedAdRemover(url,view));
	}

    @Override
    public final void onPageStarted (WebView view, String url, Bitmap favicon){
    	super.onPageStarted(view, url, favicon);
    }
    
    @Override
    @SuppressLint("NewApi")
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    	WebResourceResponse webresponse = null;

    	/*
    	 * Skip search, autocomplete and non-http requests
    	 */
    	if(url != null && !(
    			url.contains("google.com/") || (!url.contains("http://") && !url.contains("https://")) || url.contains("guide_ajax") || 
    			url.contains("search.yahoo.com/") || url.contains("geo.yahoo.com/")  ||
    			url.contains("a.srpx.net/") || url.contains("bs.serving-sys.com/") || url.contains("sprite_mobile_sidebar")) &&
    			(!(url.contains("autoComplete") || url.contains("ACsearch") ||
    					url.contains("www.dailymotion.com/json/") || url.contains("www.nhaccuatui.com/ajax/search") 
    					|| url.contains("zing.vn/complete")))){

    		/*
    		 * Regular expression to get the id of the viewed video from the Youtube mobile page
    		 */
    		if(Uri.parse(url).getHost() != null && Uri.parse(url).getHost().equals("m.youtube.com")){
    			Pattern p = Pattern.compile("v=([^&]+)");
    			Matcher m = p.matcher(url);
    			if(m.find()){
    				webView.videoId = m.group(1);
    			}
    		}

    		/*
    		 * Inject the site specific scripts
    		 */    		
    		Handler handler = new Handler(webView.context.getMainLooper());
    		// shouldInterceptRequest is called off the UI thread, so the WebView work is posted to
    		// the main looper; every injector is posted for each passing request and decides at
    		// run time whether its site applies.
    		handler.post(new YoutubeScriptInjector(this,url,view));
    		handler.post(new YahooScreenInjector(this,view));
    		handler.post(new VimeoScriptInjector(this,view));
    		handler.post(new MetacafeScriptInjector(this,url,view));
    		handler.post(new NhaccuatuiScriptInjector(this,url,view));
    		handler.post(new ZingMp3ScriptInjector(this,view));
    		handler.post(new MediaSiteScriptInjector(this,view));
    		handler.post(new UstreamScriptInjector(this,view));
    		// Posted last on the same handler, so it runs after the injectors queued above.
    		handler.post(new ToolbarVisibilityUpdater(this));

    		/*
    		 * Try to remove ads from the loaded websites
    		 */
    		String host = Uri.parse(url).getHost();
    		if(host != null && AdBlocker.isAdHost(host))
    		{
    			// A null stream gives an empty body, so the ad host's content is never fetched.
    			webresponse = new WebResourceResponse("text/plain", "utf", null);
    		}
    		else
    		{
    			if(url.contains("_get_ads"))
    			{
    				try
    				{
    					// Replaces the ad request with a transparent image from the app's assets.
    					InputStream input = webView.context.getAssets().open("transparent-1px.png");
    					webresponse = new WebResourceResponse("image/png", "base64", input);
    					// Returns early, so no SiteAdRemover is posted for this request.
    					return webresponse;
    				}
    				catch(Exception e)
    				{
    					// If the asset cannot be opened, execution falls through: removal is still
    					// posted and null is returned, so the original request loads.
    					AppLogger.error(BrowserActivity.class, "Error loading transparent 1px png");
    				}
    			}
    			// Posted for every request that is not blocked, so the removal scripts can run
    			// many times while one page loads.
    			handler.post(new SiteAdRemover(this,view,url));
    		}
    	}
    	return webresponse;
    }
}
