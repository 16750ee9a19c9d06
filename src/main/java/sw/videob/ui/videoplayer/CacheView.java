package sw.videob.ui.videoplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import sw.videob.R;
import sw.videob.RemoteBoostService;
import sw.videob.util.RangeList;

/**
 * A View that renders a representation of the cache of a movie. A block of the movie can
 * be cached, buffered, or still pending load.
 * <p>
 * Each block of 100K is represented by a box of 20x20 pixels, with 5 pixels between the
 * boxes. Boxes are laid out in rows starting at the top left of the view.
 */
public class CacheView extends View {
    private Paint                   opaquePaint;
    private Paint                   semiPaint;
    private Paint                   faintPaint;
    private RemoteBoostService      microCast;
    private String                  uri;
    /**
     * The three lists hold byte ranges. draw() paints nothing until all three are set and
     * cacheBytes is zero or more.
     */
    private RangeList               cachedRanges   = null;
    private RangeList               bufferedRanges = null;
    private RangeList               pendingRanges  = null;
    private long                    cacheBytes     = -1;

    Handler                         handler        = new Handler();

    public CacheView(Context context) {
        this(context, null);
    }

    public CacheView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CacheView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Refresh runnable; it is created but never scheduled.
        new Runnable() {
            @Override
            public final void run() {
                handler.postDelayed(this, 1000);
            }
        };
        opaquePaint = new Paint();
        opaquePaint.setColor(context.getResources().getColor(R.color.progress_secondary));
        opaquePaint.setAlpha(255);
        semiPaint = new Paint();
        semiPaint.setColor(context.getResources().getColor(R.color.progress_secondary));
        semiPaint.setAlpha(200);
        faintPaint = new Paint();
        faintPaint.setColor(context.getResources().getColor(R.color.progress_secondary));
        faintPaint.setAlpha(150);

        // Sample data for the layout editor
        if (isInEditMode()) {
            // Sample only. cacheBytes is just over one 100K block, so only the box at offset 0
            // falls within the data.
            cacheBytes = 100001;
            cachedRanges = new RangeList();
            cachedRanges.add(0, 30000);
            bufferedRanges = new RangeList();
            bufferedRanges.add(30001, 70000);
            pendingRanges = new RangeList();
            pendingRanges.add(70001, 100000);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Outside the layout editor the service and URI are also required. In the editor the
        // sample ranges are enough.
        if (cachedRanges == null || bufferedRanges == null || pendingRanges == null ||
                        cacheBytes < 0 || (microCast == null || uri == null) && !isInEditMode())
            return;

        RangeList cachedRanges = this.cachedRanges;
        RangeList bufferedRanges = this.bufferedRanges;
        RangeList pendingRanges = this.pendingRanges;

        final int boxWidth = 20;
        final int boxBuffer = 5;
        final int boxSize = boxWidth + boxBuffer;
        final int blockSize = 1024 * 100;

        // Boxes that fit in the width, at least one even on a narrow canvas. For example, width
        // 500 gives (500 + 5) / 25 = 20 boxes.
        final int boxesPerRow = Math.max(1, (canvas.getWidth() + boxBuffer) / boxSize);
        // There is one box per started 100K block, rounded up to whole rows. For example,
        // 10,485,760 bytes is 102.4 blocks, which is 6 rows of 20.
        final int rows = (int) Math.ceil(cacheBytes / (double) blockSize / (double) boxesPerRow);

        // Calculate the row range within the clipping bounds.
        final int minRow = Math.max(0, canvas.getClipBounds().top / boxSize);
        // The +1 takes in the row cut by the bottom clip edge. rows stops it at the end of the
        // data.
        final int maxRow = Math.min(rows, 1 + canvas.getClipBounds().bottom / boxSize);

        // Draw the rows within the clipping bounds.
        for (int i = minRow; i < maxRow; i++) {
            for (int j = 0; j < boxesPerRow; j++) {
                // Do not draw boxes beyond the end of the data.
                int pos = (i * boxesPerRow + j) * blockSize;
                // pos is the first byte of this box's block.
                if (pos > cacheBytes)
                    continue;

                // Boxes start 5 px in from the left and top. Only a block's first byte is tested:
                // cached wins over buffered, which wins over pending, and a block in none of them
                // stays blank.
                float left = j * boxSize + boxBuffer;
                float top = i * boxSize + boxBuffer;

                // Indicate the loading state of the cache
                if (cachedRanges.contains(pos))
                    canvas.drawRect(left, top, left + boxWidth, top + boxWidth, faintPaint);
                else if (bufferedRanges.contains(pos))
                    canvas.drawRect(left, top, left + boxWidth, top + boxWidth, opaquePaint);
                else if (pendingRanges.contains(pos))
                    canvas.drawRect(left, top, left + boxWidth, top + boxWidth, semiPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // These must match the box, gap and block sizes in draw().
        final int boxWidth = 20;
        final int boxBuffer = 5;
        final int blockSize = 1024 * 100;

        // Calculate the width of the view and set the height accordingly.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // An unspecified width falls back to 1 px, which still gives one box per row.
        if (!(MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED))
            width = 1;
        int boxesPerRow = Math.max(1, (width + boxBuffer) / (boxWidth + boxBuffer));
        // With cacheBytes still -1, the ceiling of a tiny negative number truncates to 0 rows.
        int rows =
                        (int) Math.ceil(cacheBytes / (double) blockSize / (double) boxesPerRow);
        setMeasuredDimension(width,
                        MeasureSpec.makeMeasureSpec((rows > 0 ? boxBuffer : 0) +
                                        rows * (boxWidth + boxBuffer), MeasureSpec.EXACTLY));
    }

    public void setMicroCast(RemoteBoostService microCast) {
        this.microCast = microCast;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
