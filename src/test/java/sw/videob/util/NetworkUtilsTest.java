package sw.videob.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @After
    public void clearServer() {
        System.clearProperty("videob.dns.server");
    }

    @Test
    public void resolveHostsAsksTheConfiguredServerAndGivesEveryAddress() throws Exception {
        try (LoopbackDnsServer dns = new LoopbackDnsServer("video.resolve-test.example", "10.1.2.3", "10.1.2.4")) {
            System.setProperty("videob.dns.server", dns.address());

            assertEquals(new HashSet<>(Arrays.asList("10.1.2.3", "10.1.2.4")),
                    NetworkUtils.resolveHosts("video.resolve-test.example", "192.0.2.53", false));
            // an unknown name gives an empty set
            assertEquals(0, NetworkUtils.resolveHosts("other.resolve-test.example", "192.0.2.53", false).size());
        }
    }
}
