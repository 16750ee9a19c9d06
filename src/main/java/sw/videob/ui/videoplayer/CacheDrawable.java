package sw.videob.ui.videoplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.Map;

import sw.videob.R;
import sw.videob.RemoteBoostService;
import sw.videob.util.AppLogger;
import sw.videob.util.RangeList;
import sw.videob.util.Utils;

/**
 * A progress drawable that draws a bar that represents the portion of the video that is cached.
 *
 */
public class CacheDrawable extends Drawable {

	/** The canvas. */
	private Canvas canvas;
	/** The bitmap. */
	private Bitmap bitmap;

	/** The microCast. */
	RemoteBoostService microCast;
	/** The videoUri. */
	String videoUri;

	/** Cached ranges drawn with the storage paint. */
	RangeList storageRanges = null;
	/** Cached ranges drawn with the cellular paint. */
	RangeList cellularRanges = null;
	/** Cached ranges drawn with the WiFi paint. */
	RangeList wifiRanges = null;
	/** Cached ranges drawn with the Bluetooth paint. */
	RangeList bluetoothRanges = null;

	/** The total duration as received by MicroCast SDK. */
	long totalDuration = -1;

	/** The loader thread. */
	private Thread loaderThread;

	/**
	 * Paints to use to draw the background and the different cache portions.
	 *
	 * @param context
	 *            The Android context in which this drawable is drawn.
	 */
	public CacheDrawable(final Context context) {
		backgroundPaint.setColor(context.getResources().getColor(
				R.color.progress_bg));

		storagePaint = new Paint();
		storagePaint.setColor(context.getResources().getColor(
				R.color.progress_storage));
		cellularPaint = new Paint();
		cellularPaint.setColor(context.getResources().getColor(
				R.color.progress_cellular));
		wifiPaint = new Paint();
		wifiPaint.setColor(context.getResources().getColor(
				R.color.progress_wifi));
		bluetoothPaint = new Paint();
		bluetoothPaint.setColor(context.getResources().getColor(
				R.color.progress_bluetooth));

		averageWifiRate = new RunningAverage();
		averageCellularRate = new RunningAverage();
		averageBluetoothRate = new RunningAverage();
	}

	/**
	 * Updates the numbers and bars of the statistics.
	 */
	private void updateStats() {
		if (bitmap != null) {
			// Bars are drawn only once all four range lists and a positive duration are loaded. A
			// failed load resets them to null and -1, which also skips the bars.
			if ((bluetoothRanges != null) && (cellularRanges != null)
					&& (wifiRanges != null) && (storageRanges != null)
					&& (totalDuration > 0)) {
				// If either is unset, nothing is drawn and the stats texts are not updated.
				if ((microCast == null) || (videoUri == null)) {
					return;
				}
				// Maps media time to bitmap x. For example, 600 px and 120000 ms give 0.005 px per
				// ms, so the range 60000 to 90000 covers pixels 300 to 450.
				float pixelsPerMs = ((float) canvas.getWidth()) / totalDuration;

				// Each field is read once into a local because the loader thread replaces these
				// fields concurrently. Later lists paint over earlier ones where ranges overlap.
				RangeList storage = storageRanges;
				if (storage != null) {
					for (final Map.Entry<Long, Long> range : storage) {
						float startPixel = (range.getKey() * pixelsPerMs);
						float endPixel = (range.getValue() * pixelsPerMs);
						canvas.drawRect(startPixel, 0, endPixel,
								canvas.getHeight(), storagePaint);
					}
				}

				RangeList cellular = cellularRanges;
				if (cellular != null) {
					for (final Map.Entry<Long, Long> range : cellular) {
						float startPixel = (range.getKey() * pixelsPerMs);
						float endPixel = (range.getValue() * pixelsPerMs);
						canvas.drawRect(startPixel, 0, endPixel,
								canvas.getHeight(), cellularPaint);
					}
				}

				RangeList wifi = wifiRanges;
				if (wifi != null) {
					for (final Map.Entry<Long, Long> range : wifi) {
						float startPixel = (range.getKey() * pixelsPerMs);
						float endPixel = (range.getValue() * pixelsPerMs);
						canvas.drawRect(startPixel, 0, endPixel,
								canvas.getHeight(), wifiPaint);
					}
				}

				RangeList bluetooth = bluetoothRanges;
				if (bluetooth != null) {
					for (final Map.Entry<Long, Long> range : bluetooth) {
						float startPixel = (range.getKey() * pixelsPerMs);
						float endPixel = (range.getValue() * pixelsPerMs);
						canvas.drawRect(startPixel, 0, endPixel,
								canvas.getHeight(), bluetoothPaint);
					}
				}
			}

			// Runs even when no bars were drawn. Any exception, including a null service, is
			// logged and the texts may be left partly updated.
			try {
				double cellularRate = microCast.getMobileSpeed();
				double wifiRate = microCast.getWifiSpeed();
				double bluetoothRate = microCast.getGroupSpeed();
				cellularRateText.setText(Utils.formatBitrate(cellularRate));
				wifiRateText.setText(Utils.formatBitrate(wifiRate));
				bluetoothRateText.setText(Utils.formatBitrate(bluetoothRate));
				// Only samples taken while connected enter the averages.
				if (microCast.hasActiveDownload()) {
					averageCellularRate.add(cellularRate);
					averageWifiRate.add(wifiRate);
					averageBluetoothRate.add(bluetoothRate);
				}
			} catch (Exception e) {
				AppLogger
						.error(CacheDrawable.class,
								"CacheDrawable: Error communicating with MicroCast to update download stats");
			}
		}
	}

	/**
	 * Starts loading the cache data from MicroCast.
	 */
	public final void startLoading() {
		// Only one loader per drawable. Repeated calls do nothing until stopLoading clears the
		// field.
		if (loaderThread == null) {
			loaderThread = new CacheLoaderThread(this);
			loaderThread.start();
		}
	}

	/**
	 * Sets the URI of the video whose cache is drawn.
	 *
	 * @param uri
	 *            The video URI.
	 */
	public final void setVideoUri(final String uri) {
		this.videoUri = uri;
	}

	/**
	 * Sets the microCast.
	 *
	 * @param microCastSdk
	 *            The microCast.
	 */
	public final void setMicroCast(RemoteBoostService microCastSdk) {
		this.microCast = microCastSdk;
	}

	/**
	 * Stops loading the cache data.
	 */
	public final void stopLoading() {
		if (loaderThread != null) {
			// Interrupting ends the loader's wait with InterruptedException, which ends its loop.
			// Clearing the field lets startLoading create a new thread.
			loaderThread.interrupt();
			loaderThread = null;
		}
	}

	/** The text view showing the cellular download rate. */
	private TextView cellularRateText;
	/** The text view showing the WiFi download rate. */
	private TextView wifiRateText;
	/** The text view showing the Bluetooth download rate. */
	private TextView bluetoothRateText;

	/** The average cellular download rate. */
	private RunningAverage averageCellularRate;

	/** The average WiFi download rate. */
	private RunningAverage averageWifiRate;

	/** The average Bluetooth download rate. */
	private RunningAverage averageBluetoothRate;

	/**
	 * Sets the text view for the cellular download rate.
	 *
	 * @param cellularDown
	 *            The text view for the cellular download rate.
	 */
	public final void setCellularRateText(final TextView cellularDown) {
		this.cellularRateText = cellularDown;
	}

	/**
	 * Gets the average cellular download rate.
	 *
	 * @return The average cellular download rate, in bit/s.
	 */
	public final double getAverageCellularRate() {
		return averageCellularRate.getAverage();
	}

	/**
	 * Sets the text view for the WiFi download rate.
	 *
	 * @param wifiDown
	 *            The text view for the WiFi download rate.
	 */
	public final void setWifiRateText(final TextView wifiDown) {
		this.wifiRateText = wifiDown;
	}

	/**
	 * Gets the average WiFi download rate.
	 *
	 * @return The average WiFi download rate, in bit/s.
	 */
	public final double getAverageWifiRate() {
		return averageWifiRate.getAverage();
	}

	/**
	 * Sets the text view for the Bluetooth download rate.
	 *
	 * @param bluetoothDown
	 *            The text view for the Bluetooth download rate.
	 */
	public final void setBluetoothRateText(final TextView bluetoothDown) {
		this.bluetoothRateText = bluetoothDown;
	}

	/**
	 * Gets the average Bluetooth download rate.
	 *
	 * @return The average Bluetooth download rate, in bit/s.
	 */
	public final double getAverageBluetoothRate() {
		return averageBluetoothRate.getAverage();
	}

	/**
	 * Paint for the background.
	 */
	private Paint backgroundPaint = new Paint();
	/**
	 * Paint for the storage portion.
	 */
	private Paint storagePaint;
	/**
	 * Paint for the cellular portion.
	 */
	private Paint cellularPaint;
	/**
	 * Paint for the WiFi portion.
	 */
	private Paint wifiPaint;
	/**
	 * Paint for the Bluetooth portion.
	 */
	private Paint bluetoothPaint;

	/**
	 * Time of the last redraw.
	 */
	private long lastRedraw;

	/**
	 * True, if we received new data from MicroCast SDK after the latest UI
	 * redraw.
	 */
	volatile boolean needsRefresh;

	/**
	 * Draws the cache bar.
	 *
	 * @param drawCanvas
	 *            The Android canvas to draw on.
	 */
	@Override
	public void draw(final Canvas drawCanvas) {
		// The bitmap is rebuilt whenever the bounds change size. The old one is recycled first,
		// and the new one starts as plain background with the bars redrawn.
		if ((bitmap == null)
				|| (bitmap.getHeight() != getBounds().height())
				|| (bitmap.getWidth() != getBounds().width())) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			bitmap = Bitmap.createBitmap(getBounds().width(), getBounds()
					.height(), Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			canvas.drawPaint(backgroundPaint);
			updateStats();
		}

		// At most once per 500 ms the loader is woken to fetch ranges. notify needs the thread's
		// own monitor, the same one the loader waits on.
		if (SystemClock.elapsedRealtime() - lastRedraw > 500) {
			if (loaderThread != null) {
				synchronized (loaderThread) {
					loaderThread.notify();
				}
			}
			lastRedraw = SystemClock.elapsedRealtime();
		}

		// The loader sets this after each fetch. Bars are painted onto the existing bitmap without
		// clearing it first.
		if (needsRefresh) {
			needsRefresh = false;
			updateStats();
		}

		Rect canvasRect = copyBounds();

		// The cached bitmap is scaled into the current bounds.
		drawCanvas.drawBitmap(bitmap, null, canvasRect, null);
	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {

	}

	@Override
	public int getOpacity() {
		return 0;
	}
}
