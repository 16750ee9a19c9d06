/*
 * Robolectric test that the service's StatsCollector keeps its mobile download total across a stop
 * and a fresh collector. It also checks that the reset call through the bound service interface
 * zeroes both the live total and the total a new collector reloads.
 */
package sw.videob.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sw.videob.BoostService;
import sw.videob.BoostServiceStub;
import sw.videob.CacheStatistics;

@RunWith(RobolectricTestRunner.class)
public class StatsCollectorTest {

    /**
     * Polls isLoaded every 10 ms for up to 10 s, then asserts it, so a load that never finishes
     * fails with the message.
     */
    private static void waitLoaded(StatsCollector stats) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        while (!stats.isLoaded() && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
        assertTrue("statistics loaded", stats.isLoaded());
    }

    @Test
    public void totalsAreSavedLoadedAgainAndClearedByReset() throws Exception {
        BoostService service = Robolectric.setupService(BoostService.class);
        StatsCollector stats = service.getStats();
        waitLoaded(stats);

        // 600000 bytes in one range: its speed sample (len * 8000) is beyond int
        int id = stats.startDownloadRange(0, 600000, 1);
        stats.endDownloadRange(id, 0, 600000, 1);
        id = stats.startDownloadRange(600000, 400000, 1);
        stats.endDownloadRange(id, 600000, 400000, 1);
        assertEquals(1000000, stats.getMobileDownloadTotal());

        // what the service does when it stops, then a new start reads the files
        stats.stop();
        StatsCollector restarted = new StatsCollector(service);
        waitLoaded(restarted);
        assertEquals(1000000, restarted.getMobileDownloadTotal());

        // the settings menu's "clear statistics", through the bound service
        CacheStatistics.resetStatistics(BoostServiceStub.asInterface(service.onBind(new Intent())));
        assertEquals(0, service.getStats().getMobileDownloadTotal());
        // A new collector rereads the saved files, so this checks that the reset also cleared what
        // was stored, not only the in-memory total.
        StatsCollector afterReset = new StatsCollector(service);
        waitLoaded(afterReset);
        assertEquals(0, afterReset.getMobileDownloadTotal());
    }
}
