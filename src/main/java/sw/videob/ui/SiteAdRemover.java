/*
 * Removes ad and promotion elements from the page currently shown in the web view by loading
 * javascript: URLs, choosing the scripts by substring matches on webView.getUrl() read when it
 * runs. AdFilterWebViewClient posts it for each request it does not block, so the same scripts may
 * run many times for one page. Compared with PageFinishedAdRemover it also handles
 * screen.yahoo.com and an extra mp3.zing.vn popup, and it has no m.nhaccuatui.com block. Each
 * script catches its own errors, so an absent element is skipped.
 */
package sw.videob.ui;

import android.webkit.WebView;

/**
 * Remove ads for several sites
 *
 */
final class SiteAdRemover implements Runnable
{
    private final WebView webView;
    private final String url;

	/**
	 * The owner argument is ignored; only the view and the request URL are kept.
	 */
	SiteAdRemover(AdFilterWebViewClient owner, WebView view, String url)
    {
        webView = view;
        this.url = url;
    }

    public final void run()
    {
    	// The request URL is used only here, to skip the Metacafe removal for autocomplete
    	// requests; the page URL is read again for each block.
    	if(webView.getUrl() != null && 
				webView.getUrl().contains("www.metacafe.com") && 
				!url.contains("autoComplete")){
			webView.loadUrl(
					"javascript:try {var adNode = document.getElementById('mobiletheory_overpass');"+
					"adNode.parentNode.removeChild(adNode);} catch (err) {}");
		}
    	if(webView.getUrl() != null && 
				webView.getUrl().contains("www.dailymotion.com")){
			webView.loadUrl(
					"javascript:try {var appPromotion = document.getElementsByClassName('yieldmo')[0];"+
	    			"appPromotion.parentNode.removeChild(appPromotion);} catch (err) {}");
    		}
		if(webView.getUrl() != null && 
				webView.getUrl().contains("m.ustream.tv")){
			webView.loadUrl(
					"javascript:try {var useApp = document.getElementsByClassName('app-promotion-bar')[0];"+
	    			"useApp.parentNode.removeChild(useApp);} catch (err) {}");
    		}
		if(webView.getUrl() != null && 
				webView.getUrl().contains("screen.yahoo.com")){
			webView.loadUrl(
					"javascript:try {var useApp = document.getElementById('yom-ad-LDRP');"+
	    			"useApp.parentNode.removeChild(useApp);} catch (err) {}");
    		}
		if(webView.getUrl() != null && 
				webView.getUrl().contains("mp3.zing.vn")){
			// Removes the element with id 'fn-popup-android' before the two ad zones, each in its
			// own loadUrl call.
			webView.loadUrl(
					"javascript:try {var useApp = document.getElementById('fn-popup-android');"+
	    			"useApp.parentNode.removeChild(useApp);} catch (err) {}");
			webView.loadUrl(
					"javascript:try {var bannerAdvTop = document.getElementsByClassName('ads-zone-1')[0];"+
	    			"bannerAdvTop.parentNode.removeChild(bannerAdvTop);} catch (err) {}");
			webView.loadUrl(
					"javascript:try {var bannerAdvMid = document.getElementsByClassName('ads-zone-2')[0];"+
	    			"bannerAdvMid.parentNode.removeChild(bannerAdvMid);} catch (err) {}");
    		}
		if(webView.getUrl() != null && 
				webView.getUrl().contains("www.nhaccuatui.com")){
			webView.loadUrl(
					"javascript:try {var useApp = document.getElementById('app-in-up');"+
	    			"useApp.parentNode.removeChild(useApp);} catch (err) {}");
			// Both banners share one try block, so when the top banner is missing the bottom one
			// is not removed.
			webView.loadUrl(
		            "javascript:try {var bannerAdvTop = document.getElementById('bannerAdvTop');"+
		            "bannerAdvTop.parentNode.removeChild(bannerAdvTop);"+
		            "var bannerAdvBottom = document.getElementById('bannerAdvBottom');"+
		            "bannerAdvBottom.parentNode.removeChild(bannerAdvBottom);} catch (err) {}");
			webView.loadUrl(
		            "javascript:try {var boxPlaying = document.getElementById('boxPlaying');"+
		            "boxPlaying.parentNode.removeChild(boxPlaying);} catch (err) {}");
    		} 
    }
}
