/*
 * Shows the video web view for Dailymotion video pages and for Ustream pages that do not end with
 * the explore URL, and sets it GONE for other pages or a null URL. It reads the page URL from
 * BrowserActivity's static web view when it runs; the owner argument is ignored.
 */
package sw.videob.ui;

import android.view.View;

import sw.videob.parser.DailymotionResolver;
import sw.videob.parser.UstreamHandler;

/**
 * Shows the overlay view on Dailymotion and Ustream video pages and hides it elsewhere
 *
 */
final class ToolbarVisibilityUpdater implements Runnable
{
	ToolbarVisibilityUpdater(AdFilterWebViewClient owner)
    {
    }

    public final void run()
    {
    	String url = BrowserActivity.getWebView().getUrl();
    	if(url != null && (url.contains(DailymotionResolver.wwwVideoPrefix) ||
				url.contains(DailymotionResolver.touchVideoPrefix) ||
				(url.contains(DailymotionResolver.wwwHostPrefix) && url.contains(DailymotionResolver.hashVideoPrefix)) ||
				(url.contains(DailymotionResolver.touchHostPrefix) && url.contains(DailymotionResolver.hashVideoPrefix)))){
			// The video view is shown only while the main web view is visible; otherwise it keeps
			// its current visibility rather than being hidden.
			if(BrowserActivity.getWebView().getVisibility() == View.VISIBLE){
	    		BrowserActivity.getVideoWebView().setVisibility(View.VISIBLE);
			}
    	} else if (url != null && url.contains(UstreamHandler.ustreamHost) && !url.endsWith(UstreamHandler.exploreUrl)){ 
			if(BrowserActivity.getWebView().getVisibility() == View.VISIBLE){
	    		BrowserActivity.getVideoWebView().setVisibility(View.VISIBLE);
			}
    	}else {
    		BrowserActivity.getVideoWebView().setVisibility(View.GONE);
    	}

    }
}
