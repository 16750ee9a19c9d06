/*
 * Runs on the banner's own thread. It fetches the first line of text from the notification URL,
 * stores it in banner.message, and posts showBannerTask to the main looper of the attached
 * activity. A non-200 status, a missing or empty body, or a network error is logged and shows
 * nothing. banner.thread is cleared on every exit so that the next attach can start a new fetch.
 */
package sw.videob.util;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;

import sw.videob.R;

final class FetchBannerTask implements Runnable {
    private NotificationBanner banner;

    FetchBannerTask(NotificationBanner notificationBanner) {
        this.banner = notificationBanner;
    }

    @Override
    public final void run() {
        try {
            // The URL comes from resources through the activity, unless the system property
            // videob.banner.url names another one. attach sets activity before starting this
            // thread, so it is set when the fetch begins.
            URL url = new URL(System.getProperty("videob.banner.url",
                    banner.activity.getString(R.string.direct_notification_url)));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Five-second connect and read limits keep the thread from hanging on an unreachable
            // server.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                AppLogger.error(NotificationBanner.class,"Error fetching the version (!= 200 OK): " + responseCode);
                return;
            }

            InputStream inputStream = conn.getInputStream();
            if (null == inputStream) {
                AppLogger.error(NotificationBanner.class, "No direct notification on the remote side");
                return;
            }
            InputStreamReader isReader = new InputStreamReader(inputStream);
            //Creating a BufferedReader object
            BufferedReader bufReader = new BufferedReader(isReader);
            // Only the first line of the response is used as the message, and any further lines
            // are ignored.
            String response = bufReader.readLine();

            if (null == response || response.length() == 0) {
                AppLogger.debug(NotificationBanner.class, "No direct notification on the remote side");
                return;
            }
            //everything was ok. Save the response and post the banner to the UI thread
            banner.message = response;
            // detach may have cleared the activity during the fetch, in which case the message is
            // kept but nothing is posted.
            if (banner.activity != null) {
                new Handler(banner.activity.getMainLooper()).post(this.banner.showBannerTask);
            }
        } catch (SocketException e) {
            // A timeout with this exact message is logged as one short line without a stack trace,
            // and other socket errors get the full trace.
            if (null != e.getMessage() && e.getMessage().equals("Connection timed out")) {
                AppLogger.error(NotificationBanner.class, "Unable to connect to notification url");
            }
            else {
                AppLogger.logException(NotificationBanner.class, "Error while checking for direct notification", e);
            }
        } catch (IOException e) {
            AppLogger.logException(NotificationBanner.class, "Error while checking for direct notification", e);
        } catch (NumberFormatException e) {
            AppLogger.logException(NotificationBanner.class, "Error while checking for direct notification", e);
        } finally {
            // Runs after the early returns as well, so NotificationBanner.attach sees no thread
            // and starts a new fetch next time.
            banner.thread = null;
        }
    }
}
