package sw.videob.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {

    @Test
    public void clearCacheEmptiesTheCacheDirButKeepsLogsAndStatistics() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File cache = context.getCacheDir();
        File leftover = new File(cache, "webviewCache/page.bin");
        leftover.getParentFile().mkdirs();
        assertTrue(leftover.createNewFile());
        File log = new File(cache, "service-debug.log");
        assertTrue(log.createNewFile());
        File stats = new File(cache, "stats/x.rrd");
        stats.getParentFile().mkdirs();
        assertTrue(stats.createNewFile());

        StorageUtils.clearCache(context);

        assertFalse(leftover.getParentFile().exists());
        assertTrue(log.exists());
        assertTrue(stats.exists());
    }
}
