/*
 * Holds one queued download's URL, storage path and expected byte size for DownloadManager.
 */
package sw.videob.storage;

public final class DownloadTask {
	String url;
	String path;
	Long totalSize;
	
	public DownloadTask(String url, String path, long totalSize) {
		this.url = url;
		this.path = path;
		this.totalSize = totalSize;
	}
}
