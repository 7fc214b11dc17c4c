/*
 * Draws the chevron as one open path of two strokes inside the padded area, with a paint set once
 * in the constructor except for its colour. The path and stroke width are rebuilt on every draw
 * from the current size, so the icon follows any resize, and setColor repaints at once.
 */
package cm.medicine.reminder.calendarview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The calendar's expand control: a downward chevron in one colour. The calendar turns it upside
 * down while the month is expanded.
 */
public class ExpandIconView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw; onDraw resets it first so old segments do not pile up.
     */
    private final Path mPath = new Path();

    public ExpandIconView(Context context) {
        this(context, null);
    }

    public ExpandIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float left = getPaddingLeft();
        float top = getPaddingTop();
        // A tenth of the smaller padded side, never under 2 px: a 48 by 30 area gives 3.
        mPaint.setStrokeWidth(Math.max(2f, Math.min(w, h) / 10f));
        mPath.reset();
        // The middle point sits lower (60% against 40%), so the tip points down while the view is
        // not rotated.
        mPath.moveTo(left + w * 0.25f, top + h * 0.4f);
        mPath.lineTo(left + w * 0.5f, top + h * 0.6f);
        mPath.lineTo(left + w * 0.75f, top + h * 0.4f);
        canvas.drawPath(mPath, mPaint);
    }
}
