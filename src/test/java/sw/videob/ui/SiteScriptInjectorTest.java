/*
 * Exercises site script injection by the ad-filtering web view client. The injected helper first
 * puts a fresh PageWebView in BrowserActivity's static webView field and loads the page URL. It
 * then fakes the API level through Build.VERSION.SDK_INT, asks the client to intercept one request
 * and idles the main looper so the posted injectors run. Finally it keeps only the resolver
 * scripts from what the view recorded. The table test runs one row per site, API level and
 * request, and the last test checks that a page of an unknown site receives no script at all;
 * setup and teardown restore SDK_INT and clear the static web views so state does not leak between
 * tests.
 */
package sw.videob.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import sw.videob.parser.DailymotionResolver;
import sw.videob.parser.FootprintResolver;
import sw.videob.parser.NixcdnResolver;
import sw.videob.parser.UstreamHandler;
import sw.videob.parser.VimeoHandler;
import sw.videob.parser.YahooHandler;
import sw.videob.parser.YouTubeResolver;
import sw.videob.parser.ZingHandler;
import sw.videob.ui.adblock.AdBlocker;

/**
 * Drives AdFilterWebViewClient.shouldInterceptRequest for a request made by a page of each site
 * and checks which resolver script the posted injectors load into the web view.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteScriptInjectorTest {
    /**
     * A real WebView keeps its page URL when a javascript: URL is loaded, while ShadowWebView
     * reports the script as the page URL; this view keeps the page URL and records the scripts.
     */
    static class PageWebView extends CustomWebView {
        /**
         * javascript: URLs passed to loadUrl, kept in call order.
         */
        final List<String> scripts = new ArrayList<>();

        PageWebView(Context context) {
            super(context);
        }

        @Override
        public void loadUrl(String url) {
            // Scripts are recorded, not loaded, so the URL the client reads from the view stays
            // the loaded page.
            if (url.startsWith("javascript:")) {
                scripts.add(url);
            } else {
                super.loadUrl(url);
            }
        }
    }

    /**
     * Expected result when a page gets no resolver script.
     */
    private static final List<String> NONE = Collections.emptyList();

    private Context context;
    /**
     * API level of the running test environment, restored after each faked level.
     */
    private int hostSdk;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        hostSdk = Build.VERSION.SDK_INT;
        // Loads the AdBlocker host list before any request reaches the filtering client.
        AdBlocker.loadHosts(context);
        // ToolbarVisibilityUpdater, posted with the injectors, reads the browser's two web views.
        ReflectionHelpers.setStaticField(BrowserActivity.class, "webViewTop", new CustomWebView(context));
    }

    @After
    public void tearDown() {
        // Restores the real API level and clears both static web views so later tests start from
        // an empty browser.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", hostSdk);
        ReflectionHelpers.setStaticField(BrowserActivity.class, "webView", null);
        ReflectionHelpers.setStaticField(BrowserActivity.class, "webViewTop", null);
    }

    /** Resolver scripts the page at pageUrl got after it requested requestUrl on API level sdk. */
    private List<String> injected(int sdk, String pageUrl, String requestUrl) {
        // A fresh view for each call, so scripts from earlier rows are not counted.
        PageWebView view = new PageWebView(context);
        // The injectors work on BrowserActivity's static webView, so it must be this view.
        ReflectionHelpers.setStaticField(BrowserActivity.class, "webView", view);
        view.loadUrl(pageUrl);
        // The level is faked only after the page load, so only the interception and the posted
        // injectors see it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            shadowOf(view).getWebViewClient().shouldInterceptRequest(view, requestUrl);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restored in finally so a failing row leaves the real level in place for the
            // following rows and tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", hostSdk);
        }
        // SiteAdRemover loads its own ad removal scripts on the same pages; keep the resolvers' ones.
        List<String> all = Arrays.asList(
                YouTubeResolver.getAutoStartScriptAlt(), YouTubeResolver.getAutoStartScript(),
                YouTubeResolver.getInterceptScript(), YouTubeResolver.getInterceptScriptClearSrc(),
                YahooHandler.getVideoScript(), YahooHandler.getIframeScript(),
                VimeoHandler.getVimeoVideoScript(), VimeoHandler.getFullscreenScript(),
                FootprintResolver.getMetacafeScript(), FootprintResolver.getInterceptScript(),
                NixcdnResolver.getNhaccuatuiScript(), NixcdnResolver.getInterceptScript(),
                ZingHandler.getZingVideoScript(), ZingHandler.getSourceScript(),
                DailymotionResolver.getInterceptScript(), DailymotionResolver.getVideoScript(),
                UstreamHandler.getIframeScript(), UstreamHandler.getVideoCaptureScript(), UstreamHandler.getVideoScript());
        List<String> scripts = new ArrayList<>(view.scripts);
        // retainAll keeps the recorded order and any repeats while dropping every script not in
        // the list, such as the ad removal ones.
        scripts.retainAll(all);
        return scripts;
    }

    @Test
    public void eachSitePageGetsTheScriptOfItsResolverForTheApiLevel() {
        String yt = "http://m.youtube.com/watch?v=abc12";
        String ytRequest = "https://m.youtube.com/results?q=cats";
        String yahoo = "http://screen.yahoo.com/some-clip-123.html";
        String vimeo = "http://vimeo.com/76979871";
        String metacafe = "http://www.metacafe.com/watch/1234/clip/";
        String metacafeRequest = "http://www.metacafe.com/fplayer/1234/clip.swf";
        String nct = "http://www.nhaccuatui.com/video/clip.abc.html";
        String nctRequest = "http://www.nhaccuatui.com/js/player.js";
        String zing = "http://m.mp3.zing.vn/video-clip/clip/ZW6.html";
        String ustreamEmbed = "http://www.ustream.tv/embed/123";
        // Each row fixes the API level, the page and the request. For a YouTube watch page
        // requesting a results page, level 35 gets the clear-src intercept script, 19 the
        // intercept script, 17 the auto-start script, 15 the alternate auto-start script and 20
        // none. A request for the page URL itself gets none.
        Object[][] rows = {
                // sdk, page URL, request URL, scripts expected in order
                {35, yt, ytRequest, Arrays.asList(YouTubeResolver.getInterceptScriptClearSrc())},
                {19, yt, ytRequest, Arrays.asList(YouTubeResolver.getInterceptScript())},
                {17, yt, ytRequest, Arrays.asList(YouTubeResolver.getAutoStartScript())},
                {15, yt, ytRequest, Arrays.asList(YouTubeResolver.getAutoStartScriptAlt())},
                {20, yt, ytRequest, NONE},
                {35, yt, "http://m.youtube.com/watch?v=abc12", NONE},
                {35, yahoo, yahoo, Arrays.asList(YahooHandler.getIframeScript())},
                {15, yahoo, yahoo, Arrays.asList(YahooHandler.getVideoScript())},
                {35, vimeo, vimeo, Arrays.asList(VimeoHandler.getVimeoVideoScript())},
                {19, vimeo, vimeo, Arrays.asList(VimeoHandler.getFullscreenScript())},
                {35, metacafe, metacafeRequest, Arrays.asList(FootprintResolver.getMetacafeScript())},
                {19, metacafe, metacafeRequest, Arrays.asList(FootprintResolver.getInterceptScript())},
                {35, metacafe, metacafe, NONE},
                {35, nct, nctRequest, Arrays.asList(NixcdnResolver.getNhaccuatuiScript())},
                {19, nct, nctRequest, Arrays.asList(NixcdnResolver.getInterceptScript())},
                {35, nct, "http://www.nhaccuatui.com/api/song", NONE},
                {35, zing, zing, Arrays.asList(ZingHandler.getZingVideoScript())},
                {19, zing, zing, Arrays.asList(ZingHandler.getSourceScript())},
                {35, "http://touch.dailymotion.com/video/x1ab", "http://touch.dailymotion.com/video/x1ab",
                        Arrays.asList(DailymotionResolver.getInterceptScript())},
                {35, "http://www.dailymotion.com/#video/x1ab", "http://www.dailymotion.com/",
                        Arrays.asList(DailymotionResolver.getInterceptScript())},
                {35, "http://www.dailymotion.com/embed/video/x1ab", "http://www.dailymotion.com/embed/video/x1ab",
                        Arrays.asList(DailymotionResolver.getVideoScript())},
                {35, "http://m.ustream.tv/channel/nasa", "http://m.ustream.tv/channel/nasa",
                        Arrays.asList(UstreamHandler.getIframeScript())},
                {35, "http://m.ustream.tv/explore", "http://m.ustream.tv/explore", NONE},
                {35, ustreamEmbed, ustreamEmbed, Arrays.asList(UstreamHandler.getVideoCaptureScript())},
                {19, ustreamEmbed, ustreamEmbed, Arrays.asList(UstreamHandler.getVideoScript())},
        };
        for (Object[] row : rows) {
            // The failure message names the failing row's API level, page and request.
            assertEquals("API " + row[0] + ", page " + row[1] + ", request " + row[2],
                    row[3], injected((Integer) row[0], (String) row[1], (String) row[2]));
        }
    }

    @Test
    public void aPageOfAnotherSiteGetsNoScript() {
        PageWebView view = new PageWebView(context);
        ReflectionHelpers.setStaticField(BrowserActivity.class, "webView", view);
        view.loadUrl("http://www.example.org/watch?v=abc12");

        // The request is made at the environment's real API level.
        shadowOf(view).getWebViewClient().shouldInterceptRequest(view, "http://www.example.org/player.js");
        shadowOf(Looper.getMainLooper()).idle();

        // Compared without filtering, so no ad removal script may be loaded either.
        assertEquals(NONE, view.scripts);
    }
}
