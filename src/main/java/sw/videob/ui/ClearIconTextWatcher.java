package sw.videob.ui;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;

final class ClearIconTextWatcher implements TextWatcher {

  private final StyledEditText editText;
  private final Drawable clearIcon;

  ClearIconTextWatcher(BrowserActivity activity, StyledEditText editText,
      Drawable clearIcon) {
    this.editText = editText;
    this.clearIcon = clearIcon;
  }


  @Override
  public final void afterTextChanged(Editable s) {}


  @Override
  public final void beforeTextChanged(CharSequence s, int start, int count,
      int after) {}


  @Override
  public final void onTextChanged(CharSequence s, int start, int before,
      int count) {
    // The right drawable is the clear icon only while text is non-empty; ClearIconTouchListener
    // acts only while it is set.
    this.editText.setCompoundDrawables(null, null, 
        this.editText.getText().toString().equals("") ? null : clearIcon, null);
  }
}
