package sw.videob.ui;

import android.net.Uri;
import android.webkit.WebView;

import sw.videob.parser.FootprintResolver;

/**
 * Script injection for Metacafe
 *
 */
final class MetacafeScriptInjector implements Runnable
{
    private final String url;
    private final WebView webView;
    private AdFilterWebViewClient owner;

    MetacafeScriptInjector(AdFilterWebViewClient owner, String url, WebView view)
    {
    	this.owner = owner;
        this.url = url;
        webView = view;
    }

    public final void run()
    {
    	// The host comes from the page URL; injection is skipped when the request URL contains the
    	// http watch path.
    	if(owner.webView.getUrl() != null && 
    			Uri.parse(owner.webView.getUrl()) != null && 
    			Uri.parse(owner.webView.getUrl()).getHost() != null &&  
    			Uri.parse(owner.webView.getUrl()).getHost().equals("www.metacafe.com") &&
    			!url.contains("http://www.metacafe.com/watch")){ 
    		if(android.os.Build.VERSION.SDK_INT >= 21){
    			webView.loadUrl(FootprintResolver.getMetacafeScript());
	    	}
    		else {
    			webView.loadUrl(FootprintResolver.getInterceptScript());
	    	}
    	}
    }
}
