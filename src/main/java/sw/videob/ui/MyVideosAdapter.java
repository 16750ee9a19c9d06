/*
 * Binds the activity's VideoBookmark list to rows in MyVideosActivity. getView reuses inflated
 * rows through a ViewHolder stored as the view tag, rebinds the cancel and share clicks, and
 * builds a detail line from the bookmark. It then schedules download stats on the activity's
 * fetchHandler and resolves the thumbnail through the activity's shared thumbnails cache and
 * loaders set, starting a ThumbnailLoadTask on a miss. Every data change also refreshes the
 * activity's empty state and free space.
 */
package sw.videob.ui;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import sw.videob.R;
import sw.videob.storage.VideoBookmark;
import sw.videob.util.AppLogger;
import sw.videob.util.Utils;

public final class MyVideosAdapter extends ArrayAdapter<VideoBookmark> {
    MyVideosActivity activity;
    /**
     * getView indexes this list directly by position, and itemCount treats a null list as empty.
     */
    List<VideoBookmark> items;

    public MyVideosAdapter(MyVideosActivity activity, Context context, List<VideoBookmark> items) {
        super(context, activity.itemLayoutId, items);
        this.activity = activity;
        this.items = items;
    }

    public final int itemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Refills the list in place: items is the same list the base class counts and hands out, so
     * both stay in step.
     */
    public final void setItems(List<VideoBookmark> items) {
        // clear empties items before addAll copies the argument, so the argument must be a
        // different list from items. Otherwise the adapter ends up empty.
        clear();
        addAll(items);
    }

    @Override
    public final android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
        // position is used directly as an index into items.
        final VideoBookmark video = this.items.get(position);
        // Views are inflated and looked up only when no recycled row is offered. Later binds reuse
        // the holder stored in the tag.
        if (convertView == null) {
            convertView = this.activity.getLayoutInflater().inflate(this.activity.itemLayoutId, null);
            ViewHolder holder = new ViewHolder(this);
            holder.firstLine = (TextView) convertView.findViewById(R.id.first_line);
            holder.secondLine = (TextView) convertView.findViewById(R.id.second_line);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            holder.thumbnailIcon = (ImageView) convertView.findViewById(R.id.thumbnail_icon);
            holder.wheel = (ProgressWheel) convertView.findViewById(R.id.wheel);
            holder.shareIcon = (ImageView) convertView.findViewById(R.id.share_video_icon);
            holder.downloadPanel = (LinearLayout) convertView.findViewById(R.id.download_panel);
            holder.downloadPercent = (TextView) convertView.findViewById(R.id.download_percent);
            holder.downloadBytes = (TextView) convertView.findViewById(R.id.download_bytes);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            holder.speedPanel = (LinearLayout) convertView.findViewById(R.id.speed_panel);
            holder.wifiSpeed = (TextView) convertView.findViewById(R.id.wifi_speed);
            holder.mobileSpeed = (TextView) convertView.findViewById(R.id.mobile_speed);
            holder.groupSpeed = (TextView) convertView.findViewById(R.id.group_speed);
            holder.cancelButton = (TextView) convertView.findViewById(R.id.button_cancel);
            convertView.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        // Listeners are set on every bind, not only at inflation, because a recycled row must act
        // on the video it now shows.
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                try {
                    // Any exception, including a null service from getBoostService, is caught and
                    // logged, and the click does nothing else.
                    MyVideosAdapter.this.activity.getBoostService().cancelDownload(video.getVideoUrl());
                } catch (Exception e) {
                    AppLogger.error(MyVideosActivity.class, "Error communicating with MicroCast: " + e.getMessage());
                }
            }
        });
        holder.shareIcon.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                String videoPageUrl = video.getPageUrl();
                String videoTitle = video.getTitle();
                // The format string receives the title first and the page URL second.
                String msg = String.format(MyVideosAdapter.this.activity.getString(R.string.share_video_item_message), videoTitle, videoPageUrl);
                BrowserActivity.shareContent(MyVideosAdapter.this.activity, MyVideosAdapter.this.activity.getString(R.string.share_video_item_title), videoTitle, msg);
            }
        });
        String displayTitle = video.getTitle();
        String pageUrl = video.getPageUrl();
        String siteLabel = "";
        // Substrings are tested in this order and the first match wins. For example, a vimeo.com
        // page gets "Vimeo", and an unmatched page leaves the label empty.
        if (pageUrl.contains("youtube.com")) {
            siteLabel = "YouTube";
        } else if (pageUrl.contains("metacafe.com")) {
            siteLabel = "Metacafe";
        } else if (pageUrl.contains("vimeo.com")) {
            siteLabel = "Vimeo";
        } else if (pageUrl.contains("dailymotion.com")) {
            siteLabel = "Dailymotion";
        } else if (pageUrl.contains("ustream.tv")) {
            siteLabel = "Ustream";
        } else if (pageUrl.contains("screen.yahoo.com")) {
            siteLabel = "Yahoo";
        } else if (pageUrl.contains("mp3.zing.vn")) {
            siteLabel = "Zing";
        } else if (pageUrl.contains("nhaccuatui.com")) {
            siteLabel = "NCT";
        }
        // "N/A" stays when the size text does not parse or is negative. For example, "-1" gives
        // "N/A".
        String displayFileSize = "N/A";
        try {
            double size = Double.parseDouble(video.getFileSize());
            if (size >= 0.0) {
                displayFileSize = Utils.formatSize(size);
            }
        } catch (Exception e) {
            AppLogger.error(MyVideosActivity.class, "Error formatting fileSize " + e);
        }
        // If the duration is not a whole number of units that parses as a long, the raw text is
        // shown instead.
        String durationStr = video.getDuration();
        try {
            durationStr = Utils.formatDuration(Long.parseLong(video.getDuration()));
        } catch (Exception e) {
            AppLogger.error(MyVideosActivity.class, "Error formatting fileDuration " + e);
        }
        String addedDate = video.getAddedTimestamp();
        // Joins label, duration, size and the date added with " - ", e.g. "Vimeo - <duration> -
        // <size> - 09/07/14". Ustream rows show only the label and the date added.
        String secondLine = siteLabel + " - " + durationStr + " - " + displayFileSize + " - " + addedDate;
        if (video.getPageUrl().contains("ustream.tv")) {
            secondLine = siteLabel + " - " + addedDate;
        }
        holder.firstLine.setText(displayTitle);
        holder.secondLine.setText(secondLine);
        final String videoUrl = video.getVideoUrl();
        // No delay once the MicroCast service is available
        long delay = 1000;
        try {
            if (this.activity.getBoostService() != null) {
                delay = 0;
            }
        } catch (Exception e) {
            AppLogger.error(MyVideosActivity.class, "Error communicating with MicroCast: " + e.getMessage());
        }
        // holder and videoUrl are final so the runnable uses this bind's values. It runs 1000 ms
        // later when the service is null or throws, and immediately otherwise.
        this.activity.fetchHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                MyVideosAdapter.this.activity.updateDownloadStats(holder, videoUrl);
            }
        }, delay);
        // The cache is keyed by video URL. Null means not loaded yet. cancelIcon is a sentinel
        // compared by identity and means a site icon is shown instead.
        android.graphics.Bitmap thumbnail = this.activity.thumbnails.get(video.getVideoUrl());
        if (thumbnail == null) {
            // A bind that finds no entry starts a task unless one is already loading this key. The
            // row keeps whatever image its recycled view last showed until the list is redrawn.
            if (this.activity.loaders.add(video.getVideoUrl()))
                new ThumbnailLoadTask(this.activity, this.activity, video.getVideoUrl(), video.getThumbnailFileName()).execute(new Void[]{null, null, null});
        } else if (thumbnail != this.activity.cancelIcon) {
            holder.thumbnail.setVisibility(View.VISIBLE);
            holder.thumbnail.setImageBitmap(thumbnail);
            holder.thumbnailIcon.setVisibility(View.GONE);
        } else {
            holder.thumbnail.setVisibility(View.GONE);
            // The icon is chosen from the video URL, not the page URL, and only five sites have
            // one. Anything else, such as a Yahoo video, gets the launcher icon, and a null URL
            // hides both image views.
            if (video.getVideoUrl() != null) {
                if (video.getVideoUrl().contains("youtube.com")) {
                    holder.thumbnailIcon.setImageResource(R.drawable.ic_youtube_bookmark);
                } else if (video.getVideoUrl().contains("metacafe.com")) {
                    holder.thumbnailIcon.setImageResource(R.drawable.ic_metacafe_bookmark);
                } else if (video.getVideoUrl().contains("vimeo.com")) {
                    holder.thumbnailIcon.setImageResource(R.drawable.ic_vimeo_bookmark);
                } else if (video.getVideoUrl().contains("dailymotion.com")) {
                    holder.thumbnailIcon.setImageResource(R.drawable.ic_dailymotion_bookmark);
                } else if (video.getVideoUrl().contains("ustream.tv")) {
                    holder.thumbnailIcon.setImageResource(R.drawable.ic_ustream_bookmark);
                } else {
                    holder.thumbnailIcon.setImageResource(R.drawable.ic_launcher);
                }
                holder.thumbnailIcon.setVisibility(View.VISIBLE);
            } else {
                holder.thumbnailIcon.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public final void notifyDataSetChanged() {
        // Also runs when clear and addAll in setItems notify, so the empty-state and free-space
        // views follow every list change.
        this.activity.updateEmptyState();
        this.activity.updateFreeSpace();
        super.notifyDataSetChanged();
    }
}
