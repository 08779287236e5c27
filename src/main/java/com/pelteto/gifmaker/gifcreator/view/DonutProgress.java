/*
 * Draws a progress ring sized to the view's shorter side: a faint full circle, a coloured arc for
 * progress / max starting at the top, and the whole-number percentage centred inside it.
 * setProgress keeps progress within 0..max, and each setter invalidates so onDraw repaints with
 * the new value.
 */
package com.pelteto.gifmaker.gifcreator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress view: a ring filled clockwise from the top by progress / max, with the percentage
 * in its middle.
 */
public class DonutProgress extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private int max = 100;
    private int progress;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DonutProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(0x66FFFFFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(0xFF41C7CD);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * A new load starts from an empty ring.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            progress = 0;
        }
        invalidate();
    }

    public void setMax(int max) {
        // A zero or negative max is ignored, which keeps the divisions in onDraw from dividing by
        // zero.
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public void setProgress(int progress) {
        // With max 100, a call with 150 shows 100% and a call with -5 shows 0%.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // The stroke is a tenth of the side, and the box is inset by half of it so the stroke's
        // outer edge touches the view: a 200 px view gets a 20 px ring drawn on a box from 10 to
        // 190.
        float stroke = size / 10;
        ringPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        textPaint.setTextSize(size / 4);
        box.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
        // Centres the square in a view that is not square; a 300 by 200 view shifts it 50 px to
        // the right.
        box.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
        canvas.drawOval(box, ringPaint);
        canvas.drawArc(box, -90, 360f * progress / max, false, arcPaint);
        // Integer division rounds down, so 2 of 3 shows 66%; the baseline is moved by half of
        // ascent plus descent so the digits sit vertically centred.
        canvas.drawText(progress * 100 / max + "%", box.centerX(),
                box.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
