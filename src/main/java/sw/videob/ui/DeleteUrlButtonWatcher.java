/*
 * After every change, shows the delete-URL button while the watched text is non-empty and hides it
 * while the text is empty.
 */
package sw.videob.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import sw.videob.R;

final class DeleteUrlButtonWatcher implements TextWatcher {
  private BrowserActivity activity;

  DeleteUrlButtonWatcher(BrowserActivity activity) {
    this.activity = activity;
  }
  @Override
  public final void afterTextChanged(Editable editable) {
    if (editable.length() > 0) {
      activity.findViewById(R.id.button_delete_url).setVisibility(
          View.VISIBLE);
    } else {
      // INVISIBLE rather than GONE keeps the button's space in the layout, so neighbouring views
      // do not shift as it toggles.
      activity.findViewById(R.id.button_delete_url).setVisibility(
          View.INVISIBLE);
    }
  }


  @Override
  public final void beforeTextChanged(CharSequence s, int start, int count,
      int after) {
  }


  @Override
  public final void onTextChanged(CharSequence s, int start, int before,
      int count) {
  }
}
