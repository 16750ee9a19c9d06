package sw.videob.util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts a report to the feedback server. The system property sw.videob.feedback_url, when set,
 * replaces the server address given by the caller.
 */
public final class FeedbackSender {

    private FeedbackSender() {
    }

    /**
     * Sends kind and body as a form POST. Returns true when the server answers 2xx, false on any
     * other answer or error.
     */
    public static Boolean send(String url, String kind, String body) {
        HttpURLConnection conn = null;
        try {
            String target = System.getProperty("sw.videob.feedback_url", url);
            byte[] form = ("kind=" + URLEncoder.encode(kind, "UTF-8") + "&body=" + URLEncoder.encode(body, "UTF-8")).getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(form.length);
            OutputStream out = conn.getOutputStream();
            out.write(form);
            out.close();
            int code = conn.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            AppLogger.error(FeedbackSender.class, "Error sending " + kind + ": " + e);
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
