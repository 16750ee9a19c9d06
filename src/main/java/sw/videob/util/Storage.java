/*
 * Static file helpers: free bytes on the internal data partition and on mounted external storage,
 * clearing the app cache directory while keeping logs, statistics and the pid file, and a
 * byte-for-byte file copy. The space queries log any exception and return 0 on failure, and the
 * external query also returns 0 when the storage is not mounted.
 */
package sw.videob.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Storage {

    @SuppressLint("NewApi")
    public static long getInternalAvailableBytes() {
        long bytesAvailable = 0;
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize;
            long availableBlocks;
            // The long-returning StatFs getters exist only from JELLY_BEAN_MR2 on, so older
            // releases use the int getters. This version check is why NewApi is suppressed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
            } else {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
            }
            // Multiplied as longs, so 4096-byte blocks times 1,000,000 free blocks gives
            // 4,096,000,000 bytes, more than an int can hold.
            bytesAvailable = blockSize * availableBlocks;
        } catch (Exception ex) {
            AppLogger.error(Storage.class, "Error geting available internal storage size: " + ex.getMessage());
        }

        return bytesAvailable;
    }

    /**
     * Deletes what the cache dir holds, except the logs (LogManager's *.log files), the kept
     * statistics (stats/) and the service's pid file, which live there too.
     */
    public static void clearCache(Context ctx) {
        File[] files = ctx.getCacheDir().listFiles();
        // listFiles returns null when the cache directory cannot be listed, and then nothing is
        // deleted.
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            // Only top-level names are checked, so the whole stats directory is kept with its
            // contents, and any file ending in .log is kept.
            if (name.endsWith(".log") || name.equals("stats") || name.equals("microcast.pid")) {
                continue;
            }
            deleteRecursively(file);
        }
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that is not empty. Failed
     * deletions are ignored. For a plain file listFiles returns null and only the file itself is
     * deleted.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static void copyFile(File source, File dest) throws IOException {
        //make sure source is a file
        if (!source.isFile()) {
            throw new IOException("Copy failed: source file does not exist: " + source);
        }
        //delete dest if it exists
        if (dest.exists())
            dest.delete();
        InputStream input = new FileInputStream(source);
        OutputStream output = new FileOutputStream(dest);
        byte[] buf = new byte[10240];
        int len;
        // Copies in 10 KB chunks until read returns -1 at end of file.
        while ((len = input.read(buf)) > 0) {
            output.write(buf, 0, len);
        }
        input.close();
        output.close();
    }

    @SuppressLint("NewApi")
    public static long getExternalAvailableBytes() {
        long bytesAvailable = 0;
        try {
            String state = Environment.getExternalStorageState();

            // Only MEDIA_MOUNTED, readable and writable, is measured, and every other state
            // returns 0.
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                // We can read and write the media
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize;
                long availableBlocks;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    blockSize = stat.getBlockSize();
                    availableBlocks = stat.getAvailableBlocks();
                } else {
                    blockSize = stat.getBlockSizeLong();
                    availableBlocks = stat.getAvailableBlocksLong();
                }
                bytesAvailable = blockSize * availableBlocks;
            }
        } catch (Exception ex) {
            AppLogger.error(Storage.class, "Error geting available external storage size: " + ex.getMessage());

        }
        return bytesAvailable;
    }
}
