/*
 * Loads the ad host list shipped in the app's assets and checks the lookup against it. The list's
 * first line is blocked, and so is any deeper subdomain of it. An unrelated host is not blocked,
 * and neither is a name that shares only its parent domain under another suffix.
 */
package sw.videob.ui.adblock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class AdBlockerTest {

    @Test
    public void hostsFromTheShippedListAndTheirSubdomainsAreBlocked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AdBlocker.loadHosts(context);
        String listed = new BufferedReader(new InputStreamReader(
                context.getAssets().open("ad-host-list.txt"))).readLine();

        assertTrue(AdBlocker.isAdHost(listed));
        assertTrue(AdBlocker.isAdHost("a.b." + listed));
        assertFalse(AdBlocker.isAdHost("www.example.org"));
        // The first label is dropped and a suffix is added, so a listed a.x.com becomes
        // x.com.invalid, which must not match.
        assertFalse(AdBlocker.isAdHost(listed.substring(listed.indexOf('.') + 1) + ".invalid"));
    }
}
