// Stand-in for lzyzsd's DonutProgress (com.github.lzyzsd:circleprogress), which is not served here:
// a View that keeps its progress (out of 100) and draws a ring, a grey full circle under a blue arc
// sweeping progress/max*360 degrees from the top, with the percentage in the middle.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {

    /**
     * The maximum is fixed at 100 in this stub, while lzyzsd's DonutProgress has a settable max
     * through setMax.
     */
    private static final int MAX = 100;

    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private float progress = 0;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        // The attributes are passed only to View, while lzyzsd's DonutProgress reads its own
        // styleable attributes such as colors and progress from them.
        super(context, attrs);
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setColor(Color.rgb(204, 204, 204));
        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setColor(Color.rgb(66, 145, 241));
        textPaint.setColor(Color.rgb(66, 145, 241));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = Math.round(40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec),
                resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        if (size <= 0) return;
        float stroke = Math.max(1f, size / 10f);
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float radius = (size - stroke) / 2f;
        ring.set(cx - radius, cy - radius, cx + radius, cy + radius);
        unfinishedPaint.setStrokeWidth(stroke);
        finishedPaint.setStrokeWidth(stroke);
        canvas.drawOval(ring, unfinishedPaint);

        float shown = Math.max(0f, Math.min(progress, MAX));
        canvas.drawArc(ring, -90f, shown / MAX * 360f, false, finishedPaint);

        textPaint.setTextSize(size / 4f);
        String text = Math.round(shown * 100f / MAX) + "%";
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, cx, baseline, textPaint);
    }
}
