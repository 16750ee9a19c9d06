/*
 * Builds a second HTTP source for the same media, then downloads byte ranges from it with Range
 * requests. The source is either another server address for the request's host or a re-resolved
 * URL. createFetcher runs on the caller's thread, records that thread so cancelAll can interrupt
 * it, and sets the shared resolving flag while it looks up addresses. init must run first: it
 * stores the BoostService and builds the shared two-connection client that download uses. All
 * state except the URI and request list is static and shared among instances, including lastHost,
 * which each constructor overwrites and which both the hostname verifier and download's Host
 * header read.
 */
package sw.videob.data.db;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

import sw.videob.BoostService;
import sw.videob.data.MicroDownloader;
import sw.videob.util.AppLogger;
import sw.videob.util.NetworkUtils;
import sw.videob.parser.DailymotionResolver;
import sw.videob.parser.FootprintResolver;
import sw.videob.parser.HostResolver;
import sw.videob.parser.NixcdnResolver;
import sw.videob.parser.VimeoHandler;
import sw.videob.parser.YahooHandler;
import sw.videob.parser.YouTubeResolver;
import sw.videob.parser.ZingHandler;

public class SecondaryDownloader
{ 
	// dangerous static members!
	private static HttpClient httpClient;
	/**
	 * Shut down and replaced on each init call; httpClient is built on top of it.
	 */
	private static ClientConnectionManager connManager;
	private static boolean initialized = false;
	private static BoostService boostService;
	/**
	 * Set by cancelAll and cleared at the start of each createFetcher; the retry loops poll it
	 * before and after each resolve attempt.
	 */
	private static AtomicBoolean cancelRequested = new AtomicBoolean(false);
	/**
	 * True while createFetcher looks up addresses; every normal return path in createFetcher
	 * clears it, whether or not a fetcher is built.
	 */
	private static AtomicBoolean resolving = new AtomicBoolean(false);
	/**
	 * The thread that last entered createFetcher; cancelAll interrupts it to cut short the
	 * two-second waits between attempts.
	 */
	private static Thread fetchThread;
	/**
	 * Original host name of the most recent fetcher; the URI may hold a bare address, so download
	 * sends this name, or its mapped CDN name, as the Host header.
	 */
	private static String lastHost;
	/**
	 * Per-host cache used only by the Dailymotion CDN branch: an entry is reused while it is
	 * younger than resolveCacheTtl.
	 */
	private static Map<String, Long> lastResolveTime = new HashMap<String, Long>();
	private static Map<String, String> resolvedAddresses = new HashMap<String, String>();
	private static long resolveCacheTtl = 10 * (60 * 1000); // 10 mins	
	
	// Requests may target a resolved address; the certificate is then matched against the original host.
	private static final X509HostnameVerifier hostnameVerifier = new AbstractVerifier() {
		public final void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
			try {
				// With strictness off, a wildcard certificate name may match more than one
				// subdomain level.
				verify(host, cns, subjectAlts, false);
			} catch (SSLException e) {
				String originalHost = lastHost;
				// With no recorded host, or the same one, there is nothing else to try, so the
				// first error stands; otherwise the certificate passes only if it matches
				// lastHost.
				if (originalHost == null || originalHost.equalsIgnoreCase(host)) {
					throw e;
				}
				verify(originalHost, cns, subjectAlts, false);
			}
		}
	};
	
	/**
	 * Target of every download request; in most branches its host part is a literal IP address.
	 */
	private String uri;
	
	/**
	 * Requests in flight, guarded by requestLock so abortAll on another thread can reach them.
	 */
	private ArrayList<HttpGet> activeRequests;
	private Object requestLock;
	
	/**
	 * Overwrites the static lastHost, so every existing fetcher starts using the new Host header
	 * and certificate fallback.
	 */
	private SecondaryDownloader(String uri, String host)
	{
		this.uri =  uri;
		this.activeRequests  = new ArrayList<HttpGet>();
		this.requestLock = new Object();
		lastHost = host;
	}
	
	/**
	 * Chooses a strategy by host. Most branches resolve at least two addresses, register the first
	 * with StreamFetcher as a redirect for the primary stream, and give the second to the new
	 * fetcher. The Dailymotion and googlevideo branches instead retry a resolver up to five times.
	 * Returns null when no distinct second source is found or cancelAll intervenes.
	 */
	public static SecondaryDownloader createFetcher(String startUrl, String startUri)
	{
		SecondaryDownloader fetcher = null;
		// Recorded so cancelAll can interrupt this thread during the retry waits.
		fetchThread = Thread.currentThread();
		Thread.currentThread().setName("Finding Secondary HTTP Fetcher Thread");
		String fetchUrl = startUrl;
		String fetchUri = startUri;
		resolving.set(true);
		// Cleared here so that a cancel aimed at an earlier call doesn't stop this one.
		cancelRequested.set(false);
		
		// These hosts are followed to their redirect target first, and the rest of the method
		// works on that target's host.
		if (Uri.parse(startUri).getHost().equalsIgnoreCase("player.vimeo.com")) {
			fetchUri = HostResolver.followRedirect(startUri, false);
		} else if (Uri.parse(startUri).getHost().contains("vl.mccont.com")) {
	        fetchUri = HostResolver.followRedirect(startUri, false);
		} else if (startUri.contains("www.dailymotion.com/cdn")){
			fetchUri = DailymotionResolver.followRedirectChain(boostService, startUri, false);
		}
		
		String resolvedAddress;
		String resolvedHost;
		String uri;
		InetAddress[] addrs;
		String newFetchUri;
		String host;
		
		host = Uri.parse(fetchUri).getHost();
		
		if (FootprintResolver.isVlHost(host)) {
			addrs = FootprintResolver.resolveHostAddresses(host);
			resolving.set(false);
			
			// Fewer than two addresses leaves nothing distinct from the primary; with addresses A
			// and B, the primary is pinned to A and this fetcher gets B.
			if (addrs.length < 2) {
				return null;
			}

			// Pins the primary download to addrs[0] so it doesn't land on the same server as this
			// fetcher.
			StreamFetcher.addRedirect(fetchUri, fetchUri.replace(host, addrs[0].getHostAddress()));
			
			// replace swaps every occurrence of the host name, including any in the path or query.
			uri = fetchUri.replace(host, addrs[1].getHostAddress());
			fetcher =  new SecondaryDownloader(uri, host);			
		} else if (YahooHandler.isAtlasUrl(host)) {
			addrs = YahooHandler.resolveAtlasAddresses(host, 2);
			resolving.set(false);
			
			if (addrs.length < 2) {
				return null;
			}
			
			StreamFetcher.addRedirect(fetchUri, fetchUri.replace(host, addrs[0].getHostAddress()));
			
			uri = fetchUri.replace(host, addrs[1].getHostAddress());
			fetcher =  new SecondaryDownloader(uri, host);
		} else if (VimeoHandler.isVimeoHost(host)) {
			addrs = VimeoHandler.resolveVimeoIps(host);
			resolving.set(false);
			
			if (addrs.length < 2) {
				return null;
			}
			
			StreamFetcher.addRedirect(fetchUri, fetchUri.replace(host, addrs[0].getHostAddress()));

			uri = fetchUri.replace(host, addrs[1].getHostAddress());
			fetcher =  new SecondaryDownloader(uri, host);
	        
		} else if (DailymotionResolver.isCdnUri(startUri)) {
			//===== CACHE RESOLVED ADDRESSES =====//
			if (lastResolveTime.containsKey(host) && resolvedAddresses.containsKey(host) &&
				(System.currentTimeMillis() - lastResolveTime.get(host).longValue()) < resolveCacheTtl) {
				resolvedAddress = resolvedAddresses.get(host);
			} else {
				try {
					// On a miss or an expired entry the host is looked up and the time stored; an
					// unknown host ends the search with null.
					resolvedAddress = InetAddress.getByName(host).toString();
					lastResolveTime.put(host, System.currentTimeMillis());
					resolvedAddresses.put(host, resolvedAddress);
				} catch (UnknownHostException e) {
					resolving.set(false);
					return null;
				}
			}

			//===== RE-RESOLVE URL =====//
			if (boostService.getTransferManager().getMode() == MicroDownloader.BT_WIFI_ONLY) {
				String baseUrl = MicroDownloader.baseUrl;
			}
			
			// Up to five resolve attempts, two seconds apart, stopping at the first URI whose host
			// differs from the current one; that is at most four waits, about eight seconds.
			final int maxAttempt = 5;
			resolvedHost = null;
			String resolvedUri = null;
			boolean firsttime = true;
			for (int i = 0; i < maxAttempt; i++) {
				// Check cancelling.
				if (cancelRequested.get()) {
					resolving.set(false);
					return null;
				}
				
				// At a time, we try wait 2s before next attempt, bla bla...
				if (!firsttime) {
					try {
						// An interrupt from cancelAll ends the sleep early; the cancel check after
						// the next resolve call then returns null.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						AppLogger.error(SecondaryDownloader.class, "Interrupted while sleeping between attempts.");
					}
				} else {
					firsttime = false;
				}
				
				// Then try resolve new url...
				resolvedUri = DailymotionResolver.resolveCdnUri(boostService, startUri);
				
				// Check cancelling again.
				if (cancelRequested.get()) {
					resolving.set(false);
					return null;
				}
				
				// Get host of new url.
				if (resolvedUri != null) {
					// resolvedHost is only left differing from host when the loop breaks, so a
					// later null result can't leave a stale new host behind.
					resolvedHost = Uri.parse(resolvedUri).getHost();
					if (!host.equals(resolvedHost)) {
						break;
					}
				}
			}
			
			// Null means no attempt produced a URI; an equal host means only the same server was
			// offered.
			if (resolvedHost == null || host.equals(resolvedHost)) {
				resolving.set(false);
				return null;
			}
			
			resolving.set(false);
			// This fetcher uses the re-resolved URI as is, and its host becomes lastHost.
			fetcher = new SecondaryDownloader(resolvedUri, resolvedHost);

		} else if (YouTubeResolver.isGoogleVideoHost(host)) {
			String srcip;
			{
				Matcher matcher = Pattern.compile("ip=([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})[^&]*").matcher(fetchUri);
				if (matcher.find()) {
					srcip = matcher.group(1);
				} else {
					srcip = "";
				}
			}

			resolvedHost = null;
			// findPersonalUri returns this sentinel when it finds nothing, and the loop keeps
			// retrying while it comes back.
			final String PERSONAL_URI_NOT_FOUND = "shoelacewireless.videobee.ulti.sites.PluginYouTubeNew.PERSONAL_URI_NOT_FOUND";
			final int maxAttempt = 5;
			boolean firsttime = true;
			for (int i = 0; i < maxAttempt; i++) {
				// Check cancelling.
				if (cancelRequested.get()) {
					resolving.set(false);
					return null;
				}
				
				// At a time, we try wait 2s before next attempt, bla bla...
				if (!firsttime) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						AppLogger.error(SecondaryDownloader.class, "Interrupted while sleeping between attempts.");
					}
				} else {
					firsttime = false;
				}
				
				fetchUrl = YouTubeResolver.findPersonalUri(boostService, startUrl, host, srcip, true, false);
				
				// Check cancelling again.
				if (cancelRequested.get()) {
					resolving.set(false);
					return null;
				}
				
				if (!fetchUrl.equals(PERSONAL_URI_NOT_FOUND)) {
					break;
				}
			}
			
			if (fetchUrl.equals(PERSONAL_URI_NOT_FOUND)) {
				resolving.set(false);
				return null;
			}
			
			resolving.set(false);
			// The personal URI's own host becomes lastHost.
			fetcher = new SecondaryDownloader(fetchUrl, Uri.parse(fetchUrl).getHost());

		} else if (ZingHandler.hasCdnMapping(host)) {
			// Only the host name in the URI is swapped for its CDN mapping; lastHost keeps the
			// original name, and download sends the mapped name as Host.
			String cdnHost = ZingHandler.getCdnHost(host);
			resolving.set(false);

			if (cdnHost == null) {
				return null;
			}
			fetchUri = fetchUri.replace(host, cdnHost);
			fetcher = new SecondaryDownloader(fetchUri, host);
		} else if (NixcdnResolver.isNixcdnHost(host)) {
			String cdnHost = NixcdnResolver.getCloudfrontHost(host);
			resolving.set(false);

			if (cdnHost == null) {
				return null;
			}
			fetchUri = fetchUri.replace(host, cdnHost);
			fetcher = new SecondaryDownloader(fetchUri, host);
		} else {
			// A direct IPv6 URI takes precedence; otherwise this generic path needs two IPv4
			// addresses, split as in the branches above.
			String ipv6 = HostResolver.toDirectIPv6Uri(fetchUri);
			addrs = HostResolver.lookupIPv4WithCache(host, 2);
			resolving.set(false);

			if (ipv6 == null) {
				if (addrs.length < 2) {
					return null;
				}
				
				StreamFetcher.addRedirect(fetchUri, fetchUri.replace(host, addrs[0].getHostAddress()));
				
				newFetchUri = fetchUri.replace(host, addrs[1].getHostAddress());
			} else {
				AppLogger.error(SecondaryDownloader.class, "Found IPv6 Secondary download uri");
				newFetchUri = ipv6;
			}
			
			fetcher =  new SecondaryDownloader(newFetchUri, host);
		}
			
		return fetcher;
	}
	
	/**
	 * Must run before createFetcher or download. Calling it again shuts down the previous
	 * connection manager, which closes any connections an existing fetcher holds. The pool allows
	 * two connections in total and two per route, so at most two downloads run at once.
	 */
	public static void init(BoostService boostService)
	{
		SecondaryDownloader.boostService = boostService;
		
		if (connManager != null) {
			connManager.shutdown();
		}
		
	    final BasicHttpParams params = new BasicHttpParams();

	    HttpConnectionParams.setConnectionTimeout(params, StreamFetcher.connectTimeout);
	    HttpConnectionParams.setSoTimeout(params, StreamFetcher.soTimeout);

	    HttpProtocolParams.setUserAgent(params, StreamFetcher.userAgent);
	
	    ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(2));
	    ConnManagerParams.setMaxTotalConnections(params, 2);

	    SchemeRegistry schemeRegistry = new SchemeRegistry();
	    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        
        try {
            // A null trust store means the default trusted certificates. If building this factory
            // throws, the default factory is registered instead, and it lacks the lastHost
            // fallback.
            SSLSocketFactory socketFactory = new SSLSocketFactory((KeyStore) null);
            socketFactory.setHostnameVerifier(hostnameVerifier);

            schemeRegistry.register(new Scheme("https", socketFactory, 443));
            
        } catch (Exception e) {
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        }
	    
	    connManager = new ThreadSafeClientConnManager(params, schemeRegistry);
	
	    httpClient = new DefaultHttpClient(connManager, params);
	}
	
	public static boolean isResolving()
	{
		return resolving.get();
	}
	
	/**
	 * Raises the flag the retry loops poll and wakes the resolving thread from any two-second
	 * wait; downloads already running are stopped through abortAll on each instance.
	 */
	public static void cancelAll()
	{
		cancelRequested.set(true);
		
		if (fetchThread != null) {
			fetchThread.interrupt();
		}
	}
	
	/**
	 * Fetches bytes offsetStart to offsetEnd inclusive into buffer from bufferOffset and returns
	 * the count that arrived. An error, a non-206 reply or no high-priority route gives 0. The
	 * buffer must have room for the whole range from bufferOffset; offsets 1000 to 1999 send
	 * bytes=1000-1999 and fill up to 1000 bytes.
	 */
	public final int download(long offsetStart, long offsetEnd, byte[] buffer, int bufferOffset)
	{
		// The range opened here is closed in the finally block, which also runs on each early
		// return inside the try.
		int connectionId = boostService.getStats().startDownloadRange(offsetStart, (int)(offsetEnd - offsetStart + 1), 1);
		HttpGet request = new HttpGet(uri);

		// Mapped hosts need their CDN name as Host; for all others the original name lets a URI
		// holding a bare address reach the right site.
		if (ZingHandler.hasCdnMapping(lastHost)) {
			request.setHeader("Host", ZingHandler.getCdnHost(lastHost));
		} else if (NixcdnResolver.isNixcdnHost(lastHost)) {
			request.setHeader("Host", NixcdnResolver.getCloudfrontHost(lastHost));			
		} else {
			request.setHeader("Host", lastHost);
		}
		
		request.setHeader("Range", "bytes=" + offsetStart + "-" + offsetEnd);

        int bytesWritten = 0;
        HttpEntity entity = null;

        try {
            synchronized(requestLock) {
                // Registered before the aborted check below, so abortAll can reach the request as
                // soon as it exists.
                activeRequests.add(request);
            }

            // Bracketed hosts skip the route request; if neither test holds, the method returns 0
            // without sending anything.
            boolean useHIPRI = NetworkUtils.isBracketedHost(uri) || NetworkUtils.requestHipriRoute(boostService, uri);

            if (useHIPRI) {
            	HttpResponse response;
            
            	synchronized(requestLock) {
            		// Skips sending when abortAll has already aborted this request.
            		if (request.isAborted()) {
            			AppLogger.error(SecondaryDownloader.class, "Request was aborted");
	
	                    return 0;
            		}
            	}
            	
            	response = httpClient.execute(request);
            
            	// 416 means the range lies outside the resource. Any status other than 206 Partial
            	// Content also ends with 0, since a plain 200 would carry the body from byte zero.
            	// Aborting drops the body unread.
            	if (response.getStatusLine().getStatusCode() == 416) {
            		AppLogger.error(SecondaryDownloader.class,
            				"Server could not find the requested range (" + offsetStart + " - " + offsetEnd + "): " +
            				response.getStatusLine().getReasonPhrase());
            		request.abort();

            		return 0;
            	} else if (response.getStatusLine().getStatusCode() != 206) {
            		AppLogger.error(SecondaryDownloader.class,
            				"Server could not satisfy our request (code " +
            				response.getStatusLine().getStatusCode() + "): " +
            				response.getStatusLine().getReasonPhrase());
            		request.abort();
            	
            		return 0;
            	}
            
            	entity = response.getEntity();
            } else {
            	return 0;
            }
		
            if (entity != null) {
            	InputStream entityStream = entity.getContent();
            	int blockSize = (int)(offsetEnd - offsetStart + 1);
            
            	// read may return fewer bytes than asked, so the loop runs until blockSize bytes
            	// arrive or the stream ends; a short body leaves bytesWritten below blockSize.
            	while (bytesWritten < blockSize) {
            		int bytesRead = entityStream.read(buffer, bufferOffset + bytesWritten, blockSize - bytesWritten);
            	
            		if (bytesRead == -1) {
            			break;
            		}

            		bytesWritten += bytesRead;
            	}
            } else {
            	AppLogger.error(SecondaryDownloader.class, "Missing body in server response");
            }
        } catch (IllegalStateException e) {
    			AppLogger.error(SecondaryDownloader.class, "Error while starting download IllegalStateException: " + e.getMessage());
    
    			return 0;
        } catch (SocketTimeoutException e) {
    			AppLogger.error(SecondaryDownloader.class, "Error while starting download SocketTimeoutException: " + e.getMessage());
    
    			return 0;
        } catch (ConnectTimeoutException e) {
    			AppLogger.error(SecondaryDownloader.class, "Error while starting download ConnectTimeoutException: " + e.getMessage());
    
    			return 0;
        } catch (SocketException e) {
    			AppLogger.error(SecondaryDownloader.class, "Error while starting download SocketException: " + e.getMessage());
    
    			return 0;
        } catch (IOException e) {
    			AppLogger.error(SecondaryDownloader.class, "Error while starting download IOException: " + e.getMessage());
    
    			return 0;
        } catch (Exception e) {
    			AppLogger.error(SecondaryDownloader.class, "Exception while starting download: " + e.getMessage());
    
    			return 0;
        } finally {
	        // Reports the bytes actually copied, even when a later read error makes the method
	        // return 0.
	        boostService.getStats().endDownloadRange(connectionId, offsetStart, bytesWritten, 1);

	        if (entity != null) {
	        	try {
	        		// Draining the rest of the body lets the pooled connection be reused by the
	        		// next request.
	        		entity.consumeContent();
        		} catch(IOException e) {
    				/* ignore */
        		}
	        }

	        synchronized(requestLock) {
	        	// Done on every exit so abortAll never touches a finished request.
	        	activeRequests.remove(request);
	        }
        }
        
        return bytesWritten;
	}
	
	/**
	 * Aborts each request currently registered by download on this instance, from any thread;
	 * requests already finished or not yet registered are untouched.
	 */
	public final void abortAll()
	{
		synchronized (requestLock) {
			Iterator<HttpGet> iter = activeRequests.iterator();
			
			while (iter.hasNext()) {
				iter.next().abort();
			}
		}
	}
}
