/*
 * Injects a Yahoo script when the owner's page host is exactly "screen.yahoo.com".
 */
package sw.videob.ui;

import android.net.Uri;
import android.webkit.WebView;

import sw.videob.parser.YahooHandler;

/**
 * Script injection for Yahoo Screen
 *
 */
final class YahooScreenInjector implements Runnable
{
    private final WebView webView;
    private AdFilterWebViewClient owner;

    YahooScreenInjector(AdFilterWebViewClient owner, WebView view)
    {
    	this.owner = owner;
        webView = view;
    }

    public final void run()
    {
    	if(owner.webView.getUrl() != null && 
    			Uri.parse(owner.webView.getUrl()) != null && 
    			Uri.parse(owner.webView.getUrl()).getHost() != null &&  
    			Uri.parse(owner.webView.getUrl()).getHost().equals("screen.yahoo.com")){ 
    		// Only API levels 14 and 15 get the video script; every other level, including those
    		// below 14, gets the iframe script.
    		if(android.os.Build.VERSION.SDK_INT == 14 || android.os.Build.VERSION.SDK_INT == 15){
    			webView.loadUrl(YahooHandler.getVideoScript());
	    	} else {
    			webView.loadUrl(YahooHandler.getIframeScript());
	    	}
    	}
    }
}
