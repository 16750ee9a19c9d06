/*
 * Loads a video thumbnail from app-private storage at a reduced size in the background. It then
 * stores the thumbnail in the activity's map under a key and tells the activity the loader for
 * that key is finished. The target size comes from dimension resources passed through dpToPixels.
 * calculateInSampleSize picks a power-of-two downscale factor from the image's real bounds. The
 * bitmap travels from doInBackground to onPostExecute through mBitmap rather than the task result.
 */
package sw.videob.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import java.io.FileInputStream;
import java.io.IOException;

import sw.videob.R;
import sw.videob.util.AppLogger;

public final class ThumbnailLoadTask extends AsyncTask {
	
	public ThumbnailLoadTask(MyVideosActivity activity, Activity context, String key, String filename) {
		this.activity = activity;
		this.context = context;
		this.key = key;
		this.filename = filename;
		this.mBitmap = null;
	}

    /**
     * Scales by horizontal dpi over the default density of 160; for example, 10 at 320 xdpi gives
     * 20 pixels.
     */
    private int dpToPixels(float dp) {
    	return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / (float)DisplayMetrics.DENSITY_DEFAULT));
    }

	/**
	 * Example: a 2000x1000 image with 200x100 requested gives halves of 1000x500. The factor
	 * doubles 1→2→4→8 while both halves divided by it stay above the request, then stops at 8
	 * because 125 is not above 200. The decode is 250x125. An image already within bounds returns
	 * 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	
	    if (height > reqHeight || width > reqWidth) {
	        int halfHeight = height / 2;
	        int halfWidth = width / 2;
	
	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize <<= 1;
	        }
	    }
	
	    return inSampleSize;
	}	
	
	private Bitmap loadThumbnail(String fileName, int width, int height) {
		Bitmap bitmap = null;
		FileInputStream fs = null;

		try {
			fs = context.openFileInput(fileName);

	        // First decode with inJustDecodeBounds=true to check dimensions
	        final BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
	        BitmapFactory.decodeStream(fs, null, options);

	        // Calculate inSampleSize
	        options.inSampleSize = calculateInSampleSize(options, width, height);

	        // Decode bitmap with inSampleSize set
	        options.inJustDecodeBounds = false;
			// The bounds pass consumed the stream, so it is closed and the file reopened for the
			// real decode.
			fs.close();

			fs = context.openFileInput(fileName);
	        bitmap = BitmapFactory.decodeStream(fs, null, options);

		} catch (Exception e) {
            AppLogger.error(MyVideosActivity.class, "Error loading thumbnail" + e);
		} finally {
			// Closes whichever stream is still open, which is the second one after a successful
			// decode.
			if (fs != null) try {
				fs.close();
			} catch (IOException e) {
                AppLogger.error(MyVideosActivity.class, "Error closing thumbnail image file" + e);
			}
		}
		
		return bitmap;
	}
	
	@Override
	protected Object doInBackground(Object... arg) {
        float width = context.getResources().getDimension(R.dimen.video_thumbnail_width);
        float height = context.getResources().getDimension(R.dimen.video_thumbnail_height);
		mBitmap = loadThumbnail(filename, dpToPixels(width), dpToPixels(height));
        return null;

	}

	@Override
	protected void onPostExecute(Object result) {
		// A null key or missing map skips storing. A failed load stores the activity's cancel icon
		// in that slot instead.
		if (key != null && activity.thumbnails != null) {
        	if (mBitmap == null) {
        		AppLogger.error(MyVideosActivity.class, "Failed to load bitmap: mBitmap = null");
        		activity.thumbnails.put(key, activity.cancelIcon);
        	}
        	else {
        		activity.thumbnails.put(key, mBitmap);
        	}
        }
		// Called in every case, even with a null key or a failed load, so the activity always
		// learns this loader finished.
		activity.removeLoader(key);
	}


	private MyVideosActivity activity;
	private Activity context;
	private String key;
	private String filename;
	private Bitmap mBitmap;
}
