package sw.videob.util;

import android.content.Context;

/**
 * The cache clean-up the service runs when it starts; the same as Storage.clearCache.
 */
public final class StorageUtils {
	private StorageUtils() {
	}

	public static void clearCache(Context context) {
		Storage.clearCache(context);
	}
}
