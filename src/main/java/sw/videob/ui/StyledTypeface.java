package sw.videob.ui;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The typeface of the styled views (StyledButton, StyledEditText, StyledTextView): the system
 * typeface for the given style.
 */
public final class StyledTypeface {
    private StyledTypeface() {
    }

    public static Typeface get(Context context, int style) {
        return Typeface.defaultFromStyle(style);
    }
}
