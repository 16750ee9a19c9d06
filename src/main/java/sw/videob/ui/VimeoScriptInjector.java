/*
 * Injects a Vimeo script when the owner's page host is exactly "vimeo.com", choosing the video
 * script on API level 21 and above and the fullscreen script below it.
 */
package sw.videob.ui;

import android.net.Uri;
import android.webkit.WebView;

import sw.videob.parser.VimeoHandler;

/**
 * Script injection for Vimeo
 *
 */
final class VimeoScriptInjector implements Runnable
{
    private final WebView webView;
    private AdFilterWebViewClient owner;

    VimeoScriptInjector(AdFilterWebViewClient owner, WebView view)
    {
    	this.owner = owner;
        webView = view;
    }

    public final void run()
    {
    	if(owner.webView.getUrl() != null && 
    			Uri.parse(owner.webView.getUrl()) != null && 
    			Uri.parse(owner.webView.getUrl()).getHost() != null &&  
    			Uri.parse(owner.webView.getUrl()).getHost().equals("vimeo.com")){ 
    		if(android.os.Build.VERSION.SDK_INT >= 21){
    			webView.loadUrl(VimeoHandler.getVimeoVideoScript());
	    	}
    		else {
    			webView.loadUrl(VimeoHandler.getFullscreenScript());
	    	}
    	}
    }
}
