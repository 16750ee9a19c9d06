package com.google.analytics.tracking.android;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The typeface of the styled views (StyledButton, StyledEditText, StyledTextView): the system
 * typeface for the given style.
 */
public final class D {
    private D() {
    }

    public static Typeface a(Context context, int style) {
        return Typeface.defaultFromStyle(style);
    }
}
