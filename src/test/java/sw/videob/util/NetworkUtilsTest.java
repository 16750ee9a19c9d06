/*
 * Runs two NetworkUtils checks under Robolectric. The DNS test points the videob.dns.server
 * property at a LoopbackDnsServer that knows one name with two addresses, and expects resolveHosts
 * to return both as a set and an empty set for an unknown name. The route test expects
 * requestHipriRoute to give false even with a connected hipri network.
 */
package sw.videob.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @After
    public void clearServer() {
        // Runs after each test, pass or fail, so the loopback server's address set by one test is
        // not left in the property for the next.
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

    @Test
    public void hipriRouteIsFalseWhenThePlatformRefuses() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The hipri network is registered as connected and available, so a false result cannot
        // come from that network being absent.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE_HIPRI, 0, true, NetworkInfo.State.CONNECTED));

        assertFalse(NetworkUtils.requestHipriRoute(context, "http://127.0.0.1:9/video.mp4"));
    }
}
