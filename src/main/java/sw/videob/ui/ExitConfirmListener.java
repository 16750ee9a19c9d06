/*
 * Yes button for the exit dialog. After logging, it may turn Bluetooth off and then finishes the
 * activity.
 */
package sw.videob.ui;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;

import sw.videob.stats.Analytics;
import sw.videob.util.BackgroundThread;

// handles click yes
final class ExitConfirmListener implements DialogInterface.OnClickListener {
   BrowserActivity activity;
   private final View view;
   private final CheckBox checkBox;
  ExitConfirmListener( BrowserActivity activity,  View view,  CheckBox checkBox) {
    this.activity = activity;
    this.view = view;
    this.checkBox = checkBox;
  }

  @Override
  public final void onClick(DialogInterface dialog, int whichButton) {
    Analytics.logEvent("Tap_Exit_Confirm_Yes");
    // Bluetooth is disabled only when the checkbox's view is visible and the box is checked; a
    // hidden but checked box is ignored.
    if(view.getVisibility() == View.VISIBLE) {
      if (checkBox.isChecked()) {
        // The disable is posted to the shared background thread's looper, so the click returns at
        // once and finishing does not wait for Bluetooth to turn off.
        final Handler handler = new Handler(
            BackgroundThread.getInstance().getLooper());
        handler.post(new DisableBluetoothRunnable(this));
      }
      
    }
    // markFinishing and finish() run whatever the view or checkbox state.
    activity.markFinishing();
    activity.finish();
    
  }
}
