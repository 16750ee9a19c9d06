package sw.videob;

/**
 * Stops Bluetooth, then transfers, downloads, and finally proxy connections. Each getter must
 * already be set, which happens in BoostService.onCreate.
 */
final class StopAllTransfersTask implements Runnable {
  StopAllTransfersTask(BoostServiceBinder serviceBinder) {
    this.service = serviceBinder;
  }

  public void run() {
    BoostService boostservice = this.service.service;
    boostservice.getBluetoothManager().stopAll();
    this.service.service.getTransferManager().terminateAndBroadcast();
    this.service.service.getHlsProxy().stopDownloads();
    this.service.service.getProxyServer().closeConnections();


  }

	
	private BoostServiceBinder service;


}
