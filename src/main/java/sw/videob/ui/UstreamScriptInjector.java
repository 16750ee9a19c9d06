package sw.videob.ui;

import android.net.Uri;
import android.webkit.WebView;

import sw.videob.parser.UstreamHandler;

/**
 * Script injection for Ustream
 *
 */
final class UstreamScriptInjector implements Runnable
{
    private final WebView webView;
    private AdFilterWebViewClient owner;

    UstreamScriptInjector(AdFilterWebViewClient owner, WebView view)
    {
    	this.owner = owner;
        webView = view;
    }

    public final void run()
    {
        // The iframe script goes to m.ustream.tv pages other than the http explore page.
        if(owner.webView.getUrl() != null && 
    			Uri.parse(owner.webView.getUrl()) != null && 
    			Uri.parse(owner.webView.getUrl()).getHost() != null &&  
    			owner.webView.getUrl().contains("m.ustream.tv/") &&
    			!owner.webView.getUrl().equals("http://m.ustream.tv/explore")){ 
			webView.loadUrl(UstreamHandler.getIframeScript());
    	}
        // Independent of the check above, so a URL matching both gets both scripts.
        if(owner.webView.getUrl() != null && 
    			Uri.parse(owner.webView.getUrl()) != null && 
    			Uri.parse(owner.webView.getUrl()).getHost() != null &&  
    			owner.webView.getUrl().contains("www.ustream.tv/embed")){ 
        	// API 21 and above get the capture script, older levels the plain video script.
        	if(android.os.Build.VERSION.SDK_INT >= 21){
    			webView.loadUrl(UstreamHandler.getVideoCaptureScript());
        	} else {
    			webView.loadUrl(UstreamHandler.getVideoScript());
        	}
    	}
    }
}
