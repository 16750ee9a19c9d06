/*
 * Runs the long-lived Android service that owns the video caches, storage databases, Bluetooth
 * peer tables, transfer managers and local proxy. It creates them in onCreate and tears them down
 * in onDestroy, then kills its own process. Other components reach it through the binder and the
 * getters, and it reports changes to them by broadcast intents. Discovered group masters live in
 * discoveredMasters, guarded by that list's own lock; onMasterFound updates it and, in
 * quick-connect mode, posts a delayed QuickConnectJoinTask on the main looper. addPeer registers
 * each peer connection, and the one shared PeerDisconnectListener undoes that registration when
 * the connection drops.
 */
package sw.videob;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import sw.videob.bluetooth.BluetoothConnection;
import sw.videob.bluetooth.ConnectionListener;
import sw.videob.bluetooth.GroupRegistry;
import sw.videob.data.db.SecondaryDownloader;
import sw.videob.data.db.StreamFetcher;
import sw.videob.discovery.HlsProxy;
import sw.videob.stats.Analytics;
import sw.videob.storage.DownloadManager;
import sw.videob.util.AppLogger;
import sw.videob.util.NetworkUtils;
import sw.videob.util.ServerEntry;
import sw.videob.util.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

public class BoostService extends Service
{
	/**
	 * While set, this connection holds the foreground notification: its disconnect stops the
	 * notification, and onDestroy leaves the group while it is set.
	 */
	BluetoothConnection activePeer;
	/**
	 * Lookup table from a connection to its peer name and connected state; addPeer fills it and
	 * the disconnect listener removes the entry.
	 */
	sw.videob.bluetooth.PeerManager peerTable;
	sw.videob.bluetooth2.CacheManager bluetoothManager;
	sw.videob.bluetooth.UrlSharer urlSharer;
	GroupRegistry scanner;
	sw.videob.data.MicroDownloader transferManager;
	private DownloadManager downloadManager;
	private HlsProxy hlsProxy;
	DiskCache diskCache;
	Storage storage;
	sw.videob.stats.StatsCollector stats;
	final BoostServiceBinder binder;
	private VideoCache videoCache;
	/**
	 * Every other peer connection; entries leave only through PeerDisconnectListener, which
	 * onDestroy's disconnect loop relies on.
	 */
	Vector<BluetoothConnection> peers = new Vector<BluetoothConnection>();

	/**
	 * True only when the active network is TYPE_MOBILE; no active network, Wi-Fi or the
	 * high-priority mobile type all give false.
	 */
	boolean onCellular;
	VideoProxyServer proxyServer;
	private ConnectivityManager connectivity;

	/**
	 * Each access locks on the list itself, because discovery callbacks, scans and binder calls
	 * can reach it from different threads.
	 */
	ArrayList<ServerEntry> discoveredMasters = new ArrayList<ServerEntry>();
	private BroadcastReceiver bluetoothStateReceiver;


	public static boolean running = false;

	/**
	 * The binder and the listeners exist from construction, before onCreate, but the receivers are
	 * registered only in onCreate.
	 */
	public BoostService() 
	{
		binder = new BoostServiceBinder(this);
		peerListener = new PeerDisconnectListener(this);
		connectivityReceiver = new ConnectivityReceiver(this);
		bluetoothStateReceiver = new BluetoothStateReceiver(this);
	}

	/**
	 * The nickname comes from the binder, else the adapter's name, else "device", and is stored
	 * without this device's signature suffix.
	 */
	final void startScanning()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		String masterName = adapter.getName();
		String name = binder.getNickname();
		if (name == null)
			name = masterName != null ? masterName : "device";

		// Example: if the nickname is "Pixel [577]" and the suffix for this address is " [577]",
		// the stored nickname becomes "Pixel".
		if (name.endsWith(computeSignatureSuffix(sw.videob.util.NetworkUtils.getBluetoothAddress())))
		{
			name = name.substring(0, name.length() - computeSignatureSuffix(sw.videob.util.NetworkUtils.getBluetoothAddress()).length());
		}

		// The registry is created once and reused, so later calls, such as one for each Bluetooth
		// STATE_ON, only start it again.
		if (scanner == null)
		{
			scanner = new GroupRegistry(this, adapter);
		}

		binder.setNickname(name);
		scanner.start();
	}

	/**
	 * Needs connectivity, which onCreate sets before it first calls this.
	 */
	final void updateNetworkState()
	{
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null)
		{
			int type = info.getType();
			onCellular = type == ConnectivityManager.TYPE_MOBILE;
		}
		else onCellular = false;
	}

	public final BoostServiceBinder getBinder()
	{
		return binder;
	}

	public final void sendSlaveNotification(String masterAddress)
	{
		Intent intent = new Intent();
		intent.setAction("shoelacewireless.videobee.BoostService.UPDATE_SLAVE_NOTIFICATION_INTENT");
		intent.putExtra("shoelacewireless.videobee.BoostService.MASTER_NAME_EXTRA", masterAddress);
		sendBroadcast(intent);
	}

	/**
	 * Event type 1 is what the disconnect listener sends when a named, connected peer leaves.
	 */
	public final void sendConnectionsChanged(String name, int type)
	{
		Intent intent = new Intent();
		intent.setAction("shoelacewireless.videobee.VideoProxyService.CONNECTIONS_CHANGED_INTENT");
		intent.putExtra("shoelacewireless.videobee.BoostService.NAME_EXTRA", name);
		intent.putExtra("shoelacewireless.videobee.BoostService.EVENT_EXTRA", type);
		sendBroadcast(intent);
	}

	/**
	 * Records or refreshes a discovered master, broadcasts it, and may schedule an automatic join.
	 * The join is only scheduled when the binder is neither master nor slave and is in quick connect.
	 */
	public final void onMasterFound(String hostName, final String bluetoothAddress)
	{
		synchronized (discoveredMasters)
		{
			// Set when an entry with the same address is found, so the new entry is appended only
			// for an address not seen before.
			boolean handled = false;
			// An entry whose address equals the given one is updated in place and reactivated.
			// Otherwise a new active entry is appended, so repeated reports do not add duplicates.
			for (ServerEntry entry : discoveredMasters)
			{
				if (entry.address.equals(bluetoothAddress))
				{
					entry.nickname = hostName;
					entry.active = true;
					handled = true;
					break;
				}				
			} 

			if (!handled)
				discoveredMasters.add(new ServerEntry(hostName, bluetoothAddress, true));
		}

		Intent intent = new Intent();
		intent.setAction("shoelacewireless.videobee.BluetoothConnector.MASTER_FOUND_INTENT");
		intent.putExtra("shoelacewireless.videobee.VideoProxyService.SLAVE_NAME_EXTRA", hostName);
		intent.putExtra("shoelacewireless.videobee.VideoProxyService.SLAVE_ADDRESS_EXTRA", bluetoothAddress);
		sendBroadcast(intent);

		// Milliseconds to wait before joining; set only on the quick-connect path below.
		long delay;

		if (binder != null)
		{
			if (!binder.isMaster() && !binder.isSlave() && binder.isQuickConnected())
			{
				try
				{
					if (binder != null)
					{
						if (!binder.isMaster() && !binder.isSlave() && binder.isQuickConnected())
						{							
							// Example: with my address "00:11:22:33:44:55" and his
							// "66:77:88:99:AA:BB", compareTo is negative and this device waits
							// 3000 ms, while the other side sees the reverse and waits 15000 ms.
							// Only equal addresses and names fall back to a random 0 to 19999 ms.
							String hisAddress = bluetoothAddress;
							String myAddress = sw.videob.util.NetworkUtils.getBluetoothAddress();

							String hisName = hostName;
							String myName = sw.videob.util.NetworkUtils.getBluetoothName();

							// Order the join delay by address, then by name, so both sides do not join at once
							if (myAddress.compareTo(hisAddress) > 0)
								delay = 15000;
							else if (myAddress.compareTo(hisAddress) < 0)
								delay = 3000;
							else if (myName.compareTo(hisName) > 0)
								delay = 15000;
							else if (myName.compareTo(hisName) < 0)
								delay = 3000;
							else
								delay = new Random().nextInt(20000);

							AppLogger.error(BoostService.class, "Will delay joining by " + delay);

							// The task runs on the main thread after the delay and checks the
							// state again, because the device may have joined or hosted a group
							// meanwhile.
							new Handler(BoostService.this.getMainLooper()).postDelayed(new QuickConnectJoinTask(this, hostName, bluetoothAddress), delay);						
						}
					}
				}
				catch (Exception e)
				{
					AppLogger.error(BoostService.class, "Exception while auto joining for quickConnect" + e.getMessage());
				}
			}
		}

	}

	/**
	 * One instance serves every peer; it tells the active peer from the others by reference.
	 */
	final ConnectionListener peerListener;

	/**
	 * The listener is attached and the peer registered (with its command types) before start, so
	 * the connection reports to the service from its first event and no first command is unknown.
	 */
	public final void addPeer(BluetoothConnection target) 
	{
		target.addListener(peerListener);
		peerTable.addPeer(target);
		target.start();
	}

	/**
	 * Builds " [ddd]" from an MD5 hash of prefix followed by the hex characters of each signing
	 * certificate of this package, so the digits are stable for one address and one signing key.
	 */
	public final String computeSignatureSuffix(String prefix)
	{
		// Returned as it is, without brackets, when the package info or the digest cannot be
		// obtained.
		String sig = " 007";

		Signature[] result = null;

		try {
			PackageInfo package_info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			result = package_info.signatures;
		} catch (PackageManager.NameNotFoundException e) {
			AppLogger.error(BoostService.class, "Get BT Sig failed " + e);
			return sig;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		for (Signature s : result)
		{
			sb.append(s.toChars());
		}

		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e1) 
		{
			AppLogger.error(BoostService.class, "Get BT Sig failed " + e1);
			return sig;
		}

		// getBytes uses the platform default charset; the prefix and hex digits here are expected
		// to be ASCII.
		digest.update(sb.toString().getBytes());
		byte[] hash = digest.digest();

		// Three decimal digits derived from the first bytes of the hash
		StringBuilder digits = new StringBuilder();
		// Each signed byte is mapped into 0 to 9; for example, bytes 45, -23 and 7 give 5, 7 and
		// 7, so the result is " [577]".
		if (hash.length >= 3)
			sig = digits.append((hash[0] % 10 + 10) % 10 + "")
					.append((hash[1] % 10 + 10) % 10 + "")
					.append((hash[2] % 10 + 10) % 10).toString();
		return " [" + sig + "]";		
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Every client that binds receives the same binder object.
		return binder;
	}

	@Override
	public void onCreate() 
	{
		// Logging is set up and stale cache files are cleared before any component that writes
		// them is built.
		sw.videob.stats.LogManager.init(getApplicationContext());
		sw.videob.util.Storage.clearCache(getApplicationContext());
		AppLogger.openLog("service-debug.log");
		Utils.enableVerboseLogging(this);

		// Must be set before updateNetworkState, which reads it.
		connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		stats = new sw.videob.stats.StatsCollector(BoostService.this);
		File dbFile = sw.videob.BoostService.this.getDatabasePath("microcast-cache.db");
		// The database directories must exist before DiskCache and Storage open their files; a
		// failed mkdirs is only logged and construction goes on.
		if (!dbFile.getParentFile().exists())
		{
			boolean dbDirCreated = dbFile.getParentFile().mkdirs();
			if (!dbDirCreated)
			{
				AppLogger.error(getClass(), "Unable to create cache database directory");
			}
		}

		File dbFile2 = sw.videob.BoostService.this.getDatabasePath("microcast-storage.db");
		if (!dbFile2.getParentFile().exists())
		{
			boolean dbDirCreated = dbFile2.getParentFile().mkdirs();
			if (!dbDirCreated)
			{
				AppLogger.error(getClass(), "Unable to create storage database directory");
			}
		}

		// The storage backup database gets the same treatment as the main storage database.
		File dbFile3 = sw.videob.BoostService.this.getDatabasePath("microcast-storage-backup.db");
		if (!dbFile3.getParentFile().exists())
		{
			boolean dbDirCreated = dbFile3.getParentFile().mkdirs();
			if (!dbDirCreated)
			{
				AppLogger.error(getClass(), "Unable to create storage database directory");
			}
		}

		diskCache = new DiskCache(this, dbFile, new File(getFilesDir(), "microcast-cache"));
		storage = new Storage(this, dbFile2, dbFile3, new File(getFilesDir(), "microcast-storage"));

		StreamFetcher.configure(this);
		SecondaryDownloader.init(this);

		videoCache = new VideoCache(this);
		peerTable = new sw.videob.bluetooth.PeerManager(this);
		bluetoothManager = new sw.videob.bluetooth2.CacheManager(this);
		urlSharer = new sw.videob.bluetooth.UrlSharer(this);
		transferManager = new sw.videob.data.MicroDownloader(this);
		downloadManager = new DownloadManager(this);
		hlsProxy = new HlsProxy(this);

		updateNetworkState();

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		// With Bluetooth off or absent, scanning waits for BluetoothStateReceiver to see STATE_ON.
		if (adapter != null && adapter.isEnabled())
			startScanning();

		proxyServer = new VideoProxyServer(this);
		proxyServer.start();

		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

		// The pid file lets the watchdog kill this process when it hangs
		try
		{
			// The file holds only the decimal process id, which WatchdogThread parses with
			// Integer.valueOf.
			FileWriter fw = new FileWriter(new File(getCacheDir(), "microcast.pid"));
			fw.append(Integer.toString(android.os.Process.myPid()));
			fw.close();
		}
		catch (IOException ie)
		{
			AppLogger.logException(BoostService.class, "Unable to create pid file", ie);
		}

		// Listeners and registrations come last, after every component they may call exists.
		bluetoothManager.registerListener();
		transferManager.init();
		videoCache.register();
	}

	@Override
	public void onDestroy() 
	{
		// Transfers and the proxy stop first, so no new data moves while peers are being dropped
		// and the databases closed.
		bluetoothManager.stopAll();
		transferManager.cancel();

		proxyServer.stop();

		// The loop ends only as entries leave peers; disconnecting a peer leads to
		// PeerDisconnectListener, which removes it.
		while (peers.size() > 0)
		{
			BluetoothConnection peer = peers.get(0);
			if (peer != null)
				peer.disconnect();
		}

		if (activePeer != null)
		{
			binder.leaveGroup();
		}

		if (scanner != null)
			scanner.stop();

		stats.stop();

		diskCache.close();
		storage.close();

		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(bluetoothStateReceiver);
		// Removing the pid file keeps the watchdog from acting on the process that is about to
		// end.
		new File(getCacheDir(), "microcast.pid").delete();

		AppLogger.closeLog();

		AppLogger.error(BoostService.class, "Service destroyed");

		// The kill runs on a thread of its own, so onDestroy returns to the system first.
		new Thread(new SelfKillTask(this)).start();
	}

	private BroadcastReceiver connectivityReceiver;


	/**
	 * The system recreates a sticky service after killing it, passing a null intent; that intent
	 * is not read here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Will resume
		return START_STICKY;
	}

	public final void notifyStatsAvailable()
	{
		Intent intent = new Intent();
		intent.setAction("shoelacewireless.videobee.BoostService.STATS_AVAILABLE_INTENT");
		sendBroadcast(intent);
	}

	public final void notifyStartBoosting()
	{
		Intent intent = new Intent();
		intent.setAction("shoelacewireless.videobee.BoostService.START_BOOSTING_INTENT");
		sendBroadcast(intent);
	}

	public final void notifyStopBoosting()
	{
		Intent intent = new Intent();
		intent.setAction("shoelacewireless.videobee.BoostService.STOP_BOOSTING_INTENT");
		sendBroadcast(intent);
	}

	/**
	 * The value as of the last updateNetworkState, from onCreate or a connectivity broadcast.
	 */
	public final boolean isOnCellular()
	{
		return onCellular;
	}

	public final void notifyStartMasterNotification()
	{
		Intent intent = new Intent();
		intent.setAction("shoelacewireless.videobee.BoostService.START_MASTER_NOTIFICATION_INTENT");
		sendBroadcast(intent);
	}

	public final void notifyStartSlaveNotification()
	{
		Intent intent = new Intent();
		intent.setAction("shoelacewireless.videobee.BoostService.START_SLAVE_NOTIFICATION_INTENT");
		sendBroadcast(intent);
	}

	/**
	 * Passing true also removes the notification that startForegroundNotification posted.
	 */
	public final void stopForegroundNotification() 
	{
		stopForeground(true);
	}	

	/**
	 * Keeps the service in the foreground while it is a slave of a group. Id 1 is the slave
	 * notification that the browser updates once the join is done.
	 */
	public final void startForegroundNotification()
	{
		Notification notification = new NotificationCompat.Builder(this)
				.setContentTitle(getText(R.string.app_name))
				.setContentText(getText(R.string.notification_connecting))
				.setSmallIcon(R.drawable.ic_notification_icon)
				.setOngoing(true)
				.getNotification();
		startForeground(1, notification);
	}

	/**
	 * Ends the discoverable period that advertises this device as a group master, once it joins
	 * another group. setScanMode is hidden, so it is reached by reflection; a failure only leaves
	 * the device discoverable until its timeout.
	 */
	public final void stopAdvertising()
	{
		try
		{
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null && adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
				BluetoothAdapter.class.getMethod("setScanMode", int.class).invoke(adapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE);
		}
		catch (Exception e)
		{
			AppLogger.error(BoostService.class, "Unable to stop advertising: " + e);
		}
	}

	public final void clearDiscoveredPeers()
	{
		synchronized (discoveredMasters)
		{
			discoveredMasters.clear();
		}
	}

	/**
	 * The transfer manager found no peer session left to download for.
	 */
	public final void onNoPendingSession()
	{
		notifyStopBoosting();
	}

	/**
	 * The transfer manager resumed downloading for a peer session.
	 */
	public final void onSessionResumed()
	{
		notifyStartBoosting();
	}

	/**
	 * Clears the known masters and seeds the list with the last joined group from preferences, so
	 * it can be offered before discovery reports it again.
	 */
	public final void startMasterScan()
	{
		synchronized (this.discoveredMasters)
		{
			this.discoveredMasters.clear();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (prefs.contains("last_group_address"))
			{
				String groupAddress = prefs.getString("last_group_address", null);
				String groupName = prefs.getString("last_group_name", null);
				if (groupAddress != null)
				{
					// The entry starts inactive; if onMasterFound later reports the same address,
					// it updates this entry in place and marks it active.
					ServerEntry last = new ServerEntry(groupName, groupAddress, false);
					last.primary = true;

					// The nested lock is on the same list and the same thread, so Java's reentrant
					// monitor lets it through.
					synchronized (this.discoveredMasters)
					{
						this.discoveredMasters.add(last);
					}
				}
			}

		}

		// The broadcast goes out after the lock is released, so receivers that read the list do
		// not wait on it.
		Intent intent = new Intent();
		intent.setAction("shoelacewireless.videobee.BoostService.MASTER_SCAN_STARTED");
		sendBroadcast(intent);
	}

	public final void notifyJoinStarted()
	{
		Intent intent = new Intent();
		intent.setAction("shoelacewireless.videobee.BoostService.JOIN_STARTED_INTENT");
		sendBroadcast(intent);
	}	

	public final void notifyScanFinished()
	{
		Intent intent = new Intent();
		intent.setAction("shoelacewireless.videobee.BoostService.MASTER_SCAN_FINISHED");
		sendBroadcast(intent);
	}

	public final sw.videob.stats.StatsCollector getStats() {
		return stats;
	}

	public final sw.videob.bluetooth2.CacheManager getBluetoothManager() {
		return bluetoothManager;
	}

	public final VideoCache getVideoCache() {
		return videoCache;
	}

	public final sw.videob.bluetooth.UrlSharer getUrlSharer() {
		return urlSharer;
	}

	public final DiskCache getDiskCache() {
		return diskCache;
	}

	public final Storage getStorage() {
		return storage;
	}

	public final sw.videob.data.MicroDownloader getTransferManager() {
		return transferManager;
	}

	public final DownloadManager getDownloadManager() {
		return downloadManager;
	}

	public final HlsProxy getHlsProxy() {
		return hlsProxy;
	}

	public final VideoProxyServer getProxyServer() {
		return proxyServer;
	}

	public final sw.videob.bluetooth.PeerManager getPeerTable() {
		return peerTable;
	}

	public final GroupRegistry getScanner()
	{
		return this.scanner;
	}

	/**
	 * Undoes addPeer for a connection that has dropped, whether it was the active peer or one of
	 * the others.
	 */
	private static final class PeerDisconnectListener implements ConnectionListener 
	{
		private BoostService service;
		PeerDisconnectListener(BoostService service)
		{
			this.service = service;
		}

		@Override
		public void onDisconnected(BluetoothConnection target) 
		{
			if (service.activePeer == target)
			{
				service.activePeer = null;
				service.stopForegroundNotification();
			}
			else
			{
				service.peers.remove(target);
				if (Analytics.isEnabled())
				{
					Map<String,String> args = new HashMap<>();
					// The hash code stands in for the peer name in analytics.
					args.put("Peer_Name", "" + target.hashCode());
					Analytics.logEventWithParams("Service_Peer_Left", args);
				}
			}

			// The name and connected state are read before the tables drop the connection, which
			// would leave nothing to read afterwards.
			String name = service.peerTable.getPeerName(target);
			boolean connected = service.peerTable.isConnected(target);
			service.bluetoothManager.detachPeer(target);
			service.peerTable.removePeer(target);
			service.urlSharer.removePeer(target);

			// Only a peer that had a name and was connected is reported as gone, with event type
			// 1.
			if (name != null && connected)
				service.sendConnectionsChanged(name, 1);
		}
	}

	private static final class ConnectivityReceiver extends BroadcastReceiver 

	{

		private BoostService service;
		ConnectivityReceiver(BoostService service)
		{
			this.service = service;
		}

		@Override
		public void onReceive(Context ctx, Intent intent) {
			// The extra can be absent, hence the null check.
			NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (info != null &&
					info.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI &&
					!info.isConnected())
			{
				NetworkUtils.notifyWaiters();
			}

			service.updateNetworkState();
			if (service.onCellular)
			{
			}
		}

	}

	/**
	 * Only a change to STATE_ON acts; turning Bluetooth off does not stop the registry here.
	 */
	private static final class BluetoothStateReceiver extends BroadcastReceiver
	{

		private BoostService service;
		BluetoothStateReceiver(BoostService service)
		{
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
					&& intent.hasExtra(BluetoothAdapter.EXTRA_STATE))
			{
				// STATE_OFF is only a default for the lookup; the extra's presence was checked
				// above.
				int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				if (newState == BluetoothAdapter.STATE_ON)
				{
					service.startScanning();
				}
			}
		}
	}

	/**
	 * Ends the service's process once onDestroy has finished; the service argument is not kept.
	 */
	private static final class SelfKillTask implements Runnable 
	{ 
		SelfKillTask(BoostService service)
		{
		}

		@Override
		public void run()
		{
			try
			{
				Thread.sleep(0);
				AppLogger.error(getClass(), "MicroCast service self-killed");
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			catch (InterruptedException e) 
			{
				AppLogger.error(BoostService.class, "Interrupted while waiting to kill MicroCast Service process");
			}
		}
	}

	/**
	 * Carries one discovered master from onMasterFound to the delayed join on the main thread.
	 */
	private static final class QuickConnectJoinTask implements Runnable
	{
		private final String hostName;
		private final String masterAddress;

		private BoostService service;
		QuickConnectJoinTask(BoostService service, String hostName, String masterAddress)
		{
			this.service = service;
			this.hostName = hostName;
			this.masterAddress = masterAddress;
		}

		@Override
		public void run()
		{
			try
			{
				if (service.binder != null)
				{
					// Checked again after the delay. If this device has become master or slave, or the binder is
					// disabled, the join is cancelled and logged.
					if (!service.binder.isMaster() && !service.binder.isSlave() && service.binder.isQuickConnected())
					{
						// The two broadcasts bracket the blocking joinMaster call. The second one
						// carries its result under the join-result extra.
						Intent finishedIntent = new Intent();
						finishedIntent.setAction("shoelacewireless.videobee.BoostService.JOIN_FOR_QUICK_CONNECT_INTENT");
						finishedIntent.putExtra("shoelacewireless.videobee.BoostService.QUICK_CONNECT_HOST_NAME_EXTRA", hostName);
						service.sendBroadcast(finishedIntent);

						// Runs on the main looper thread, so that thread waits until the join
						// returns.
						int result = service.binder.joinMaster(masterAddress);

						finishedIntent = new Intent();
						finishedIntent.setAction("shoelacewireless.videobee.BoostService.FINISHED_JOIN_FOR_QUICK_CONNECT_INTENT");
						finishedIntent.putExtra("shoelacewireless.videobee.BoostService.QUICK_CONNECT_HOST_NAME_EXTRA", hostName);
						finishedIntent.putExtra("shoelacewireless.videobee.BoostService.QUICK_CONNECT_JOIN_RESULT_EXTRA", result);

						service.sendBroadcast(finishedIntent);
					}
					else
					{
						AppLogger.error(BoostService.class, "Cancelled joining a master: no longer in quick connect");
					}
				}
			}
			catch (Exception e)
			{
				AppLogger.error(BoostService.class, "Exception while auto joining for quickConnect" + e.getMessage());
			}
		}
	}
}
