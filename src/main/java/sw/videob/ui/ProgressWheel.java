package sw.videob.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import sw.videob.R;

/*
* A simple progress wheel that can be updated to display the current completion
* of a job it is synced with.
*/
public class ProgressWheel extends View {
    private Context context;
    private Paint strokePaint = new Paint();
    private Paint fillPaint = new Paint();
    private RectF arcBounds = new RectF();
    private int progress = 0;

    /* accepts the same parameters as a view */
    public ProgressWheel(Context context,AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // size of the square in which the outline circle and the filled progress arc are drawn
        int circleWidth;

        // use the smaller side of the view so everything fits
        if (getLayoutParams().height < getLayoutParams().width) {
            circleWidth = getLayoutParams().height;
        } else {
            circleWidth = getLayoutParams().width;
        }

        // margins between the edges of the view and where the arcs will be drawn
        int margin = 3;
        // The stroke width equals the margin and is centred on these bounds. With a margin of 3,
        // the outline sits 1.5 to 4.5 pixels in from the edge.
        arcBounds.set(margin, margin, circleWidth - margin, circleWidth - margin);

        // allows different colors in day mode and night mode
        if (BrowserActivity.getCurrentTheme() == 0) {
            strokePaint.setColor(context.getResources().getColor(R.color.my_divider_gray));
        } else {
            strokePaint.setColor(context.getResources().getColor(R.color.my_text_light_gray));
        }
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth((float) margin);
        // A sweep of 360 draws the full outline circle. The start angle does not matter.
        canvas.drawArc(arcBounds, 360, 360, false, strokePaint);

        fillPaint.setColor(context.getResources().getColor(R.color.green));
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        // Angle 270 is the top of the circle, and the sweep runs clockwise. For example, progress
        // 90 fills the top-right quarter.
        canvas.drawArc(arcBounds, 270, progress, true, fillPaint);
    }

    /* takes a fraction from 0 to 1 and sets the wheel to fill up that much */
    public void setProgress(double fraction) {
        // The fraction is truncated to whole degrees: 0.5 gives 180, and 0.999 gives 359.
        progress = (int) (360 * fraction);
        invalidate();
    }

}
