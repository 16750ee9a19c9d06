package sw.videob;

/**
 * Free space for saved videos, as My Videos shows it.
 */
public final class StorageInfo {
	private StorageInfo() {
	}

	public static long getAvailableBytes() {
		return sw.videob.util.Storage.getInternalAvailableBytes();
	}
}
