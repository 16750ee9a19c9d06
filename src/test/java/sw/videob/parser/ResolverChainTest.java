/*
 * Checks that each site resolver turns a sample personal (CDN) URI and its page URI into the
 * expected global URI and that both match tests accept the pair, then covers two small helpers.
 * The start helper runs the same checks in the same order for every sample, and its assertion
 * messages are the URIs, so a failure names the sample.
 */
package sw.videob.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResolverChainTest {

    /** The browser's check on a caught video: global uri, then both supported tests. */
    private static String start(String personal, String page) {
        // The global URI comes from both inputs, then the host test runs on the personal URI and
        // the URI test on the global one.
        String global = ResolverChain.resolveUri(personal, page);
        assertTrue(personal, ResolverChain.anyMatchesHost(personal));
        assertTrue(global, ResolverChain.anyMatchesUri(global));
        return global;
    }

    @Test
    public void everySiteResolverAnswersItsSampleUri() {
        // The YouTube sample combines the page's v value with the personal URI's itag=22 into a
        // microcast URI from which the video id can be read back.
        String youtube = start("https://r4---sn-abc.googlevideo.com/videoplayback?id=o-AB&itag=22&ip=10.0.0.7",
                "http://m.youtube.com/watch?v=dQw4w9WgXcQ");
        assertEquals("microcast://www.youtube.com/watch?v=dQw4w9WgXcQ&itag=22", youtube);
        assertTrue(YouTubeResolver.isMicrocastUri(youtube));
        assertEquals("dQw4w9WgXcQ", YouTubeResolver.extractVideoId(youtube));

        // For Dailymotion the auth query string is dropped and the rest of the personal URI kept.
        assertEquals("http://www.dailymotion.com/cdn/H264-512x384/video/x2ab.mp4",
                start("http://www.dailymotion.com/cdn/H264-512x384/video/x2ab.mp4?auth=123-abc",
                        "http://touch.dailymotion.com/video/x2ab"));

        // For each of these the global URI is the personal URI as given, query string included.
        String[][] passThrough = {
                { "http://vl.mccont.com/ItemFiles/%5BFrom%20www.metacafe.com%5D%201.mp4", "http://www.metacafe.com/watch/1/a/" },
                { "http://http.atlas.cdn.yimg.com/yahoo/v.mp4?x=1&s=2&ps=3", "http://screen.yahoo.com/funny-cat-123.html" },
                { "http://pdl.vimeocdn.com/123/456.mp4?token=1", "http://vimeo.com/m/456" },
                { "http://iphone-streaming.ustream.tv/ustreamVideo/1/streams/live.m3u8", "http://m.ustream.tv/channel/1" },
                { "http://channelz2.s1.mp3.zdn.vn/zv/abc/v.mp4", "http://m.mp3.zing.vn/video-clip/a.html" },
                { "http://video.nixcdn.com/Video/a.mp4", "http://m.nhaccuatui.com/video/a.html" },
        };
        for (String[] sample : passThrough) {
            assertEquals(sample[0], start(sample[0], sample[1]));
        }

        // A host no resolver handles must fail the host test.
        assertFalse(ResolverChain.anyMatchesHost("http://www.example.org/video.mp4"));
    }

    @Test
    public void aMetacafeTitleWithDoubledUnderscoresIsTitleCased() {
        // Each underscore becomes a space, so the doubled one gives two spaces, and each word's
        // first letter is capitalised: "my__fun_clip" gives "My  Fun Clip".
        assertEquals("My  Fun Clip", FootprintResolver.toTitleCase("http://www.metacafe.com/watch/12/my__fun_clip/"));
    }

    @Test
    public void findPersonalUriGivesTheMarkerWithoutAVideoId() {
        // A microcast URI with no v parameter gives the PERSONAL_URI_NOT_FOUND marker.
        assertEquals(YouTubeResolver.PERSONAL_URI_NOT_FOUND,
                YouTubeResolver.findPersonalUri(null, "microcast://www.youtube.com/watch", null, null, false, true));
    }
}
