/*
 * Base AsyncTask that shows a non-cancelable progress dialog with a message while work runs. The
 * dialog is built in onPreExecute, and onPostExecute casts the background result to String and
 * passes it to showResult. showResult dismisses the dialog and toasts the text if it is not null.
 * Subclasses supply doInBackground, which must return a String or null, and may override
 * showResult.
 */
package sw.videob.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import sw.videob.R;
import sw.videob.util.Utils;

public abstract class ProgressTask<Params> extends AsyncTask {
  protected Context context;
  protected int duration;
  protected AlertDialog dialog;

  private String message;

  public ProgressTask(Context context, String message, int gravity) {
    super();
    this.context = context;
    this.message = message;
    // The constructor argument named gravity is kept as duration and passed as the last argument
    // to Utils.showToast.
    this.duration = gravity;
  }

  protected void showResult(String errormsg) {
    if (dialog.isShowing()) dialog.dismiss();
    if (errormsg != null) {
      Utils.showToast(this.context, errormsg, Toast.LENGTH_SHORT, duration);
    }
  }

  @Override
  protected void onPostExecute(Object result) {
    // A non-String result from doInBackground fails this cast with a ClassCastException.
    showResult((String) result);
  }

  @Override
  protected void onPreExecute() {
    LayoutInflater inflater = (LayoutInflater) this.context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View contentView;
    // Picks the layout by API level, using the alternate layout below 14.
    if (Build.VERSION.SDK_INT < 14) {
      contentView = inflater.inflate(
          R.layout.dialog_task_in_progress_no_round_corner, null);
    } else {
      contentView = inflater.inflate(
          R.layout.dialog_task_in_progress, null);
    }

    TextView descriptionView = (TextView) contentView.findViewById(R.id.task_description);
    descriptionView.setText(message);

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // Not cancelable, so only showResult closes the dialog.
    builder.setCancelable(false);
    dialog = builder.create();
    dialog.setView(contentView, 0, 0, 0, 0);
    dialog.show();

    super.onPreExecute();
  }
}
