/*
 * Stops the service's Bluetooth caching, then its transfer manager (terminated with a broadcast),
 * its HLS downloads and finally its open proxy connections.
 */
package sw.videob;

final class StopAllTransfersTask implements Runnable {
  StopAllTransfersTask(BoostServiceBinder serviceBinder) {
    this.binder = serviceBinder;
  }

  public void run() {
    this.binder.service.getBluetoothManager().stopAll();
    this.binder.service.getTransferManager().terminateAndBroadcast();
    this.binder.service.getHlsProxy().stopDownloads();
    this.binder.service.getProxyServer().closeConnections();


  }

	
	private BoostServiceBinder binder;


}
