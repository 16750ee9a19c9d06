/*
 * Sends a user feedback report while a non-cancelable "sending" dialog is shown, then toasts
 * success or failure. The destination is the URL from a string resource. When logs are requested,
 * the background step first appends the application and service debug logs and the analytics event
 * log to the report text. mReport is only grown inside doInBackground, and the Boolean from
 * FeedbackSender.send picks the final message.
 */
package sw.videob.ui;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import sw.videob.R;
import sw.videob.stats.Analytics;
import sw.videob.stats.LogManager;
import sw.videob.util.FeedbackSender;
import sw.videob.util.Utils;

final class FeedbackSendTask extends AsyncTask {

    public FeedbackSendTask(FeedbackActivity activity, String report, boolean includeLogs) {
		mActivity = activity;
		mReport = report;
		mIncludeLogs = includeLogs;
	}
	
	@Override
	protected void onPreExecute() {
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View layout;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	// older platforms get the layout without rounded corners
        	layout = inflater.inflate(R.layout.dialog_sending_bug_report_no_round_corner, null);
        } else {
        	layout = inflater.inflate(R.layout.dialog_sending_bug_report, null);
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Not cancelable, so the back key cannot dismiss the dialog; it stays up until
        // onPostExecute closes it.
        builder.setCancelable(false);
        
        
        mDialog = builder.create();
        // Zero spacing on all four sides lets the custom layout fill the dialog without the
        // default padding.
        mDialog.setView(layout, 0, 0, 0, 0);
        
        mDialog.show();
		super.onPreExecute();
	}

    @Override
    protected Object doInBackground(Object... params) {
		if (mIncludeLogs) {
			mReport+="**Logs:**\n\n  ";
			// Buffered entries are flushed first so readFiles sees the most recent lines.
			LogManager.flushPending();
	        mReport+=LogManager.readFiles(new String[] {"application-debug.log", "service-debug.log"});
	        mReport+="\n\n";

			mReport+="**Custom event logs:**\n\n  ";
	        mReport+=Analytics.readEventLog() + "\n\n";
		}

		// The value returned by send becomes the task result. onPostExecute casts it to Boolean,
		// and false selects the error message.
		return FeedbackSender.send(mActivity.getString(R.string.feedback_url), "feedback", mReport);
	}
    
    @Override
    protected void onPostExecute(Object result) {
        // Dismiss dialog (sending dialog), if still visible
        if (mDialog.isShowing()) {
        	mDialog.dismiss();
        }
    	
        String message;
        Boolean success = (Boolean)result;
        
        if (!success) {
        	message = mActivity.getString(R.string.error_while_sending);
        }
        else {
        	message = mActivity.getString(R.string.thanks_for_feedback);
        }
        
    	// A long toast anchored to the bottom and stretched to the full screen width.
    	Utils.showToast(mActivity, message, Toast.LENGTH_LONG, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);

        super.onPostExecute(success);
    }
        
    
    private String mReport;
    private boolean mIncludeLogs;
    private FeedbackActivity mActivity;
    private AlertDialog mDialog;
}
