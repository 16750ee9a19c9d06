/*
 * Injects resolver scripts for Dailymotion-style pages, judged by the URL the owner's custom web
 * view shows when the runnable runs. Watch-page URLs (the www or touch video prefix, or a host
 * prefix together with the hash video prefix) get the intercept script; URLs containing the embed
 * prefix get the video script. The two checks are independent, so a URL matching both receives
 * both scripts.
 */
package sw.videob.ui;

import android.net.Uri;
import android.webkit.WebView;

import sw.videob.parser.DailymotionResolver;

/**
 * Script injection for media sites (Dailymotion)
 *
 */
final class MediaSiteScriptInjector implements Runnable
{
    private final WebView webView;
    private AdFilterWebViewClient owner;

    MediaSiteScriptInjector(AdFilterWebViewClient owner, WebView view)
    {
    	this.owner = owner;
        webView = view;
    }

    public final void run()
    {
    	// The URL is read from the owner's custom web view, but the script is loaded into the view
    	// passed to the constructor.
    	if(owner.webView.getUrl() != null && 
    			Uri.parse(owner.webView.getUrl()) != null && 
    			Uri.parse(owner.webView.getUrl()).getHost() != null &&  
    			(
    				owner.webView.getUrl().contains(DailymotionResolver.wwwVideoPrefix) ||
    				owner.webView.getUrl().contains(DailymotionResolver.touchVideoPrefix) ||
    				(owner.webView.getUrl().contains(DailymotionResolver.wwwHostPrefix) && owner.webView.getUrl().contains(DailymotionResolver.hashVideoPrefix)) ||
    				(owner.webView.getUrl().contains(DailymotionResolver.touchHostPrefix) && owner.webView.getUrl().contains(DailymotionResolver.hashVideoPrefix))
    			)
       		){ 
    		webView.loadUrl(DailymotionResolver.getInterceptScript());
    	}
    	if(owner.webView.getUrl() != null && 
    			Uri.parse(owner.webView.getUrl()) != null && 
    			Uri.parse(owner.webView.getUrl()).getHost() != null &&  
    			owner.webView.getUrl().contains(DailymotionResolver.embedVideoPrefix)){ 
    		webView.loadUrl(DailymotionResolver.getVideoScript());
    	}
    }
}
