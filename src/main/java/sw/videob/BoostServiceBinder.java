/*
 * Exposes the boost service to clients as binder calls that mostly forward to objects held on the
 * service field: the proxy server, statistics, transfer manager, download manager, disk cache,
 * storage and Bluetooth scanner. Many getters wrap their call in a try block, log any exception
 * and return 0, false, null or an empty string, while other calls, such as the transfer and
 * download commands, let exceptions reach the caller. Group membership lives in shared service
 * state: activePeer marks this device as a slave and peers lists slaves while hosting. joinMaster,
 * cancelJoin, leaveGroup, disbandGroup and quickDisconnect read and change that state, and an
 * atomic flag plus a volatile cancel flag let cancelJoin on another thread abort a blocking join.
 */
package sw.videob;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import sw.videob.bluetooth.BluetoothConnection;
import sw.videob.bluetooth.GroupRegistry;
import sw.videob.command.QuickDisconnectMasterDisbandCommand;
import sw.videob.data.MicroDownloader;
import sw.videob.stats.Analytics;
import sw.videob.storage.DownloadTask;
import sw.videob.util.AppLogger;
import sw.videob.util.NetworkUtils;
import sw.videob.util.RangeList;
import sw.videob.util.ServerEntry;
import sw.videob.util.Tag;

public final class BoostServiceBinder extends BoostServiceStub
{
	/**
	 * True only while a joinMaster call is inside its guarded block. compareAndSet lets just one
	 * join run at a time, the outer finally clears it on every exit path, and isJoining reports
	 * it.
	 */
	private final AtomicBoolean connecting = new AtomicBoolean();
	/**
	 * Volatile so that a write made by cancelJoin on one thread is seen by joinMaster on the
	 * thread blocked in connect. joinMaster clears it at the start of each attempt and checks it
	 * twice after connecting.
	 */
	private volatile boolean cancelRequested;
	/**
	 * The service whose components every method here reaches through; it is never reassigned after
	 * construction.
	 */
	BoostService service;
	
	public BoostServiceBinder(BoostService service)
	{
		super();
		this.service = service;
	}
	
	@Override
	public final long getProxyRangeStart()
	{
		long ret = 0L;

		try
		{
			// Like the other wrapped getters in this class, a failure is logged and the default 0
			// is returned instead of passing the exception to the caller.
			ret = service.proxyServer.getRangeStart();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}

		return ret;
	}

	@Override
	public final long getProxyPosition()
	{
		long ret = 0L;

		try
		{
			ret = service.proxyServer.getPosition();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}

		return ret;
	}

	@Override
	public final int getProxyPort()
	{
		int ret = 0;
		
		try
		{
			// getProxyUri and getHlsProxyUri build their loopback address from this value, so a
			// failure here gives them port 0.
			ret = service.proxyServer.getPort();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
		
		return ret;
	}

	@Override
	public final double getGroupSpeed()
	{
		double ret = 0.0;
		
		try
		{
			// Despite the method name, this reads the Bluetooth download rate from stats.
			ret = service.stats.getBluetoothDownloadRate();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
		
		return ret;
	}

	@Override
	public final double getBluetoothUploadRate()
	{
		double ret = 0.0;
		
		try
		{
			ret = service.stats.getBluetoothUploadRate();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
		
		return ret;
	}

	@Override
	public final double getMobileSpeed()
	{
		double ret = 0.0;
		
		try
		{
			ret = service.stats.getMobileDownloadRate();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
		
		return ret;
	}

	@Override
	public final double getWifiSpeed()
	{
		double ret = 0.0;
		
		try
		{
			ret = service.stats.getWifiDownloadRate();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
		
		return ret;
	}

	@Override
	public final void stopAll()
	{
		// Delegates to stopAllTransfers, so each call also starts a new thread.
		stopAllTransfers();
	}

	@Override
	public final boolean isBoosting()
	{
		// No try block here: an exception from the transfer manager reaches the caller, as in the
		// other unwrapped getters.
		return service.getTransferManager().hasActiveThreads();
	}

	@Override
	public final double getMobileAndWifiSpeed()
	{
		double ret = 0.0;
		
		try
		{
			ret = service.stats.getCellAndWifiRate();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
		
		return ret;
	}

	@Override
	public final long getCurrentVideoSize()
	{
		// Reads the transferManager field directly rather than through getTransferManager().
		return service.transferManager.getFileSize();
	}

	@Override
	public final long getSharedVideosTotal()
	{
		long ret = 0L;
		
		try
		{
			ret = service.stats.getSharedVideosTotal();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
		
		return ret;
	}

	@Override
	public final long getMobileDataUsed()
	{
		long ret = 0L;
		
		try
		{
			// Named for mobile data, this returns the mobile download total from stats.
			ret = service.stats.getMobileDownloadTotal();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
		
		return ret;
	}

	@Override
	public final long getBandwidthSaved()
	{
		long ret = 0L;
		
		try
		{
			// The figure reported as bandwidth saved is the stats total named Bluetooth-on-mobile.
			ret = service.stats.getBluetoothOnMobileTotal();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
		
		return ret;
	}

	@Override
	public final void stopStatistics()
	{
		try
		{
			// stopStatistics is wrapped, but resetStatistics and hasStatistics call stats directly
			// and let exceptions through.
			service.stats.stop();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
	}

	@Override
	public final boolean hasStatistics()
	{
		return service.stats.isLoaded();
	}

	@Override
	public final long getUploadRate()
	{
		// The double rate is truncated toward zero by the cast, so 1234.9 becomes 1234; a failed
		// rate read gives 0.
		return (long)getBluetoothUploadRate();
	}

	@Override
	public final boolean hasActiveSession()
	{
		// A session counts as active whenever the transfer manager holds a non-null handle,
		// whatever its state.
		return (service.getTransferManager().getHandle() != null);
	}

	@Override
	public final long getGroupTotalRate()
	{
		return service.getBluetoothManager().getGroupUploadRate();
	}

	@Override
	public final boolean hasActiveDownload()
	{
		return !service.getTransferManager().isIdle();
	}

	/**
	 * Each call starts a new thread (StopAllTransfersTask), and stopAll() goes through here
	 * too. Repeated calls are not merged.
	 */
	@Override
	public final void stopAllTransfers()
	{
		(new Thread(new StopAllTransfersTask(this))).start();
	}

	@Override
	public final int pingService()
	{
		// Always returns 0, so a reply only shows that the binder answers.
		return 0;
	}

	@Override
	public final void cancelAllDownload()
	{
		// Clears the download manager's queue; cancelDownload removes a single URL instead.
		service.getDownloadManager().clear();
	}

	@Override
	public final String getActiveDownloadUri()
	{
		return service.getDownloadManager().getCurrentUrl();
	}

    @Override
    public final void stopCaching()
    {
    	// A save to storage is not the player's streaming: it goes on after the player stops.
    	if (service.getTransferManager().isToStorage())
    		return;
    	// Terminates the transfer first, then stops HLS downloads, then restores mobile data for
    	// the Bluetooth and second-route modes.
    	service.getTransferManager().terminateAndBroadcast();
    	service.getHlsProxy().stopDownloads();
    	// Mobile data is switched back on whenever the transfer manager is left in a mode that
    	// uses Bluetooth or the second route. startCaching, startStorageDownload and
    	// startCachingUrl do the same.
    	if (service.getTransferManager().getMode() == MicroDownloader.BT_WIFI_ONLY || service.getTransferManager().getMode() == MicroDownloader.BT_OPPORTUNISTIC || service.getTransferManager().getMode() == MicroDownloader.OPPORTUNISTIC_ONLY)
    		NetworkUtils.setMobileDataEnabled(service, true); //Make sure mobile data is restored
    }
    
    @Override
	public final int joinMaster(String deviceAddress)
    {
		BluetoothConnection pairedConnection = null;
    	// Result codes: 0 joined, 1 no scanner, 2 connect or naming failed, 3 cancelled or
    	// interrupted, 4 refused or peer gone, 5 peer protocol newer, 6 peer protocol older. When
    	// another join is already running, the guard fails and this default 2 is returned without
    	// touching any state.
    	int ret = 2;
    
    	// The connecting flag keeps a second call from starting a connect while the first is still
    	// blocked. isJoining() reports the same flag.
    	if (connecting.compareAndSet(false, true))
    	{
	    	// Advertising is stopped and the foreground notification shown before connecting; the
	    	// outer finally hides the notification again unless a live connection remains.
	    	service.stopAdvertising();
	    	service.startForegroundNotification(); //Show foreground notification
		    try
			{
		    	// This is cleared before the blocking connect so that only a cancelJoin() call
		    	// made during this attempt can cancel it.
		    	cancelRequested = false;
		    	if (service.scanner != null)
		    	{
		    		try
		    		{
			    		// In quick-connect mode discovery is only paused; otherwise it is
			    		// cancelled outright before the connect.
			    		if (service.scanner.isQuickConnecting())
			    			service.scanner.pauseDiscovery(); //Pause peer discovery
			    		else
			    			service.scanner.cancelDiscovery(); //Cancel peer discovery
			    		// Blocks until the connect finishes or fails; cancelJoin can interrupt
			    		// this through scanner.cancelConnect. Every early return below still
			    		// passes through the outer finally.
			    		pairedConnection = service.scanner.connect(deviceAddress); //Connect and pair to the peer
		    		}
		    		catch (IOException e)
		    		{
		    			AppLogger.logException(getClass(), "Error while connecting to Master", e);
		    			return 2;
		    		}
		    		catch (InterruptedException e)
		    		{
						AppLogger.logException(getClass(), "Error while connecting to Master", e);
		    			// An interrupted connect is reported as a cancellation (3), not as a
		    			// failure (2).
		    			return 3;
		    		}
			    	if (pairedConnection == null)
			    	{
						AppLogger.error(getClass(), "Error while connecting to Master");
						return 2;
			    	}
					AppLogger.error(BoostService.class, "Connected to Master");
					// activePeer is set before authorization, so isSlave already reports true
					// while the handshake runs, and the failure paths below clear it again.
					service.activePeer = pairedConnection; //Add the peer to activePeer for later use
					// The listener is attached before start() runs the connection.
					pairedConnection.addListener(service.peerListener); //Add peer listener
					pairedConnection.start(); //Start the connection
					// cancelJoin() may have run while connect() was blocked. When it has, the new
					// connection is dropped and 3 is returned.
					if (cancelRequested) //Check if a cancelJoin request was issued while the thread was blocked.
					{
						pairedConnection.disconnect();
						service.activePeer = null;
						return 3;
					}
					// A peer that drops the link right after start is treated as a refusal (4).
					if (pairedConnection.isDisconnected())
					{
						AppLogger.error(getClass(), "Connection refused by peer");
						return 4;
					}
					// The connection is registered in the peer table before requestAuthorization
					// so that its name and version can be looked up on it.
					service.peerTable.addPeer(pairedConnection); //Add connection to peer table
					//Check whether the peer speaks the same protocol version
					if (service.peerTable.requestAuthorization(pairedConnection))
					{
						// This second cancel check covers a cancelJoin() that arrived during the
						// protocol exchange.
						if (cancelRequested) //Check if a cancelJoin request was issued while the thread was blocked.
						{
							pairedConnection.disconnect();
							service.activePeer = null;
							return 3;
						}
						// Without a peer name the join counts as failed (2) and the link is
						// dropped.
						String bestName = service.peerTable.getPeerName(pairedConnection);
						if (bestName != null)
						{
							// The master's address and name are saved for later; commit writes
							// synchronously before the method reports success.
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("last_group_address", pairedConnection.getAddress());
							editor.putString("last_group_name", bestName);
							editor.commit();
							service.sendConnectionsChanged(bestName, 0);
							service.sendSlaveNotification(bestName);
							return 0;
						}
						pairedConnection.disconnect();
						service.activePeer = null;
						return 2;
					}
					else
					{
						try
						{
							// Each branch below returns, and the finally always disconnects and
							// clears activePeer. Worked values: -1 gives 4, 2 or more gives 5, 1
							// gives 4, 0 or below gives 6.
							int bpVersion = service.peerTable.getPeerVersion(pairedConnection); //Find out peer's BP version
							if (bpVersion == -1) //peer has disconnected
							{
								AppLogger.error(getClass(), "Peer has disconnected");
								return 4;
							}
							else if (bpVersion > 1) //if peer is running a newer protocol than us
							{
								AppLogger.error(getClass(), "Peer is running a newer version of the protocol");
								return 5;
							}
							else if (bpVersion > 0)
							{
								AppLogger.error(getClass(), "Connection refused by peer");
								return 4;
							}
							else
							{
								AppLogger.error(getClass(), "Peer is running an old version of the protocol");
								return 6;
							}
						}
						finally
						{
							pairedConnection.disconnect();
							service.activePeer = null;
						}
					}
				}
		    	else
		    		ret = 1;
			}
			catch (Exception e)
			{
				// An unexpected exception leaves ret at its default 2.
				AppLogger.logException(getClass(), "Unexpected exception", e);
			}
	    	finally
	    	{
	    		// On success the notification stays up; any failure path, where the connection is
	    		// null or already disconnected, removes it.
	    		if (pairedConnection == null || pairedConnection.isDisconnected())
	    			service.stopForegroundNotification();
	    		connecting.set(false);
	    	}
    	}
    	return ret;
    }
    
    @Override
    public final void startListening()
    {
    	try
    	{
    		// Does nothing when the service has no scanner; failures are logged only.
    		if (service.scanner != null)
    			service.scanner.startScan();
    	}
    	catch (Exception e)
    	{
    		AppLogger.logException(BoostService.class, "Unexpected exception", e);
    	}
    }

	@Override
	public final void setBoostLevel(int boostLevel)
	{
		// setBoostLevel calls setMode and changeBoostLevel calls changeMode on the same transfer
		// manager.
		service.getTransferManager().setMode(boostLevel);
	}

	@Override
	public final void addDownloadTask(String url, String personalUrl, long size)
	{
		DownloadTask task = new DownloadTask(url, personalUrl, size);
		// Only queues the task; startNextDownload on the download manager starts queued work.
		service.getDownloadManager().enqueue(task);
	}

	@Override
	public final void shareUrl(String peerAddress, String url, boolean isVideo)
	{
		try
		{
			service.urlSharer.shareUrl(peerAddress, url, isVideo);
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
	}

	@Override
	public final void shareVideo(String url, boolean isVideo)
	{
		try
		{
			// Passes a null peer address where shareUrl passes a specific one.
			service.urlSharer.shareUrl(null, url, isVideo);
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
	}

	@Override
	public final boolean deleteFile(String fileLocation, String fileName)
	{
		boolean result = false;
		File outFileLocation = new File(fileLocation);
		try
		{
			if (!outFileLocation.exists())
			{
				AppLogger.error(BoostService.class, "Error removing file: folder does not exist");
				return false;
			}

			File outFile = new File(outFileLocation, fileName);
			// Rejects names such as "../x" that would resolve outside the folder.
			if (!isInsideFolder(outFileLocation, outFile))
			{
				AppLogger.error(BoostService.class, "Error removing file: file is outside the folder");
				return false;
			}
			// result reports that the file was found and delete was called; a missing file or
			// folder gives false.
			if (outFile.exists())
			{
				outFile.delete();

				AppLogger.error(BoostService.class, "Removed file = " + outFile.getAbsoluteFile());
				result = true;
			}
			else
			{
				AppLogger.error(BoostService.class, "Error removing file: file does not exist");
			}
		}
		catch (Exception e)
		{
			AppLogger.error(BoostService.class, "Exception while removing file: " + e.getMessage());
		}
		return result;
	}

	@Override
	public final boolean exportVideo(String url, String fileLocation, String fileName)
	{
		boolean result = false;
		// Proceeds only when storage reports the file under url as complete.
		if (!isDownloadComplete(url))
		{
			AppLogger.error(BoostService.class, "Abandoned writing file: File is not completely downloaded");
			return result;
		}

		File outFileLocation = new File(fileLocation);
		FileOutputStream fos = null;

		try
		{
			// Unlike deleteFile, a missing folder is created here rather than rejected.
			if (!outFileLocation.exists())
			{
				outFileLocation.mkdirs();
			}

			File outFile = new File(outFileLocation, fileName);
			if (!isInsideFolder(outFileLocation, outFile))
			{
				AppLogger.error(BoostService.class, "Abandoned writing file: file is outside the folder");
				return result;
			}
			if (outFile.exists())
			{
				// Any existing file at the target is replaced.
				outFile.delete();
			}

			fos = new FileOutputStream(outFile);

			// Copies storage to the file in 1 MiB chunks from offset 0. Each pass writes what the
			// read returned before the loop test, so the loop ends after the first read that
			// returns zero or less. A 2.5 MiB video takes reads of 1 MiB, 1 MiB and 0.5 MiB, then
			// a zero read.
			byte[] buffer = new byte[1024 * 1024];
			int offset = 0;
			int read = 0;
			do
			{
				read = service.storage.read(url, offset, buffer.length, buffer, 0);
				fos.write(buffer, 0, read);
				offset += read;
			} while (read > 0);

			result = true;

			AppLogger.error(BoostService.class, "Wrote file to storage: file location = " + outFile.getAbsolutePath());
		}
		catch (Exception e)
		{
			// Any failure, including a rejected write, returns false; the stream is still closed
			// in finally.
			AppLogger.logException(BoostService.class, "Error writing downloaded file to Internal Storage", e);
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					AppLogger.logException(BoostService.class, "Error closing output file:", e);
				}
			}
		}
		return result;
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		// Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
		// keeps a sibling like "/data/outx/a" from matching folder "/data/out": with folder
		// "/data/out" and name "../a.mp4", the file's canonical path "/data/a.mp4" does not start
		// with "/data/out/", so the result is false.
		String folderPath = new File(folder, "").getCanonicalPath();
		if (!folderPath.endsWith(File.separator))
			folderPath = folderPath + File.separator;
		return file.getCanonicalPath().startsWith(folderPath);
	}

	@Override
	public final void changeBoostLevel(int level)
	{
		service.getTransferManager().changeMode(level);
	}

	@Override
	public final void setNickname(String nickname)
	{
		// commit writes the preference synchronously; getNickname reads the same key.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("nickname", nickname);
		editor.commit();
		if (service.scanner != null)
			service.scanner.setNickname(nickname);
	}

	@Override
	public final void startCaching(String url, String personalUrl, boolean exclusive)
	{
		// The download starts before the Bluetooth source is set to the same URL; personalUrl is
		// passed separately here, while startCachingUrl passes url for both.
		service.getTransferManager().startDownload(url, personalUrl, false);
		service.getBluetoothManager().setSource(url, exclusive);
		if (service.getTransferManager().getMode() == MicroDownloader.BT_WIFI_ONLY || service.getTransferManager().getMode() == MicroDownloader.BT_OPPORTUNISTIC || service.getTransferManager().getMode() == MicroDownloader.OPPORTUNISTIC_ONLY)
			NetworkUtils.setMobileDataEnabled(service, true); //Make sure mobile data is restored
	}

	@Override
	public final boolean isMaster()
	{
		boolean ret = false;

		try
		{
			// False whenever the service has no scanner.
			ret = service.scanner != null && service.scanner.isHosting();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}

		return ret;
	}

	@Override
	public final void setVideoDuration(int duration)
	{
		// A static call on MicroDownloader, not on the service's transfer manager instance.
		MicroDownloader.setVideoDuration(duration);
	}

	@Override
	public final void refuseSlave(String slaveAddress)
	{
		// answerJoin with false gives back the pending connection, if any, which is then dropped.
		BluetoothConnection connection = service.peerTable.answerJoin(slaveAddress, false);
		if (connection != null)
			connection.disconnect();
	}

	@Override
	public final boolean isSlave()
	{
		boolean ret = false;

		try
		{
			// True whenever activePeer is set, which includes the handshake phase of joinMaster.
			ret = service.activePeer != null;
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}

		return ret;
	}

	@Override
	public final String getConnectedNodeName()
	{
		String localName = null;
		try
		{
			// The name of the first slave, the one a master shows when exactly one is connected.
			if (!service.peers.isEmpty())
				localName = service.peerTable.getPeerName(service.peers.firstElement());
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}

		// null when there are no peers or the lookup throws.
		return localName;
	}

	@Override
	public final void acceptSlave(String slaveAddress)
	{
		// Only a connection that answerJoin returns is added to peers and announced; a null result
		// is ignored.
		BluetoothConnection connection = service.peerTable.answerJoin(slaveAddress, true);
		if (connection != null)
		{
			service.peers.add(connection);
			if(Analytics.isEnabled())
			{
				Map<String,String> params = new HashMap<>();
				// Analytics identifies the peer by the connection object's hash code, not by its
				// name or address.
				params.put("Peer_Name",""+connection.hashCode());
				Analytics.logEventWithParams("Service_Peer_Joined", params);
			}
			service.sendConnectionsChanged(service.peerTable.getPeerName(connection), 0);
		}
	}

	@Override
	public final long getVideoSize(String url)
	{
		// Same value as getVideoLength.
		return getVideoLength(url);
	}

	@Override
	public final String getBoostingUrl()
	{
		String ret = null;

		try
		{
			ret = service.transferManager.getActiveUrl();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}

		return ret;
	}

	@Override
	public final RangeList getBluetoothRanges(String url)
	{
		RangeList ret = null;

		try
		{
			// The per-source range getters here return null on failure rather than an empty list.
			ret = service.diskCache.getBluetoothRanges(url);
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}

		return ret;
	}

	@Override
	public final boolean isJoining()
	{
		// True from the start of a guarded joinMaster attempt until its finally runs.
		return connecting.get();
	}

	@Override
	public final RangeList getMobileRanges(String url)
	{
		RangeList ret = null;

		try
		{
			ret = service.diskCache.getMobileRanges(url);
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}

		return ret;
	}

	@Override
	public final void cancelJoin()
	{
		try
		{
			// cancelRequested is set first so that a joinMaster() blocked in connect sees it on
			// return. With no active peer yet, the pending scanner connect is cancelled instead.
			cancelRequested = true;
			BluetoothConnection peer = service.activePeer;
			if (peer != null)
			{
				// Clearing activePeer here also makes isSlave report false at once.
				peer.disconnect();
				service.activePeer = null;
			}
			else if (service.scanner != null)
				service.scanner.cancelConnect(); //Cancel the connecting peer
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
	}

	@Override
	public final RangeList getWifiRanges(String url)
	{
		RangeList ret = null;

		try
		{
			ret = service.diskCache.getWifiRanges(url);
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}

		return ret;
	}

    @Override
    public final void leaveGroup()
    {
    	try
    	{
			// The scanner reset below sits outside the try, so it still runs if anything here
			// throws.
			BluetoothConnection connection = service.activePeer;
			if (connection != null)
			{
				connection.disconnect();
			}
            service.stopForegroundNotification();
    	}
    	catch (Exception e)
    	{
    		AppLogger.logException(BoostService.class, "Unexpected exception", e);
    	}
    	// The scanner is reset even when no peer was connected.
    	if (service.scanner != null)
			service.scanner.reset();
    }
    
    @Override
    public final void disbandGroup()
    {
    	// Only acts when hosting; for a slave this does nothing.
    	if (isMaster())
    	{
	    	try
	    	{
	    		// Repeats until peers is empty, each pass taking and disconnecting the entry at
	    		// index 0.
	    		while (service.peers.size() > 0)
	    		{
					BluetoothConnection connection = service.peers.get(0);
					if (connection != null)
					{
						connection.disconnect();
						if(Analytics.isEnabled())
						{
							Map<String,String> params = new HashMap<>();
							params.put("Peer_Name",""+connection.hashCode());
							Analytics.logEventWithParams("Service_Peer_Left", params);
						}
					}
	    		}
	            service.stopForegroundNotification();
	            // The scanner reset happens only if every disconnect succeeded, since an exception
	            // skips to the catch.
	            if (service.scanner != null)
	            	service.scanner.reset();
	    	}
	    	catch (Exception e)
	    	{
	    		AppLogger.logException(BoostService.class, "Unexpected exception", e);
	    	}
    	}
    }
    
	@Override
	public final void removeFromCache(String url)
	{
		try
		{
			// Acts on the disk cache only; removeVideo clears the separate storage copy.
			service.diskCache.remove(url);
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
	}

	@Override
	public final int getPeerCount()
	{
		int ret = 0;
		
		try
		{
			ret = service.peers.size();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
		
		return ret;
	}

	@Override
	public final long getVideoLength(String url)
	{
		long ret = 0;
		
		try
		{
			// The disk cache is consulted first and storage only when it has no tag, so a URL
			// present in both reports the cache's size; with neither, 0 is returned.
			Tag tag = service.diskCache.getTag(url);
			
			if (tag == null)
				tag = service.storage.getTag(url);
			
			if (tag != null)
				ret = tag.getSize();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
		
		return ret;
	}

	@Override
	public final String getPeerVersion()
	{
		String ret = "";
		
		try
		{
			// Uses the first peer's address as the key; a missing entry, or any exception in the
			// lookup, yields "" rather than null.
			ret = GroupRegistry.versions.get(service.peers.firstElement().getAddress());
			if (ret == null)
			{
				ret = "";
			}
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}

		return ret;
	}

	@Override
	public final String getContentType(String url)
	{
		String ret = "";
		
		try
		{
			// Uses the same lookup order as getVideoLength. If neither has a tag, "" is returned.
			Tag tag = service.diskCache.getTag(url);
			
			if (tag == null)
				tag = service.storage.getTag(url);
			
			if (tag != null)
				ret = tag.getContentType();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
		
		return ret;
	}

	@Override
	public final long getStoredBytes(String url)
	{
		long ret = 0L;
		
		try
		{
			// Counts stored bytes, not the video's full size; 0 if the lookup throws.
			ret = service.storage.getRanges(url).totalLength();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
		
		return ret;
	}

	@Override
	public final void hostGroup()
	{
		try
		{
			// Discovered peers are cleared before hosting starts, even when there is no scanner.
			service.clearDiscoveredPeers();
			if (service.scanner != null)
				service.scanner.startHosting();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
	}

	@Override
	public final void discoverMasters()
	{
		if (service.scanner != null)
		{
			// Any running discovery is cancelled before a new search for masters begins.
			service.scanner.cancelDiscovery();
			service.scanner.discoverMasters();
		}
	}

	@Override
	public final void removeVideo(String url)
	{
		try
		{
			// Acts on storage, not on the disk cache that removeFromCache clears.
			service.storage.removeVideo(url);
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
	}

	@Override
	public final RangeList getStoredRanges(String url)
	{
		RangeList ret = null;
		
		try
		{
			ret = service.storage.getRanges(url);
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
		
		return ret;
	}

	@Override
	public final ServerEntry[] getMasters()
	{
		ServerEntry[] ret;
		
		synchronized (service.discoveredMasters)
		{
			// The copy is taken while holding the list's lock, so the returned array is a snapshot
			// that callers can read without the lock.
			ret = service.discoveredMasters.toArray(new ServerEntry[service.discoveredMasters.size()]);
		}

		return ret;
	}

	@Override
	public final String getNickname()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
		// Returns null until a nickname has been saved by setNickname.
		return prefs.getString("nickname", null);
	}

	@Override
	public final boolean isDownloadComplete(String url)
	{
		boolean ret = false;
		
		try
		{
			// false if storage throws; exportVideo relies on this check before copying.
			ret = service.storage.isComplete(url);
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
		
		return ret;
	}

	@Override
	public final String getMasterNickname()
	{
		try
		{
			BluetoothConnection connection = service.activePeer;

			// null when this device has no active peer.
			if (connection != null)
				return service.peerTable.getPeerName(connection);
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}

		return null;
	}

	@Override
	public final String getProxyUri(String url)
	{
		String ret = null;

		try
		{
			ret = "http://127.0.0.1:" + getProxyPort() + "/" + URLEncoder.encode(url, "UTF-8");
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}

		return ret;
	}

	@Override
	public final void startQuickConnect()
	{
		if (service.scanner != null)
			service.scanner.startQuickConnect();
	}

	@Override
	public final void startStorageDownload(String url)
	{
		// Differs from startCachingUrl only in passing true as the third argument to
		// startDownload.
		service.getTransferManager().startDownload(url, url, true);
		service.getBluetoothManager().setSource(url, false);
		if (service.getTransferManager().getMode() == MicroDownloader.BT_WIFI_ONLY || service.getTransferManager().getMode() == MicroDownloader.BT_OPPORTUNISTIC || service.getTransferManager().getMode() == MicroDownloader.OPPORTUNISTIC_ONLY)
			NetworkUtils.setMobileDataEnabled(service, true); //Make sure mobile data is restored
	}

	@Override
	public final void quickDisconnect()
	{
		// While hosting, every peer is told to disband before disbandGroup() disconnects them, so the
		// command is queued while the links still exist.
		if (isMaster())
		{
	    	try
	    	{
	    		for (Iterator iterator = service.peers.iterator(); iterator.hasNext();)
	    		{
	    			BluetoothConnection peer = (BluetoothConnection) iterator.next();
	    			// Sends are asynchronous, so the loop queues the command to every peer without
	    			// waiting; a failure stops the loop but disbandGroup still runs.
	    			peer.sendAsync(new QuickDisconnectMasterDisbandCommand());
	    		}
	    	}
	    	catch (Exception e)
	    	{
	    		AppLogger.logException(BoostService.class, "Unexpected exception", e);
	    	}
			disbandGroup();
			// The local broadcast is sent after the group has been disbanded.
			service.sendBroadcast(new Intent("shoelacewireless.videobee.BoostService.QUICK_DISCONNECT_MASTER_DISBAND_INTENT"));
		}
		else
		{
			// isJoining() returns the connecting flag. cancelJoin() cancels a connect still in
			// progress before the active peer, if any, is told to disband.
			if (isJoining())
				cancelJoin();
			if (service.activePeer != null)
				service.activePeer.sendAsync(new QuickDisconnectMasterDisbandCommand());
		}
		// Both the master and slave branches end with a scanner reset.
		if (service.scanner != null)
			service.scanner.reset();
	}

	@Override
	public final void startCachingUrl(String url)
	{
		service.getTransferManager().startDownload(url, url, false);
		service.getBluetoothManager().setSource(url, false);
		if (service.getTransferManager().getMode() == MicroDownloader.BT_WIFI_ONLY || service.getTransferManager().getMode() == MicroDownloader.BT_OPPORTUNISTIC || service.getTransferManager().getMode() == MicroDownloader.OPPORTUNISTIC_ONLY)
			NetworkUtils.setMobileDataEnabled(service, true); //Make sure mobile data is restored
	}

	@Override
	public final boolean isQuickConnected()
	{
		// false whenever the service has no scanner.
		return service.scanner != null ? service.scanner.isQuickConnecting() : false;
	}

	@Override
	public final boolean isDownloading(String url)
	{
		// Asks the download manager's queue, not the transfer manager that serves playback.
		return service.getDownloadManager().isQueued(url);
	}

    @Override
    public final void resetGroupMode()
    {
    	if (service.scanner != null)
    		service.scanner.reset();
    }
    
	@Override
	public final void cancelDownload(String url)
	{
		service.getDownloadManager().cancel(url);
	}

	@Override
	public final String getHlsProxyUri(String url)
	{
		String ret = null;

		try
		{
			// Same encoding as getProxyUri, with a fixed suffix appended after the encoded URL.
			ret = "http://127.0.0.1:" + getProxyPort() + "/" + URLEncoder.encode(url, "UTF-8") + ".boostsdk_hls_playlist";
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}

		return ret;
	}

	@Override
	public final void trimCache()
	{
		try
		{
			service.diskCache.trimToMaxSize();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
	}

	@Override
	public final long getLastCacheWriteTime()
	{
		long timestamp = 0L;
		
		try
		{
			// Calls DiskCache statically, not through the service's diskCache instance that
			// getTimeSinceCacheWrite uses.
			timestamp = DiskCache.getLastWriteTime();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
		
		return timestamp;
	}

	@Override
	public final long getTimeSinceCacheWrite()
	{
		long timestamp = 0L;
		
		try
		{
			timestamp = service.diskCache.getTimeSinceLastWrite();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
		
		return timestamp;
	}

	@Override
	public final void backupStorage()
	{
		try
		{
			// Flushes storage; exceptions are logged only.
			service.storage.flush();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
	}

	@Override
	public final long getStorageAge()
	{
		long ret = 0L;
		
		try
		{
			// Named as an age, this returns storage.getElapsed(); 0 on failure.
			ret = service.storage.getElapsed();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
		
		return ret;
	}

	@Override
	public final long getStorageWriteRate()
	{
		long ret = 0L;
		
		try
		{
			ret = service.storage.getDataRate();
		}
		catch (Exception e)
		{
			AppLogger.logException(BoostService.class, "Unexpected exception", e);
		}
		
		return ret;
	}

	@Override
	public final void startHlsCaching()
	{
		// stopCaching calls the matching stopDownloads on the same HLS proxy.
		service.getHlsProxy().startDownloads();
	}

	@Override
	public final void resetStatistics()
	{
		// Unlike stopStatistics, this is unwrapped, so a failure reaches the caller.
		service.stats.reset();
	}

	@Override
	public final void startNextDownload()
	{
		// Starts the next queued task from addDownloadTask.
		service.getDownloadManager().startNextDownload();
	}

	/**
	 * Empties the app's cache directory, as the service does when it starts.
	 */
	@Override
	public final void clearCache()
	{
		sw.videob.util.Storage.clearCache(service);
	}

	/**
	 * Storage keeps one file per saved video in its directory (see BoostService.onCreate).
	 */
	@Override
	public final int getNumberOfDownloads()
	{
		// listFiles returns null when the directory is missing or cannot be read, which is counted
		// as 0; every entry in the directory is counted.
		File[] files = new File(service.getFilesDir(), "microcast-storage").listFiles();
		return files != null ? files.length : 0;
	}

	@Override
	public final long getLocalStorageSize()
	{
		long ret = 0L;
		File[] files = new File(service.getFilesDir(), "microcast-storage").listFiles();
		// Sums File.length of each top-level entry in the storage directory; a missing directory
		// gives 0.
		if (files != null)
			for (File file : files)
				ret += file.length();
		return ret;
	}

	/**
	 * This device's own share of the group rate that CacheManager.getGroupUploadRate adds up.
	 */
	public final long getOwnUploadRate()
	{
		// Returns the same truncated Bluetooth upload rate as getUploadRate, 0 if the stats read
		// throws.
		return getUploadRate();
	}
}
