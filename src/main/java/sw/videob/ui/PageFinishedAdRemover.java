/*
 * Removes known ad and app-promotion elements from a loaded page by loading javascript: URLs,
 * choosing the scripts by substring matches on the URL passed in. It is posted from onPageFinished
 * only on API levels below 14. Each site block is tested on its own, so a URL containing several
 * site strings gets every matching set. Each script wraps its lookup and removeChild in try/catch,
 * so a missing element throws inside the page and is ignored without stopping later scripts.
 */
package sw.videob.ui;

import android.webkit.WebView;

/**
 * Remove ads from a finished page by script injection
 *
 */
final class PageFinishedAdRemover implements Runnable
{
    private final String url;
    private final WebView webView;

	PageFinishedAdRemover(String url, WebView view)
    {
        this.url = url;
        webView = view;
    }

    public final void run()
    {
    	// Removes a single element by id; if it is absent, the null dereference is caught in the
    	// page.
    	if(url != null && 
				url.contains("www.metacafe.com")){
			webView.loadUrl(
					"javascript:try {var adNode = document.getElementById('mobiletheory_overpass');"+
					"adNode.parentNode.removeChild(adNode);} catch (err) {}");
		}
    	// getElementsByClassName(...)[0] removes only the first element with that class.
    	if(url != null && 
				url.contains("www.dailymotion.com")){
			webView.loadUrl(
					"javascript:try {var appPromotion = document.getElementsByClassName('yieldmo')[0];"+
	    			"appPromotion.parentNode.removeChild(appPromotion);} catch (err) {}");
    		}
		if(url != null && 
				url.contains("m.ustream.tv")){
			webView.loadUrl(
					"javascript:try {var useApp = document.getElementsByClassName('app-promotion-bar')[0];"+
	    			"useApp.parentNode.removeChild(useApp);} catch (err) {}");
    		}
		if(url != null && 
				url.contains("mp3.zing.vn")){
			// The two zones use separate loadUrl calls, so a missing first zone does not stop
			// removal of the second.
			webView.loadUrl(
					"javascript:try {var bannerAdvTop = document.getElementsByClassName('ads-zone-1')[0];"+
	    			"bannerAdvTop.parentNode.removeChild(bannerAdvTop);} catch (err) {}");
			webView.loadUrl(
					"javascript:try {var bannerAdvMid = document.getElementsByClassName('ads-zone-2')[0];"+
	    			"bannerAdvMid.parentNode.removeChild(bannerAdvMid);} catch (err) {}");
    		}
		if(url != null && url.contains("www.nhaccuatui.com")){
			webView.loadUrl(
					"javascript:try {var useApp = document.getElementById('app-in-up');"+
	    			"useApp.parentNode.removeChild(useApp);} catch (err) {}");
			// Both banners share one try block, so a missing top banner makes the first
			// removeChild throw and the bottom banner is left in place.
			webView.loadUrl(
		            "javascript:try {var bannerAdvTop = document.getElementById('bannerAdvTop');"+
		            "bannerAdvTop.parentNode.removeChild(bannerAdvTop);"+
		            "var bannerAdvBottom = document.getElementById('bannerAdvBottom');"+
		            "bannerAdvBottom.parentNode.removeChild(bannerAdvBottom);} catch (err) {}");
			webView.loadUrl(
		            "javascript:try {var boxPlaying = document.getElementById('boxPlaying');"+
		            "boxPlaying.parentNode.removeChild(boxPlaying);} catch (err) {}");
		}
		// The mobile site is matched by its own host string; these scripts remove whatever element
		// comes right after an anchor element, not an element found by an ad id.
		if(url != null && 
				url.contains("m.nhaccuatui.com")){
			webView.loadUrl(
					"javascript:try {var useApp = document.getElementById('app-in-up');"+
	    			"useApp.parentNode.removeChild(useApp);} catch (err) {}");
			// Removes the sibling right after the element with id 'search'; if there is no
			// sibling, removeChild on null throws and is caught.
			webView.loadUrl(
					"javascript:try {var bannerAdvTop = document.getElementById('search').nextElementSibling;"+
	    			"bannerAdvTop.parentNode.removeChild(bannerAdvTop);} catch (err) {}");
			webView.loadUrl(
					"javascript:try {var bannerAdvMid2 = document.getElementsByClassName('more')[0].nextElementSibling;"+
			    	"bannerAdvMid2.parentNode.removeChild(bannerAdvMid2);} catch (err) {}");
			webView.loadUrl(
					"javascript:try {var bannerAdvMid1 = document.getElementsByClassName('player-song')[0].nextElementSibling;"+
			    	"bannerAdvMid1.parentNode.removeChild(bannerAdvMid1);} catch (err) {}");
			webView.loadUrl(
					"javascript:try {var bannerAdvBot1 = document.getElementsByClassName('pdcat')[0].nextElementSibling;"+
			    	"bannerAdvBot1.parentNode.removeChild(bannerAdvBot1);} catch (err) {}");
			webView.loadUrl(
					"javascript:try {var bannerAdvBot2 = document.getElementById('fbComment').nextElementSibling;"+
			    	"bannerAdvBot2.parentNode.removeChild(bannerAdvBot2);} catch (err) {}");
    		}
    }
}
