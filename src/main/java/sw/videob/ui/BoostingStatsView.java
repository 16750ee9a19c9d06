/*
 * Shows the user's upload rate, the group's total rate and the user's share of that total as a
 * progress bar, refreshed once a second while the view is attached to a window. Attaching posts
 * updateTask to a Handler, the task reposts itself after each run, and detaching removes it, so
 * the loop runs only while the view is on screen. The task reads the service and browser activity
 * supplied through setService and setBrowserActivity. With no service, or one that is not joining,
 * the stats panel and the activity's status bar are hidden. A failed refresh is logged and the
 * loop carries on.
 */
package sw.videob.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import sw.videob.R;
import sw.videob.RemoteBoostService;
import sw.videob.util.AppLogger;
import sw.videob.util.Utils;

public class BoostingStatsView extends FrameLayout {
	View downloadingStatsView;
	TextView yourContributionValue;
	TextView yourContributionUnit;
	TextView totalValue;
	TextView totalUnit;
	ProgressBar downloadRate;

	RemoteBoostService boostService;
	Handler handler;
	BrowserActivity browserActivity;

	public BoostingStatsView(Context context) {
		this(context, null);
	}

	public BoostingStatsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BoostingStatsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.boosting_stats_view, this);
		downloadingStatsView = findViewById(R.id.downloading_stats);
		yourContributionValue = (TextView) findViewById(R.id.your_contribution_value);
		yourContributionUnit = (TextView) findViewById(R.id.your_contribution_unit);
		totalValue = (TextView) findViewById(R.id.total_value);
		totalUnit = (TextView) findViewById(R.id.total_unit);
		downloadRate = (ProgressBar) findViewById(R.id.download_rate);
		// The Handler binds to the looper of the thread that constructs the view, so every refresh
		// runs on that thread.
		handler = new Handler();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The first refresh is posted at once rather than after the one-second delay.
		handler.post(updateTask);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Without this removal the self-reposting task would keep running, and keep this view
		// referenced, after the view leaves the window.
		handler.removeCallbacks(updateTask);
	}

	private Runnable updateTask = new Runnable() {
		@Override
		public void run() {

			// Make sure that the updates carry on if anything goes wrong.
			try {
				// Update the status bar and its visibility.
				if (boostService != null && boostService.isJoining()) {
					downloadingStatsView.setVisibility(View.VISIBLE);
					browserActivity.findViewById(R.id.download_status_bar).setVisibility(View.VISIBLE);
					requestLayout();
					browserActivity.updateButtons();
				} else {
					downloadingStatsView.setVisibility(View.GONE);
					browserActivity.findViewById(R.id.download_status_bar).setVisibility(View.GONE);
					requestLayout();
					browserActivity.updateButtons();
				}

				// Values change only while joining, so hidden text views keep their last readings.
				if (boostService != null && boostService.isJoining()) {

					// Update UI.
					long yourRate = boostService.getUploadRate();
					// The unit prefix and the scaled number come from the same rate, so together
					// they display one value.
					yourContributionUnit.setText(Utils.unitPrefix(yourRate) + "bps");
					yourContributionValue.setText(String.format("%.2f",
							Utils.scaleToUnit(yourRate)));

					long totalRate = boostService.getGroupTotalRate();

					totalUnit.setText(Utils.unitPrefix(totalRate) + "bps");
					totalValue.setText(String.format("%.2f", Utils.scaleToUnit(totalRate)));

					// A zero total would divide by zero, so the bar is set to empty instead.
					if (totalRate == 0) {
						downloadRate.setProgress(0);
					} else {
						// The rate is multiplied by 100 before dividing, so integer division does
						// not truncate the share to zero; for example, 250000 of 1000000 gives
						// 25000000 / 1000000 = 25 percent.
						downloadRate.setProgress((int) ((100 * yourRate) / totalRate));
					}
				}

			} catch (Exception e) {
				AppLogger.logException(BoostingStatsView.this.getClass(),
						"Exception while updating statistics", e);
			}

			// Reposting sits outside the try, so the loop continues even after an exception.
			handler.postDelayed(this, 1000); // On regular intervals of 1 sec,
												// update UI.
		}
	};

	/**
	 * Both visibility branches of the refresh use this activity, so it should be set before the
	 * view is attached.
	 */
	public void setBrowserActivity(BrowserActivity browserActivity) {
		this.browserActivity = browserActivity;

	}

	/**
	 * Until a service is set, or while it is null, each refresh hides the panel and the status
	 * bar.
	 */
	public void setService(RemoteBoostService boostService) {
		this.boostService = boostService;
	}

}
