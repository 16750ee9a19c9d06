package sw.videob.ui;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shows the clear icon only while the field is non-empty. It reads the field directly instead of
 * s.
 */
final class ManageGroupActivity$5 implements TextWatcher {
	private final StyledEditText editText;
	private final Drawable clearIcon;

	ManageGroupActivity$5(ManageGroupActivity activity, StyledEditText editText, Drawable clearIcon) {
		this.editText = editText;
		this.clearIcon = clearIcon;
	}

	public final void afterTextChanged(Editable s) {
	}

	public final void beforeTextChanged(CharSequence s, int start,
			int count, int after) {
	}

	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
		String text = editText.getText().toString();
		Drawable right = text.equals("") ? null : clearIcon;
		editText.setCompoundDrawables(null, null, right, null);
	}
}
