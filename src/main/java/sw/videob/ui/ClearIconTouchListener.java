/*
 * Clears a StyledEditText when a tap ends on its right-hand clear icon, and removes the icon at
 * the same time.
 */
package sw.videob.ui;

import android.view.MotionEvent;
import android.view.View;

final class ClearIconTouchListener implements View.OnTouchListener {
  private final StyledEditText editText;
  private final int offset;

  ClearIconTouchListener(BrowserActivity activity, StyledEditText editText, 
      int offset) {
    this.editText = editText;
    this.offset = offset;
  }


  @Override
  public final boolean onTouch(View v, MotionEvent event) {
    if (editText.getCompoundDrawables()[2] != null) {
     if (event.getAction() == MotionEvent.ACTION_UP) {
       // Clear the text when the clear icon at the right edge is tapped
       if (event.getX() > editText.getWidth() - editText.getPaddingRight() - offset) {
         // With a width of 400, right padding of 20 and an offset of 30, only releases past x =
         // 350 reach this point.
         editText.setText("");
         editText.setCompoundDrawables(null, null, null, null);
       }
     }
    }
    // Returning false leaves the event unconsumed, so the field still handles the touch itself.
    return false;
  }
}
