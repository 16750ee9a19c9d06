/*
 * Handles video URIs whose host is one fixed name, leaving them unchanged on rewrite, and supplies
 * address lookup, id and title helpers and page scripts. resolveHostAddresses fills a two-slot
 * IPv4 array. It asks a fixed list of name servers first, then the shared lookupIPv4WithCache,
 * then a fixed fallback list. The result is cached in HostResolver's shared hostLookupTimes and
 * resolvedAddresses maps for cacheTimeoutMs. The two script builders return javascript: strings
 * that move a page's video playback into calls on a window.INTERCEPT object.
 */
package sw.videob.parser;

import android.net.Uri;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sw.videob.util.NetworkUtils;

public final class FootprintResolver extends HostResolver {
    private static boolean initialized = false;

    private static ConcurrentMap<String, String> redirectCache = new ConcurrentHashMap<String, String>();

    /**
     * Name servers queried to resolve footprint hosts.
     */
    private static String[] footprintNameServers = new String[] {
            "a.ns.c.footprint.net", "b.ns.c.footprint.net",
            "c.ns.c.footprint.net", "d.ns.c.footprint.net",
            "e.ns.c.footprint.net", "f.ns.c.footprint.net",
            "g.ns.c.footprint.net" };

    /**
     * These are used in index order: the first two fill an empty result, and a single resolved
     * address is paired with the first entry it does not equal.
     */
    private static String[] fallbackAddresses = new String[] { "8.27.255.254",
            "8.27.241.252", "8.26.196.251" };

    @Override
    public final boolean matchesHost(String uri) {
        // Parses the string and compares its host with one exact name, ignoring case, so
        // subdomains do not match; input without a host gives false.
        if (uri != null) {
            Uri uriParsed = Uri.parse(uri);
            if (uriParsed.getHost() != null
                    && uriParsed.getHost().equalsIgnoreCase("vl.mccont.com")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean matchesUri(String uriString) {
        // Delegates to matchesHost, so the uri and host checks agree.
        return matchesHost(uriString);
    }

    @Override
    public final String rewriteUri(String oldFootprintUri,
            String pageUrl) {
        // Returns the uri unchanged. ResolverChain still stops at this resolver once the host
        // matches, so later resolvers never see these URIs.
        return oldFootprintUri;
    }

    /**
     * Overrides the first video's play() to pause it and pass this.src to INTERCEPT.startVideo,
     * and does the same on click after cancelling the default action.
     */
    public static String getInterceptScript() {
        return "javascript:"
                + "\tif (document.getElementsByTagName('video').length > 0) {"
                + "       video = document.getElementsByTagName('video')[0];"
                + "       video.play = function() {"
                + "\t\t\tvideo.autoplay = false;"
                + "            video.pause();"
                + "      \t\twindow.INTERCEPT.log('Video played. this.src = ' + this.src);"
                + "           window.INTERCEPT.startVideo(this.src);"
                + "\t\t};"
                + "       video.onclick = function(event) {"
                + "          event.preventDefault();"
                + "           window.INTERCEPT.log('Video played. this.src = ' + this.src); "
                + "\t\t   window.INTERCEPT.startVideo(this.src);"
                + "       };" + "\t} ";
    }

    /**
     * Runs only on pages whose URL contains the site name. On the first run it records the video's
     * src and starts it through INTERCEPT at once, then blanks src and reloads so the page's own
     * player has nothing to play. The !videoSrc guard keeps the first recorded src on a repeated
     * run, and later play() and click calls reuse that src.
     */
    public static String getMetacafeScript() {
        return "javascript:"
                + "if (document.URL.indexOf('metacafe.com') >= 0) { "
                + "\tif (document.getElementsByTagName('video').length > 0) {"
                + "       video = document.getElementsByTagName('video')[0];"
                + "       if (!videoSrc) {"
                + "            var videoSrc = video.src;"
                + "       \t\twindow.INTERCEPT.log('Video auto played. Src = ' + videoSrc);"
                + "           window.INTERCEPT.startVideo(videoSrc);"
                + "       }" + "       video.controls = false; "
                + "       video.src = ''; " + "       video.load(); "
                + "       video.play = function() {"
                + "\t\t\tvideo.autoplay = false;" + "            video.pause();"
                + "      \t\twindow.INTERCEPT.log('Video played. videoSrc = ' + videoSrc);"
                + "           window.INTERCEPT.startVideo(videoSrc);"
                + "\t\t};"
                + "       video.onclick = function(event) {" + "          event.preventDefault();"
                + "           window.INTERCEPT.log('Video clicked. videoSrc = ' + videoSrc); "
                + "\t\t   window.INTERCEPT.startVideo(videoSrc);" + "       };"
                + "\t} " + "}";
    }

    /**
     * Resolves a footprint host name to up to two resolved ip addresses. Always
     * returns 2 addresses, or none if building them fails.
     * 
     * @param footprintHost
     * @return
     */
    public static InetAddress[] resolveHostAddresses(String footprintHost) {
        // The shared cache is used unless the host is missing from either map or its entry is at
        // least cacheTimeoutMs old. Unlike lookupIPv4WithCache, there is no minimum-count check
        // here.
        if (!hostLookupTimes.containsKey(footprintHost)
                || !resolvedAddresses.containsKey(footprintHost)
                || System.currentTimeMillis()
                        - hostLookupTimes.get(footprintHost) >= cacheTimeoutMs) {
            Set<String> resolvedIps = new HashSet<String>();

            // try to find 2 addresses using our footprint predefined subdomain
            // servers
            for (String nameServer : footprintNameServers) {
                // Each name server adds its answers, and the loop stops once two distinct
                // addresses are held.
                Set<String> footprintIps = NetworkUtils.resolveHosts(
                        footprintHost, nameServer, false);
                for (String ip : footprintIps) {
                    resolvedIps.add(ip);
                }
                if (resolvedIps.size() > 1) {
                    break;
                }
            }

            // if no success, retrieve as many as possible with the default
            // resolve mechanism
            if (resolvedIps.size() < 2) {
                // This runs only when fewer than two addresses were found, and duplicates of
                // earlier answers collapse in the set.
                InetAddress[] addresses = HostResolver.lookupIPv4WithCache(footprintHost, 2);
                for (int i = 0; i < addresses.length; i++) {
                    resolvedIps.add(addresses[i].getHostAddress());
                }
            }
            
            // construct InetAddresses array
            InetAddress[] returnArray = new InetAddress[2];
            try {
                // For an empty result, both slots take fallback entries 0 and 1.
                if (resolvedIps.size() == 0) {
                    // no ips are found. just return our fallback addresses
                    returnArray[0] = InetAddress.getByName(fallbackAddresses[0]);
                    returnArray[1] = InetAddress.getByName(fallbackAddresses[1]);
                } else {
                    if (resolvedIps.size() == 1) {
                        // assign the single found ip to key entry
                        returnArray[0] = InetAddress.getByName(resolvedIps.iterator().next());

                        // find first fallback ip that is not equal to the single
                        // found ip
                        for (String fallbackIp : fallbackAddresses) {
                            // For example, if the single resolved address equals fallback entry 0,
                            // the slots become [fallback 0, fallback 1].
                            if (!resolvedIps.contains(fallbackIp)) {
                                returnArray[1] = InetAddress.getByName(fallbackIp);
                                break;
                            }
                        }

                    } else {
                        // normal case. put the 2 first resolved addresses in the array
                        returnArray[0] = InetAddress.getByName((String) resolvedIps.toArray()[0]);
                        // With two or more addresses, the first two in HashSet iteration order are
                        // used, so which pair a larger set yields is not fixed.
                        returnArray[1] = InetAddress.getByName((String) resolvedIps.toArray()[1]);
                    }
                }
            } catch (Exception e) {
                // A failed InetAddress.getByName yields an empty array and caches nothing, so the
                // next call retries.
                return new InetAddress[0];
            }

            // Timestamp and array are stored together so the freshness test above finds both.
            hostLookupTimes.put(footprintHost,
                    System.currentTimeMillis());
            resolvedAddresses.put(footprintHost, returnArray);
            return returnArray;
        } else {
            return resolvedAddresses.get(footprintHost);
        }
    }

    public static boolean isVlHost(String footprintHost) {
        // This is exact, case-sensitive equality, unlike matchesHost, and null throws.
        if (footprintHost.equals("vl.mccont.com"))
            return true;
        return false;
    }

    public static String extractWatchId(String uri) {
        // Captures the path segment after the first "watch/", so "a/watch/123/title" gives "123";
        // it returns null when absent.
        Pattern uPattern = Pattern.compile("watch/([^/]+)");
        Matcher uMatcher = uPattern.matcher(uri);
        if (uMatcher.find()) {
            return uMatcher.group(1);
        } else {
            return null;
        }
    }

    /**
     * Keeps only the last "/"-separated segment, turns underscores into spaces and upper-cases
     * each word's first letter, so "a/watch/1/my_cool_clip" becomes "My Cool Clip". Null or empty
     * input gives an empty string.
     */
    public static String toTitleCase(String input) {
        if (input == null || input.length() == 0)
            return "";
        String[] splitInput = input.split("/");
        // split drops trailing empty strings, so for "a/b/" the last element is "b".
        input = splitInput[splitInput.length - 1];

        input = input.replace('_', ' ');

        StringBuilder titleCase = new StringBuilder(input.length());

        String[] split = input.split("\\s");
        for (int i = 0; i < split.length; i++) {
            if (i > 0)
                titleCase.append(" ");
            // Consecutive spaces give empty words, which are skipped, but the separating space is
            // still appended, so runs of spaces are kept.
            if (split[i].length() == 0)
                continue;

            titleCase.append(Character.toUpperCase(split[i].charAt(0)));
            titleCase.append(split[i].substring(1));
        }
        return titleCase.toString();
    }
}
