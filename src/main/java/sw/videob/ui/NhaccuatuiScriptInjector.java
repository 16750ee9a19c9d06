package sw.videob.ui;

import android.net.Uri;
import android.webkit.WebView;

import sw.videob.parser.NixcdnResolver;

/**
 * Script injection for Nhaccuatui
 *
 */
final class NhaccuatuiScriptInjector implements Runnable
{
    private final String url;
    private final WebView webView;
    private AdFilterWebViewClient owner;

    NhaccuatuiScriptInjector(AdFilterWebViewClient owner, String url, WebView view)
    {
    	this.owner = owner;
        this.url = url;
        webView = view;
    }

    public final void run()
    {
    	// The "api" test is a plain substring match, so a request URL with "/api/" or a word such
    	// as "rapid" anywhere in it suppresses injection for that request.
    	if(
    			owner.webView.getUrl() != null && 
    			Uri.parse(owner.webView.getUrl()) != null && 
    			Uri.parse(owner.webView.getUrl()).getHost() != null && 
    			Uri.parse(owner.webView.getUrl()).getHost().equals("www.nhaccuatui.com") &&
    			!url.contains("api")
    			) 
    	{ 
    		if(android.os.Build.VERSION.SDK_INT >= 21) /* Android L+ */
    		{
	    			webView.loadUrl(NixcdnResolver.getNhaccuatuiScript());
	    	}
    		else /* below Android L */
    		{
    			webView.loadUrl(NixcdnResolver.getInterceptScript());
	    	}
    	}
    }
}
