/*
 * Checks the feedback screen against a local HTTP receiver. Before each test an HttpServer on a
 * free loopback port queues every body posted to /feedback, and the system property
 * sw.videob.feedback_url points the app at it. After each test the property is cleared and the
 * server is stopped. A 7-character report is refused with a toast and nothing arrives; a longer
 * report arrives as a URL-encoded form whose body holds labelled fields. toastText is shared with
 * the other screen tests.
 */
package sw.videob.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import sw.videob.R;

/** Feedback screen: a report of 8 or more characters is posted to the feedback server (here a receiver on loopback). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    /**
     * A new server is created for each test in startReceiver.
     */
    private HttpServer receiver;
    /**
     * The server's handler thread adds to this queue while the test thread polls it, so the test
     * can wait with a timeout.
     */
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<String>();

    @Before
    public void startReceiver() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        receiver.createContext("/feedback", exchange -> {
            reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        // getAddress gives the port actually bound, not the 0 that was asked for.
        System.setProperty("sw.videob.feedback_url",
                "http://127.0.0.1:" + receiver.getAddress().getPort() + "/feedback");
    }

    @After
    public void stopReceiver() {
        // Clearing the property keeps later tests from posting to a stopped server.
        System.clearProperty("sw.videob.feedback_url");
        receiver.stop(0);
    }

    @Test
    public void feedbackUnderEightCharactersIsRefused() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.text_report)).setText("1234567");
        // "1234567" is 7 characters, one short of the 8 needed.
        activity.findViewById(R.id.button_report).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.bad_feedback), toastText());
        // A stray post gets half a second to land; null means none came.
        assertNull(reports.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void longerFeedbackReachesTheReceiverWithTheReportFields() throws Exception {
        // The URL extra is expected to come back in the report as its uri field.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class)
                .putExtra("com.shoelacewireless.videobee.util.ReportBugActivity.URL_EXTRA", "http://127.0.0.1/watch/42");
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.text_report)).setText("The video stops after ten seconds");
        ((EditText) activity.findViewById(R.id.text_email)).setText("me@example.org");
        ((CheckBox) activity.findViewById(R.id.checkbox_send_stats)).setChecked(true);
        // The main looper is not idled here; the test waits on the queue for up to 20 s instead.
        activity.findViewById(R.id.button_report).performClick();

        String form = reports.poll(20, TimeUnit.SECONDS);
        assertNotNull("no report reached the receiver", form);
        Map<String, String> fields = new HashMap<String, String>();
        // A form such as kind=feedback&body=... splits on '&'. The limit of 2 keeps any '=' inside
        // a value, and each value is URL-decoded as UTF-8.
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        assertEquals("feedback", fields.get("kind"));
        String report = fields.get("body");
        // Date, versions, model and carrier are checked by label only, since their values depend
        // on the machine running the test.
        for (String field : new String[] {"**email:** me@example.org\n", "**uri:** http://127.0.0.1/watch/42\n",
                "**date:** ", "**android_version:** ", "**videobee_version:** ", "**phone_model:** ",
                "**carrier_name:** ", "**message:**\n\nThe video stops after ten seconds\n", "**Logs:**"}) {
            assertTrue("report lacks " + field + ":\n" + report, report.contains(field));
        }

        // The thanks toast comes after the send, so the loop idles the main looper and rechecks
        // every 20 ms, for up to 10 s.
        long end = System.currentTimeMillis() + 10000;
        String shown = null;
        while (shown == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            shown = toastText();
            Thread.sleep(20);
        }
        assertEquals(activity.getString(R.string.thanks_for_feedback), shown);
    }

    /**
     * Returns null when no toast has been shown. Otherwise it reads toast_text from the toast's
     * own view, so it only works for toasts built with that view.
     */
    static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }
}
