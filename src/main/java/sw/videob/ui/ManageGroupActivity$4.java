package sw.videob.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Clears the text when ACTION_UP lands on the clear icon at the right edge. For example, with
 * width 400, right padding 10 and imageWidth 40, any x above 350 clears. Returns false so the
 * field still handles the touch.
 */
final class ManageGroupActivity$4 implements View.OnTouchListener {
	private final int imageWidth;
	private final StyledEditText editText;

	ManageGroupActivity$4(ManageGroupActivity activity, StyledEditText editText, int imageWidth) {
		this.editText = editText;
		this.imageWidth = imageWidth;
	}

	public final boolean onTouch(View v, MotionEvent event) {
		if (editText.getCompoundDrawables()[2] != null) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (event.getX() > editText.getWidth()
						- editText.getPaddingRight()
						- imageWidth) {
					editText.setText("");
					editText.setCompoundDrawables(null, null, null, null);
				}
			}
		}
		return false;
	}
}
