/*
 * Performs one-time startup work, guarded by a static flag. The first call initialises LogManager
 * and calls Storage.clearCache, both with the application context. It then deletes three log files
 * from the cache directory, opens application-debug.log through AppLogger and enables verbose
 * logging.
 */
package sw.videob.ui;

import android.content.Context;

import java.io.File;

import sw.videob.stats.LogManager;
import sw.videob.util.AppLogger;
import sw.videob.util.Storage;
import sw.videob.util.Utils;

public final class AppInitializer {
	
	/**
	 * Set only after every step has run, so if any step throws, the next call repeats the whole
	 * sequence.
	 */
	private static boolean initialized = false;
	
	public static void cleanUp(final Context context){
		if (!initialized){
			LogManager.init(context.getApplicationContext());
			Storage.clearCache(context.getApplicationContext());
			new File(context.getCacheDir(), "application-debug.log").delete();
			new File(context.getCacheDir(), "network-debug.log").delete();
			new File(context.getCacheDir(), "custom-event.log").delete();
			AppLogger.openLog("application-debug.log");
			Utils.enableVerboseLogging(context);
			initialized = true;
		}
	}

}
