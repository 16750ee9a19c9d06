package sw.videob.util;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import sw.videob.R;

/**
 * Posted to the main looper. It shows the banner with the fetched message, then hides it again
 * after a delay.
 */
final class ShowBannerTask implements Runnable {
    final NotificationBanner banner;

    ShowBannerTask(NotificationBanner notificationBanner) {
        this.banner = notificationBanner;
    }

    @Override
    public final void run() {
        // The activity may have been detached since the fetch posted this task.
        if (banner.activity == null) return;
        View bannerView = banner.activity.findViewById(R.id.notification_banner);
        bannerView.setVisibility(View.VISIBLE);
        TextView textView = (TextView) banner.activity.findViewById(R.id.notification_text);
        textView.setText(banner.message);

        //schedule removing it in the future
        if (banner.activity != null) {
            // The hide is posted to the same main looper, so it runs on the UI thread.
            new Handler(banner.activity.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    //the activity may have been detached in the meantime
                    if (banner.activity != null) {
                        View bannerView = banner.activity.findViewById(R.id.notification_banner);
                        bannerView.setVisibility(View.GONE);
                    }
                }
            }, 1000 * 10);
        }
    }
}
