/*
 * Injects a YouTube resolver script when the owner's page host is exactly "m.youtube.com" and the
 * intercepted request URL does not contain the http watch-page path. The script depends on the API
 * level.
 */
package sw.videob.ui;

import android.net.Uri;
import android.webkit.WebView;

import sw.videob.parser.YouTubeResolver;

/**
 * Script injection for Youtube
 *
 */
final class YoutubeScriptInjector implements Runnable
{
    private final String url;
    private final WebView webView;
    private AdFilterWebViewClient owner;

    YoutubeScriptInjector(AdFilterWebViewClient owner, String url, WebView view)
    {
    	this.owner = owner;
        this.url = url;
        webView = view;
    }

    public final void run()
    {
    	if(owner.webView.getUrl() != null && 
    			Uri.parse(owner.webView.getUrl()) != null && 
    			Uri.parse(owner.webView.getUrl()).getHost() != null &&  
    			Uri.parse(owner.webView.getUrl()).getHost().equals("m.youtube.com") &&
    			!url.contains("http://m.youtube.com/watch")){ 
    		// API levels 14–15 get the alternate autostart script, 16–18 the autostart script, 19
    		// the intercept script, and 21 and above the clear-src intercept script; any other
    		// level, such as 20 or below 14, gets no script.
    		if(android.os.Build.VERSION.SDK_INT == 14 || android.os.Build.VERSION.SDK_INT == 15){
    			webView.loadUrl(YouTubeResolver.getAutoStartScriptAlt());
	    	} else if (android.os.Build.VERSION.SDK_INT  == 16 || android.os.Build.VERSION.SDK_INT == 17 
	    			|| android.os.Build.VERSION.SDK_INT == 18){
    			webView.loadUrl(YouTubeResolver.getAutoStartScript());
	    	} else if (android.os.Build.VERSION.SDK_INT  == 19){
    			webView.loadUrl(YouTubeResolver.getInterceptScript());
	    	} else if (android.os.Build.VERSION.SDK_INT  >= 21){
    			webView.loadUrl(YouTubeResolver.getInterceptScriptClearSrc());
	    	}
    	}
    }
}
