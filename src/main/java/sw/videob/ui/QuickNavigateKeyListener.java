/*
 * Lets the Enter key in a view act as a tap on the quick-navigate button of the browser activity.
 */
package sw.videob.ui;

import android.view.KeyEvent;
import android.view.View;

import sw.videob.R;

final class QuickNavigateKeyListener implements View.OnKeyListener {
  private BrowserActivity activity;

  QuickNavigateKeyListener(BrowserActivity activity) {
    this.activity = activity;
  }

  @Override
  public final boolean onKey(View v, int keyCode, KeyEvent event) {
    // Only key-down counts, so one press clicks once; the key-up falls through as unhandled.
    if ((event.getAction() == KeyEvent.ACTION_DOWN) 
        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
      activity.findViewById(R.id.button_quick_navigate).performClick();
      return true;
    }
    return false;
  }
}
