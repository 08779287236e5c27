/*
 * Draws and edits one color as hue, saturation and value. A hue/saturation disc sits in the
 * middle, the left half-ring is filled with the current color, and the right half-ring shows a
 * black-to-color value gradient marked by a line and a pointer. onSizeChanged derives every radius
 * from the width and prebuilds the disc bitmap and ring paths, so it must run before onDraw.
 * onDraw paints from the shared hsv array, which touches, setColor and state restore all write.
 */
package com.pelteto.gifmaker.gifcreator.view.colorpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

public class ColorWheelView extends View {

    private Paint wheelPaint;
    private Paint selectorPaint;
    private Paint indicatorPaint;
    private Paint pointerPaint;
    private Paint ringFillPaint;
    private Paint valueRingPaint;
    private RectF outerRect;
    private RectF innerRect;
    private RectF selectorRect;
    private Path ringPath;
    private Path valueRingPath;
    private Path pointerPath;

    private Bitmap wheelBitmap;
    private final int strokeWidth = 2;
    /**
     * These three margins, and padding, are percentages of the view width, applied in
     * onSizeChanged.
     */
    private final int smallMargin = 5;
    private final int largeMargin = 10;
    private final int mediumMargin = 4;
    private int padding;
    private int innerGap;
    private int pointerSize;
    private int wheelRadius;
    private int ringWidth;
    private int outerRadius;
    private int innerRadius;
    private Matrix rotationMatrix;
    /**
     * Holds {hue in degrees, saturation 0..1, value 0..1}. The default is white.
     */
    private float[] hsv = {0.0f, 0.0f ,1.0f};

    public ColorWheelView(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {

        selectorPaint = new Paint();
        selectorPaint.setStyle(Paint.Style.STROKE);
        selectorPaint.setStrokeWidth(strokeWidth);
        selectorPaint.setARGB(0x80, 0x00, 0x00, 0x00);

        // used in onDraw
        indicatorPaint = new Paint();
        indicatorPaint.setStyle(Paint.Style.STROKE);
        indicatorPaint.setStrokeWidth(strokeWidth);

        pointerPaint = new Paint();

        wheelPaint = new Paint();
        wheelPaint.setAntiAlias(true);
        wheelPaint.setDither(true);

        valueRingPaint = new Paint();
        valueRingPaint.setAntiAlias(true);
        valueRingPaint.setDither(true);

        ringFillPaint = new Paint();
        ringFillPaint.setAntiAlias(true);


        ringPath = new Path();
        valueRingPath = new Path();
        pointerPath = new Path();

        outerRect = new RectF();
        innerRect = new RectF();
        selectorRect = new RectF();
    }

    /**
     * Builds a sweep of 13 hue stops 30 degrees apart starting at hue 180, so the right edge shows
     * hue 180 and the left edge shows hue 0. A radial gradient from opaque white at the center to
     * transparent at wheelRadius is laid over it, lowering saturation toward the middle. This
     * layout matches the touch mapping (angle plus 180). The method reads wheelRadius, so the
     * radii must be set first.
     */
    private Bitmap createHueBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        int[] colors = new int[13];
        float[] h = new float[] { 0, 1, 1 };
        for (int i = 0; i < colors.length; i++) {
            h[0] = (180 + (i * 30)) % 360;
            colors[i] = Color.HSVToColor(h);
        }
        colors[12] = colors[0];

        SweepGradient sweeper = new SweepGradient(width / 2, height / 2, colors, null);
        RadialGradient radialGradient = new RadialGradient(width / 2, height / 2, wheelRadius, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
        ComposeShader shader = new ComposeShader(sweeper, radialGradient, PorterDuff.Mode.SRC_OVER);

        wheelPaint.setShader(shader);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(width / 2, height / 2, wheelRadius, wheelPaint);

        return bitmap;
    }


    /**
     * Draws a triangle just outside the outer ring at the value angle, with its tip on outerRadius
     * and its base pointerSize further out. It is filled with the current color and then outlined
     * in black. The style is set before each draw because this paint is left in STROKE.
     */
    private void drawPointer(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float value = hsv[2];

        int x = width / 2;
        int y = height / 2;

        // Maps value 0..1 to -PI/2..PI/2. Because y points down, this runs from the top of the
        // ring (0), through the right side (0.5), to the bottom (1).
        double valueAngle = (value - 0.5f) * Math.PI;
        // half of the pointer's angular width, in radians
        double angleWidth = 0.032724923474893676;

        double topAngle = valueAngle + angleWidth;
        double bottomAngle = valueAngle - angleWidth;

        double wx = (outerRadius * Math.cos(valueAngle));
        double wy = (outerRadius * Math.sin(valueAngle));

        double cx = (outerRadius + pointerSize) * Math.cos(topAngle);
        double cy = (outerRadius + pointerSize) * Math.sin(topAngle);

        double ax = (outerRadius + pointerSize) * Math.cos(bottomAngle);
        double ay = (outerRadius + pointerSize) * Math.sin(bottomAngle);

        pointerPath.reset();
        pointerPath.moveTo((float)wx + x, (float)wy + y);
        pointerPath.lineTo((float)cx + x, (float)cy + y);
        pointerPath.lineTo((float)ax + x, (float)ay + y);
        pointerPath.lineTo((float)wx + x, (float)wy + y);

        pointerPaint.setColor(Color.HSVToColor(hsv));
        pointerPaint.setStyle(Paint.Style.FILL);

        canvas.drawPath(pointerPath, pointerPaint);

        pointerPaint.setStyle(Paint.Style.STROKE);
        pointerPaint.setStrokeJoin(Paint.Join.ROUND);
        pointerPaint.setColor(Color.BLACK);

        canvas.drawPath(pointerPath, pointerPaint);
    }


    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();

        int midX = width / 2;
        int midY = height / 2;

        // The bitmap is wheelRadius*2 pixels square, so this offset centers it.
        canvas.drawBitmap(wheelBitmap, midX - this.wheelRadius, midY - this.wheelRadius, null);


        ringFillPaint.setColor(Color.HSVToColor(hsv));
        canvas.drawPath(ringPath, ringFillPaint);

        float[] valueRingHSV = new float[]{ hsv[0], hsv[1], 1.0f };

        SweepGradient sweepGradient = new SweepGradient(midX, midY,
                new int[]{Color.BLACK, Color.HSVToColor(valueRingHSV), Color.WHITE}, null);
        // The rotation moves the gradient's start from the right edge to the top. Along the right
        // half-ring it therefore runs from black at the top to the full-value color at the bottom.
        // The white stop falls on the left half, which this path does not cover.
        sweepGradient.setLocalMatrix(rotationMatrix);
        this.valueRingPaint.setShader(sweepGradient);
        canvas.drawPath(valueRingPath, this.valueRingPaint);

        float currentAngle = (float)Math.toRadians(hsv[0]);

        // This inverts the touch mapping: the negated cos and sin undo the +180 degrees, and
        // saturation scales the distance. For example, hue 90 with saturation 1 gives a point
        // wheelRadius straight above the center.
        final int colorPointX = (int)(-Math.cos(currentAngle) * hsv[1] * this.wheelRadius) + midX;
        final int colorPointY = (int)(-Math.sin(currentAngle) * hsv[1] * this.wheelRadius) + midY;

        // This value is used as the oval's full width, so wheelRadius 290 gives a selector about
        // 21.75 px across, centered on the point.
        final float selectorRadius = 0.075f * wheelRadius;
        int selectorX = (int) (colorPointX - (selectorRadius / 2.0f));
        int selectorY = (int) (colorPointY - (selectorRadius / 2.0f));

        this.selectorRect.set(selectorX, selectorY, selectorX + selectorRadius, selectorY + selectorRadius);

        canvas.drawOval(selectorRect, this.selectorPaint);

        // Draws the line in gray at brightness 1 - value, so it is light over the dark top of the
        // ring and dark near the bottom.
        this.indicatorPaint.setColor(Color.HSVToColor(new float[]{ 0, 0, 1 - hsv[2] }));
        double valueAngle = (hsv[2] - 0.5f) * Math.PI;
        float cosValueAngle = (float)Math.cos(valueAngle);
        float sinValueAngle = (float)Math.sin(valueAngle);

        float indicatorStartX = innerRadius * cosValueAngle;
        float indicatorStartY = innerRadius * sinValueAngle;
        float indicatorEndX = outerRadius * cosValueAngle;
        float indicatorEndY = outerRadius * sinValueAngle;

        canvas.drawLine(indicatorStartX + midX, indicatorStartY + midY, indicatorEndX + midX, indicatorEndY + midY, this.indicatorPaint);

        // pointerSize is width*4/100 in integer math, so it is 0 below 25 px and the pointer is
        // skipped.
        if (this.pointerSize > 0) {
            drawPointer(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces a square of the smaller offered size whatever the measure mode, which is why
        // onSizeChanged uses only the width.
        int minSize = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(minSize, minSize);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            hsv = bundle.getFloatArray("color");
            super.onRestoreInstanceState(bundle.getParcelable("super"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putFloatArray("color", hsv);
        bundle.putParcelable("super", super.onSaveInstanceState());

        return bundle;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        int midX = width / 2;
        int midY = height / 2;

        // For width 1000: innerGap 50, padding 20, pointerSize 40, ringWidth 100. That gives
        // outerRadius 500-20-40=440, innerRadius 340, wheelRadius 290 and a 580 px bitmap.
        this.innerGap = width * smallMargin / 100;
        this.padding = width * 2 / 100;
        this.pointerSize = width * mediumMargin / 100;
        this.ringWidth = width * largeMargin / 100;

        this.outerRadius = (width / 2) - this.padding - this.pointerSize;
        this.innerRadius = this.outerRadius - this.ringWidth;
        this.wheelRadius = this.innerRadius - this.innerGap;

        this.outerRect.set(midX - this.outerRadius, midY - this.outerRadius, midX + this.outerRadius, midY + this.outerRadius);
        this.innerRect.set(midX - this.innerRadius, midY - this.innerRadius, midX + this.innerRadius, midY + this.innerRadius);

        this.wheelBitmap = createHueBitmap(this.wheelRadius * 2, this.wheelRadius * 2);

        this.rotationMatrix = new Matrix();
        rotationMatrix.preRotate(270.0f, width / 2, height / 2);

        this.ringPath.reset();
        // Angles start at the right and grow clockwise. The outer arc runs from the top
        // counter-clockwise to the bottom and the inner arc returns, outlining the left half-ring.
        // valueRingPath mirrors this to outline the right half.
        this.ringPath.arcTo(this.outerRect, 270, -180, false);
        this.ringPath.arcTo(this.innerRect, 90, 180, false);

        this.valueRingPath.reset();
        this.valueRingPath.arcTo(this.outerRect, 270, 180, false);
        this.valueRingPath.arcTo(this.innerRect, 90, -180, false);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int evX;
        int evY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
                evX = (int)event.getX();
                evY = (int)event.getY();

                int cX = evX - (getWidth() / 2);
                int cY = evY - (getHeight() / 2);
                double separation = Math.sqrt(cX * cX + cY * cY);
                // Inside the disc, angle plus 180 gives the hue and distance over wheelRadius
                // gives saturation. For example, a touch 100 px straight above the center gives
                // atan2 = -90 degrees, so hue 90.
                if(separation <= wheelRadius) {
                    double touchAngleInDegrees = Math.toDegrees(Math.atan2(cY, cX)) + 180;

                    this.hsv[0] = (float)touchAngleInDegrees;
                    this.hsv[1] = Math.max(0f, Math.min(1f, (float)(separation / wheelRadius)));

                    invalidate();

                } else if (evX >= getWidth() / 2 && separation >= innerRadius) {

                    // This branch takes touches on the right half at or beyond innerRadius,
                    // including past the outer edge. Value is 0 at the top, 0.5 at the right and 1
                    // at the bottom.
                    double touchAngleInRadians = Math.atan2(cY, cX);
                    double value = touchAngleInRadians / Math.PI + 0.5;
                    value = Math.max(0, Math.min(1, value));

                    this.hsv[2] = (float)value;

                    invalidate();
                }

                // Down and move events are consumed even when they miss both zones, such as the
                // gap between the disc and the ring.
                return true;
        }
        return super.onTouchEvent(event);
    }

    public void setColor(int newColor) {
        // Overwrites all three hsv entries in place.
        Color.colorToHSV(newColor, hsv);
    }
}
