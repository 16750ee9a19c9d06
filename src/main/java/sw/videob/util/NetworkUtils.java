/*
 * Static helpers that check and switch the device's network radios, resolve host names through a
 * chosen DNS server, and route traffic to a host over the high-priority mobile link.
 * requestHipriRoute chains several of them. It enables the high-priority mobile feature and polls
 * its state using the two timing fields. It then takes the host out of the URL with extractHost,
 * packs its IPv4 address with hostToIpv4Int and asks for a route. resolveHosts stands apart: it
 * uses the dnsjava library and returns an empty set on any setup failure.
 */
package sw.videob.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

import sw.videob.data.db.StreamFetcher;

public class NetworkUtils {
	private static boolean sEnabled = false;
	/**
	 * Poll period and total wait for requestHipriRoute; with 500 and 5000 the state is checked at
	 * most 10 times, about five seconds.
	 */
	public static int sPollIntervalMs = 500;
	public static int sTimeoutMs = 5000;
	private static Object sLock = new Object();
	
	/**
	 * Wakes every thread blocked in wait() on the shared sLock monitor.
	 */
	public static void notifyWaiters() {
		synchronized(sLock) {
			sLock.notifyAll();
		}
	}
	
	/**
	 * Looks only at the Wi-Fi network type; a missing NetworkInfo counts as not connected.
	 */
	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		return info != null && info.isConnected();
	}
	
	/**
	 * Switches the Wi-Fi radio off only when a Wi-Fi link is connected, so a radio that is on but
	 * unconnected stays on.
	 */
	public static void disableWifi(Context context) {
		if (isWifiConnected(context)) {
			((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		}
	}
	
	/* True if the host part of the url is a bracketed (IPv6) literal */
	public static boolean isBracketedHost(String url) {
		String host = extractHost(url);
		return !TextUtils.isEmpty(host) && host.startsWith("[");
	}
	
	private static String extractHost(String url) {
		int off = 0;
		// The "> 0" test means a "://" at index 0 is not taken as a scheme.
		if ((off = url.indexOf("://")) > 0) {
			url = url.substring(off+3);
		}
		if ((off = url.indexOf(':')) >= 0) {
			url = url.substring(0, off);
		}
		if ((off = url.indexOf('/')) >= 0) {
			url = url.substring(0, off);
		}
		if ((off = url.indexOf('?')) >= 0) {
			url = url.substring(0, off);
		}
		return url;
	}
	
	private static int hostToIpv4Int(String host) {
		InetAddress ip = null;
		try {
			ip = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			return -1;
		}
		byte[] iAddress = ip.getAddress();
		// only an IPv4 address fits into an int
		if (iAddress.length != 4) { 
			return -1;
		}
		
		// The 0xff masks undo Java's sign extension of bytes, so an octet such as 200 does not
		// fill the upper bits with ones.
		int ipaddr = ( 0xff & iAddress[0]) |
				(( 0xff & iAddress[1]) << 8) |
				(( 0xff & iAddress[2]) << 16) |
				(( 0xff & iAddress[3]) << 24) ;
		
		return ipaddr;
	}
	
	/**
	 * Does nothing on devices without a mobile network type. Otherwise any high-priority mobile
	 * state other than DISCONNECTED counts as active and switches mobile data off through
	 * setMobileDataEnabled.
	 */
	public static void disableMobileDataIfConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null) {
			return;
		}
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
		
		if (mobile != null && mobile.getState().compareTo(NetworkInfo.State.DISCONNECTED) != 0) {
			setMobileDataEnabled(context, false);
		} 
	}
	/**
	 * Returns false when the device has no Bluetooth adapter; the address and name getters below
	 * return an empty string in that case.
	 */
	public static boolean isBluetoothEnabled() {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		if (bt == null) {
			return false;
		} else {
			return bt.isEnabled();
		}
	}
	
	public static String getBluetoothAddress() {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		if (bt == null) {
			return "";
		} else {
			return bt.getAddress();
		}
	}
	
	public static String getBluetoothName() {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		if (bt == null) {
			return "";
		} else {
			return bt.getName();
		}
	}

	/**
	 * Returns false when the device has no high-priority mobile type, when enabling it fails, or
	 * when the host has no IPv4 address. Otherwise it returns whatever requestRouteToHost reports.
	 */
	public static boolean requestHipriRoute(Context context, String url) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI) == null) {
			return false;
		}
		/* Wait for the HIPRI connection; the route is requested even if it never comes up */
		try
		{
			// A platform that refuses the legacy call (UnsupportedOperationException) lands in the
			// catch below and returns false.
			if (-1 == cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI")) {
				return false;
			}
			// The loop runs sTimeoutMs / sPollIntervalMs times; a zero interval throws
			// ArithmeticException here, and the catch turns that into false.
			for (int pollcount = 0; pollcount < sTimeoutMs / sPollIntervalMs; pollcount++) {
				if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState().compareTo(NetworkInfo.State.CONNECTED) == 0  )
				{
					break;
				}
				Thread.sleep(sPollIntervalMs);
			}
		} catch (Exception e) {
			return false;
		}
		// extractHost yields an empty string for inputs such as "/path", and in that case the raw
		// url is passed to the resolver instead.
		String domain = extractHost(url);
		int hostAddress = 0;
		if (!TextUtils.isEmpty(domain) ) {
			hostAddress = hostToIpv4Int(domain);
		} else {
			hostAddress = hostToIpv4Int(url);
		}
		if (-1 == hostAddress) {
			return false;
		}

		return cm.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, hostAddress);
	}
	
	/**
	 * Reaches the connectivity service's hidden mService object by reflection and calls its
	 * setMobileDataEnabled(boolean). Any failure, such as a missing field or method or a denied
	 * call, is swallowed, so callers cannot tell whether the switch took place.
	 */
	public static void setMobileDataEnabled(Context context, boolean enabled) {
		try {
			final ConnectivityManager conman = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			final Class<?> conmanClass = Class.forName(conman.getClass()
					.getName());
			final Field iConnectivityManagerField = conmanClass
					.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			final Object iConnectivityManager = iConnectivityManagerField
					.get(conman);
			final Class<?> iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());
			final Method setMobileDataEnabledMethod = iConnectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled",
							Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);

			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		} catch (Exception e) {
			
		}
	}
	public static Set<String> resolveHosts(final String host, final String dnsServerIp, final boolean isTcp) {
		return resolveHosts(host, dnsServerIp, isTcp, Type.A);
	}

	/** The same lookup for the given record type, Type.A or Type.AAAA. */
	public static Set<String> resolveHosts(final String host, final String dnsServerIp, final boolean isTcp, final int type) {
		// The set drops duplicate addresses and stays empty on every failure path, so callers get
		// an empty set and never null.
		Set<String> hosts = new HashSet<String>();
		SimpleResolver dns;
		try {
			// The system property videob.dns.server (host or host:port) replaces the name server
			// the caller names, so runs and tests can point every lookup at a local server.
			String server = System.getProperty("videob.dns.server");
			if (server != null && server.length() > 0) {
				int colon = server.lastIndexOf(':');
				if (colon > 0 && server.indexOf(':') == colon) {
					dns = new SimpleResolver(server.substring(0, colon));
					dns.setPort(Integer.parseInt(server.substring(colon + 1)));
				} else {
					dns = new SimpleResolver(server);
				}
			} else {
				dns = new SimpleResolver(dnsServerIp);
			}
		} catch (UnknownHostException e) {
			AppLogger.error(StreamFetcher.class, "Unknown Dns Server: "+e.getMessage());
			return hosts;
		}
		
		/* Create a lookup object for the host and record type */
		Lookup lookup;
		try {
			lookup = new Lookup(host, type);
		} catch (TextParseException e) {
			AppLogger.error(StreamFetcher.class, "Could not parse the hostName for dns lookup "+e.getMessage());
			return hosts;
		}
		
		/* We have a lookup object, tell it what server to use */
		lookup.setResolver(dns);
		
		/* Now actually look up the hostname and pull out any IPs that were found */
		Record[] answers = lookup.run();
	
		// run() returns null when the lookup fails or finds nothing, which leaves the set empty.
		if (answers != null) {
			for(Record dnsRecord: answers) {
				// Lookup gives only records of the asked type: ARecord or AAAARecord.
				hosts.add((dnsRecord instanceof AAAARecord ? ((AAAARecord) dnsRecord).getAddress() : ((ARecord) dnsRecord).getAddress()).getHostAddress());
			}
		}
		return hosts;
	}
	


}
