package sw.videob.parser;

import java.util.ArrayList;

/**
 * A static, ordered list of resolvers built once at class load. When several resolvers match a
 * uri, the first one in list order handles it.
 */
public class ResolverChain {
    private static boolean enabled = false;

    private static ArrayList<HostResolver> resolvers = new ArrayList<HostResolver>();

    private static HostResolver youTubeResolver = new YouTubeResolver();

    private static HostResolver dailymotionResolver = new DailymotionResolver();

    private static HostResolver footprintResolver = new FootprintResolver();

    private static HostResolver yahooHandler = new YahooHandler();

    private static HostResolver vimeoHandler = new VimeoHandler();

    private static HostResolver ustreamHandler = new UstreamHandler();

    private static HostResolver zingHandler = new ZingHandler();

    private static HostResolver nixcdnResolver = new NixcdnResolver();

    static {
        // add resolvers here.
        resolvers.add(youTubeResolver);
        // The add order is the matching priority used by resolveUri, so YouTubeResolver is always
        // tried first.
        resolvers.add(dailymotionResolver);
        resolvers.add(footprintResolver);
        resolvers.add(yahooHandler);
        resolvers.add(vimeoHandler);
        resolvers.add(ustreamHandler);
        resolvers.add(zingHandler);
        resolvers.add(nixcdnResolver);
    }

    /**
     * Returns the source string rewritten by the first resolver that matches
     * it, otherwise it returns the original source unchanged.
     * 
     * @param oldUri
     *            The original video uri to rewrite
     * @param pageUrl
     *            Passed on to the matching resolver
     * @return The rewritten source uri
     */
    public static String resolveUri(String oldUri, String pageUrl) {
        for (HostResolver resolver : resolvers) {
            if (resolver.matchesHost(oldUri)) {
                // Only the first matching resolver rewrites the uri; later ones are not consulted.
                // pageUrl arrives as rewriteUri's second argument.
                return resolver.rewriteUri(oldUri, pageUrl);
            }
        }
        return oldUri;
    }

    /**
     * Looks up if any of the resolvers matches the given uri.
     * 
     * @param uri The full uri to match.
     * @return
     */
    public static boolean anyMatchesUri(String uri) {
        for (HostResolver resolver : resolvers) {
            if (resolver.matchesUri(uri)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Looks up if any of the resolvers answers the given host string.
     * @param host
     * @return
     */
    public static boolean anyMatchesHost(String host) {
        // This uses the same matchesHost test as resolveUri, so true here means resolveUri would
        // hand the same string to a resolver.
        for (HostResolver resolver : resolvers) {
            if (resolver.matchesHost(host)) {
                return true;
            }
        }
        return false;
    }
}
