/*
 * Declares the Binder interface through which clients call the boost service; BoostServiceUI gets
 * it from the bound IBinder with BoostServiceStub.asInterface. Each abstract method is a remote
 * call that throws RemoteException when the call cannot complete. The default methods add the
 * names the screens use, each built on the client side from one or two of the abstract calls.
 * DownloadStatus wraps one such result.
 */
package sw.videob;

import android.os.IInterface;
import android.os.RemoteException;

import sw.videob.util.RangeList;
import sw.videob.util.ServerEntry;

/** 
 * IPC Interface 
 */
public interface RemoteBoostService extends IInterface
{

	public long getProxyRangeStart() throws android.os.RemoteException;
	public long getProxyPosition() throws android.os.RemoteException;
	public int getProxyPort() throws android.os.RemoteException;
	public double getGroupSpeed() throws android.os.RemoteException;
	public double getBluetoothUploadRate() throws android.os.RemoteException;
	public double getMobileSpeed() throws android.os.RemoteException;
	public double getWifiSpeed() throws android.os.RemoteException;
	/**
	 * stopAll runs stopAllTransfers: both stop the Bluetooth caching, the downloads and the proxy
	 * connections, on a thread of their own.
	 */
	public void stopAll() throws android.os.RemoteException;
	public boolean isBoosting() throws android.os.RemoteException;
	public double getMobileAndWifiSpeed() throws android.os.RemoteException;
	public long getCurrentVideoSize() throws android.os.RemoteException;
	public long getSharedVideosTotal() throws android.os.RemoteException;
	public long getMobileDataUsed() throws android.os.RemoteException;
	public long getBandwidthSaved() throws android.os.RemoteException;
	public void stopStatistics() throws android.os.RemoteException;
	public boolean hasStatistics() throws android.os.RemoteException;
	public long getUploadRate() throws android.os.RemoteException;
	public boolean hasActiveSession() throws android.os.RemoteException;
	public long getGroupTotalRate() throws android.os.RemoteException;
	public boolean hasActiveDownload() throws android.os.RemoteException;
	public void stopAllTransfers() throws android.os.RemoteException;
	/**
	 * PingThread calls this every 2.5 seconds and ignores the result; a call unanswered for over
	 * five seconds makes the watchdog kill the process named in microcast.pid.
	 */
	public int pingService() throws android.os.RemoteException;
	public void cancelAllDownload() throws android.os.RemoteException;
	public String getActiveDownloadUri() throws android.os.RemoteException;
	public void stopCaching() throws android.os.RemoteException;
	/**
	 * Blocking call. BoostService.QuickConnectJoinTask sends its result in the finished-join
	 * broadcast for quick connect.
	 */
	public int joinMaster(String deviceAddress) throws android.os.RemoteException;
	public void startListening() throws android.os.RemoteException;
	public void setBoostLevel(int level) throws android.os.RemoteException;
	/**
	 * Queues a video to be saved: its url, the personalized url to fetch it from and its size in
	 * bytes.
	 */
	public void addDownloadTask(String url, String personalUrl, long size) throws android.os.RemoteException;
	public void shareUrl(java.lang.String peerAddress, java.lang.String url, boolean isVideo) throws android.os.RemoteException;
	public void shareVideo(java.lang.String url, boolean isVideo) throws android.os.RemoteException;
	public boolean deleteFile(java.lang.String directory, java.lang.String fileName) throws android.os.RemoteException;
	public boolean exportVideo(java.lang.String url, java.lang.String directory, java.lang.String fileName) throws android.os.RemoteException;
	public void changeBoostLevel(int level) throws android.os.RemoteException;
	public void startCaching(String url, String personalUrl, boolean exclusive) throws android.os.RemoteException;
	/**
	 * isMaster, isSlave and isQuickConnected together decide whether an automatic quick-connect
	 * join is scheduled and whether it still runs.
	 */
	public boolean isMaster() throws android.os.RemoteException;
	public void setVideoDuration(int duration) throws android.os.RemoteException;
	/**
	 * BoostService.startScanning stores the nickname without the signature suffix, and a null from
	 * getNickname makes it fall back to the adapter's name.
	 */
	public void setNickname(String nickname) throws android.os.RemoteException;
	public boolean isSlave() throws android.os.RemoteException;
	public void refuseSlave(String slaveAddress) throws android.os.RemoteException;
	public String getConnectedNodeName() throws android.os.RemoteException;
	public void acceptSlave(String slaveAddress) throws android.os.RemoteException;
	public String getBoostingUrl() throws android.os.RemoteException;
	public long getVideoSize(String url) throws android.os.RemoteException;
	public boolean isJoining() throws android.os.RemoteException;
	/**
	 * The byte ranges of the video at url in the cache that came over Bluetooth, mobile or Wi-Fi,
	 * and (getStoredRanges) those saved in storage, as RangeList values.
	 */
	public RangeList getBluetoothRanges(String url) throws android.os.RemoteException;
	public void cancelJoin() throws android.os.RemoteException;
	public RangeList getMobileRanges(String url) throws android.os.RemoteException;
	public void leaveGroup() throws android.os.RemoteException;
	public RangeList getWifiRanges(String url) throws android.os.RemoteException;
	public void disbandGroup() throws android.os.RemoteException;
	public void removeFromCache(String url) throws android.os.RemoteException;
	public int getPeerCount() throws android.os.RemoteException;
	public long getVideoLength(String url) throws android.os.RemoteException;
	public String getPeerVersion() throws android.os.RemoteException;
	public String getContentType(String url) throws android.os.RemoteException;
	public void hostGroup() throws android.os.RemoteException;
	public long getStoredBytes(String url) throws android.os.RemoteException;
	public void discoverMasters() throws android.os.RemoteException;
	public void removeVideo(String url) throws android.os.RemoteException;
	public ServerEntry[] getMasters() throws android.os.RemoteException;
	public RangeList getStoredRanges(String url) throws android.os.RemoteException;
	public String getNickname() throws android.os.RemoteException;
	public boolean isDownloadComplete(String url) throws android.os.RemoteException;
	public String getMasterNickname() throws android.os.RemoteException;
	public String getProxyUri(String url) throws android.os.RemoteException;
	public void startQuickConnect() throws android.os.RemoteException;
	public void startStorageDownload(String url) throws android.os.RemoteException;
	public void quickDisconnect() throws android.os.RemoteException;
	public void startCachingUrl(String url) throws android.os.RemoteException;
	public boolean isQuickConnected() throws android.os.RemoteException;
	public boolean isDownloading(String url) throws android.os.RemoteException;
	public void resetGroupMode() throws android.os.RemoteException;
	public void cancelDownload(String url) throws android.os.RemoteException;
	public void trimCache() throws android.os.RemoteException;
	public String getHlsProxyUri(String url) throws android.os.RemoteException;
	public long getLastCacheWriteTime() throws android.os.RemoteException;
	public long getTimeSinceCacheWrite() throws android.os.RemoteException;
	public void backupStorage() throws android.os.RemoteException;
	public long getStorageAge() throws android.os.RemoteException;
	public long getStorageWriteRate() throws android.os.RemoteException;
	public void startHlsCaching() throws android.os.RemoteException;
	public void resetStatistics() throws android.os.RemoteException;
	public void startNextDownload() throws android.os.RemoteException;
	public int getNumberOfDownloads() throws android.os.RemoteException;
	public long getLocalStorageSize() throws android.os.RemoteException;
	public void clearCache() throws android.os.RemoteException;

	/**
	 * The screens' names for calls above that already do the job; they travel as those calls.
	 */
	public default String getBoostingTitle() throws RemoteException { return getBoostingUrl(); }
	/**
	 * isGroupHost and isGroupEnabled both return isMaster, so the two cannot differ.
	 */
	public default boolean isGroupHost() throws RemoteException { return isMaster(); }
	public default boolean isGroupEnabled() throws RemoteException { return isMaster(); }
	/**
	 * Both are one remote call to the aliased method and throw whatever it throws.
	 */
	public default boolean isGroupConnected() throws RemoteException { return isSlave(); }
	public default boolean isQuickConnecting() throws RemoteException { return isJoining(); }
	/**
	 * Returns true whatever startQuickConnect does, so true does not confirm that quick connect
	 * started.
	 */
	public default boolean quickConnect() throws RemoteException { startQuickConnect(); return true; }
	public default int getConnectedCount() throws RemoteException { return getPeerCount(); }
	/**
	 * getConnectedCount and getGroupPeerCount both return getPeerCount, which for a slave leaves
	 * out its master.
	 */
	public default int getGroupPeerCount() throws RemoteException { return getPeerCount(); }
	/** The other members of the group: the slaves of a master, or the master of a slave. */
	public default int getGroupMemberCount() throws RemoteException { return getPeerCount() + (isSlave() ? 1 : 0); }
	/**
	 * A video counts as playable only once isDownloadComplete reports it complete; a partly stored
	 * one gives false.
	 */
	public default boolean isPlayable(String url) throws RemoteException { return isDownloadComplete(url); }
	/**
	 * getFileSize and getContentLength are the same call, getVideoSize.
	 */
	public default long getFileSize(String url) throws RemoteException { return getVideoSize(url); }
	public default long getContentLength(String url) throws RemoteException { return getVideoSize(url); }
	/**
	 * The status is a snapshot of the stored bytes at the moment of the call; it does not update.
	 */
	public default DownloadStatus getDownloadStatus(String url) throws RemoteException { return new DownloadStatus(getStoredBytes(url)); }
	/**
	 * Two remote calls: the active download can change between them, and a null uri is passed on
	 * as it is.
	 */
	public default long getActiveDownloadStoredBytes() throws RemoteException { return getStoredBytes(getActiveDownloadUri()); }
	public default long getTotalSize() throws RemoteException { return getVideoSize(getActiveDownloadUri()); }

	/**
	 * A saved video's download as My Videos shows it: the bytes stored so far.
	 */
	public static final class DownloadStatus
	{
		/**
		 * Final, so a status never changes after it is built.
		 */
		private final long downloadedBytes;

		/**
		 * Package-private, so code outside this package gets instances only from
		 * getDownloadStatus.
		 */
		DownloadStatus(long downloadedBytes)
		{
			this.downloadedBytes = downloadedBytes;
		}

		public long getDownloadedBytes()
		{
			return downloadedBytes;
		}
	}
}
