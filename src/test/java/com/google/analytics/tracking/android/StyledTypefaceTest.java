package com.google.analytics.tracking.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sw.videob.ui.StyledTextView;

@RunWith(RobolectricTestRunner.class)
public class StyledTypefaceTest {

    @Test
    public void aStyledViewDrawsWithTheTypefaceOfItsStyle() {
        StyledTextView view = new StyledTextView(RuntimeEnvironment.getApplication());
        view.setText("Bold");
        view.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        assertEquals(Typeface.BOLD, view.getTypeface().getStyle());

        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        assertSame(view.getTypeface(), view.getPaint().getTypeface());
    }
}
