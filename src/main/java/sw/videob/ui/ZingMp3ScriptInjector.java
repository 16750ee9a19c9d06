/*
 * Injects a Zing script when the owner's page host is exactly "m.mp3.zing.vn": the video script on
 * API level 21 and above, the source script below it.
 */
package sw.videob.ui;

import android.net.Uri;
import android.webkit.WebView;

import sw.videob.parser.ZingHandler;

/**
 * Script injection for Zingmp3
 *
 */
final class ZingMp3ScriptInjector implements Runnable
{
    private final WebView webView;
    private AdFilterWebViewClient owner;

    ZingMp3ScriptInjector(AdFilterWebViewClient owner, WebView view)
    {
    	this.owner = owner;
        webView = view;
    }

    public final void run()
    {
    	// A desktop host such as "mp3.zing.vn" fails this exact match, even though SiteAdRemover's
    	// substring check accepts it.
    	if(owner.webView.getUrl() != null && 
    			Uri.parse(owner.webView.getUrl()) != null && 
    			Uri.parse(owner.webView.getUrl()).getHost() != null &&  
    			Uri.parse(owner.webView.getUrl()).getHost().equals("m.mp3.zing.vn")){ 
    		if(android.os.Build.VERSION.SDK_INT >= 21){
    			webView.loadUrl(ZingHandler.getZingVideoScript());
	    	}
    		else {
    			webView.loadUrl(ZingHandler.getSourceScript());
	    	}
    	}
    }
}
