/*
 * Draws a horizontal track with two draggable thumbs that select a sub-range of an integer range.
 * The selection is stored as two fractions in 0..1, with min never above max. They map to pixels
 * across the width minus padding at each end, and to integers across minValue..maxValue, which
 * applyAbsoluteRange copies from the absolute range. Touch handling picks the thumb under the
 * finger, moves it with the pointer, reports changes to the listener and writes them into the
 * label views from setLabelViews. Only the fractions survive instance-state saving.
 */
package com.pelteto.gifmaker.gifcreator.view.seekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.view.CustomTextView;

public class RangeSeekBar extends ImageView {

    /**
     * Default color of a {@link RangeSeekBar}, #FF33B5E5.
     */
    public static final int DEFAULT_BAR_COLOR = Color.argb(255, 51, 181, 229);

    private static enum Thumb {
        MIN, MAX
    }

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private RectF barRect;

    protected double minValue;
    protected double maxValue;
    protected int absoluteMin;
    protected int absoluteMax;
    /**
     * These fractions, not integer values, are the stored selection, so changing the absolute
     * range moves the selected values with it.
     */
    protected double normalizedMin = 0;
    protected double normalizedMax = 1;
    /**
     * At 0, the selection counts as default only when it covers the whole range exactly. In that
     * case the bar and thumbs are drawn inactive unless fixedThumbs is set.
     */
    protected double edgeThreshold = 0;

    private Bitmap thumbNormal;
    private Bitmap thumbPressed;
    private Bitmap thumbDisabled;
    private float thumbHalfWidth;
    private float thumbRadius;
    private float thumbHalfHeight;

    /**
     * Inset of the track at each end, set to half the pressed thumb's width so a thumb at 0 or 1
     * is not cut off at the view's edge.
     */
    private float padding;

    private CustomTextView minLabel;
    private CustomTextView maxLabel;

    private OnRangeSeekBarChangeListener listener;

    private int barColor;
    private int inactiveColor;

    private Thumb pressedThumb = null;
    private boolean notifyWhileDragging = true;
    private boolean fixedThumbs;

    public RangeSeekBar(Context context) {
        super(context);
        init(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        float barHeight;

        // Without attributes the range defaults to 0..100. With attributes it stays 0..0 until
        // setAbsoluteRange is called, so every selected value reads 0 until then.
        if (attrs == null) {
            setDefaultValues();
            barHeight = AppUtils.dpToPxInt(context, 1);
            barColor = DEFAULT_BAR_COLOR;
            inactiveColor = Color.GRAY;
            fixedThumbs = false;
        } else {
            TypedArray ta = getContext().obtainStyledAttributes(
                    attrs, R.styleable.RangeSeekBar, 0, 0);
            try {
                barHeight = ta.getDimensionPixelSize(R.styleable.RangeSeekBar_barHeight, 1);
                barColor = ta.getColor(R.styleable.RangeSeekBar_activeColor, DEFAULT_BAR_COLOR);
                inactiveColor = ta.getColor(R.styleable.RangeSeekBar_defaultColor, Color.GRAY);
                Drawable thumbNormalDrawable = ta.getDrawable(R.styleable.RangeSeekBar_thumbNormal);
                if (thumbNormalDrawable != null) this.thumbNormal = toBitmap(thumbNormalDrawable);
                Drawable thumbDisabledDrawable = ta.getDrawable(R.styleable.RangeSeekBar_thumbDisabled);
                if (thumbDisabledDrawable != null) this.thumbDisabled = toBitmap(thumbDisabledDrawable);
                Drawable thumbPressedDrawable = ta.getDrawable(R.styleable.RangeSeekBar_thumbPressed);
                if (thumbPressedDrawable != null) this.thumbPressed = toBitmap(thumbPressedDrawable);
                fixedThumbs = ta.getBoolean(R.styleable.RangeSeekBar_alwaysActive, false);
            } finally {
                ta.recycle();
            }
        }
        // Any thumb not supplied by attributes falls back to a built-in drawable; the disabled
        // thumb reuses the pressed image.
        if (thumbNormal == null) {
            this.thumbNormal = BitmapFactory.decodeResource(getResources(), R.drawable.ic_play_thumb_activated);
        }
        if (thumbPressed == null) {
            this.thumbPressed = BitmapFactory.decodeResource(getResources(), R.drawable.ic_play_thumb_press);
        }
        if (thumbDisabled == null) {
            this.thumbDisabled = BitmapFactory.decodeResource(getResources(), R.drawable.ic_play_thumb_press);
        }

        this.thumbHalfWidth = 0.5f * this.thumbNormal.getWidth();
        this.thumbHalfHeight = 0.5f * thumbNormal.getHeight();
        this.thumbRadius = 0.5f * this.thumbPressed.getWidth();

        setFocusable(true);
        setFocusableInTouchMode(true);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        // The track is vertically centred on thumbRadius. Its horizontal ends are set again on
        // every draw, because getWidth() is still 0 here.
        padding = thumbRadius;
        applyAbsoluteRange();

        // bar rectangle
        barRect = new RectF(padding,
                thumbRadius - 0.5f * barHeight,
                getWidth() - padding,
                thumbRadius + 0.5f * barHeight);
    }

    public interface OnRangeSeekBarChangeListener {
        void onMinValueChanged(RangeSeekBar bar, int minValue);

        void onMaxValueChanged(RangeSeekBar bar, int maxValue);

        void onRangeChanged(RangeSeekBar bar, int minValue, int maxValue);
    }

    /**
     * A default selection gets the disabled image unless fixedThumbs is set. An unpressed thumb is
     * shifted down by half the height difference so it shares a vertical centre with the pressed
     * image; a pressed height of 60 and a normal height of 40 give yOffset 10. The bitmap is
     * centred horizontally on screenCoord.
     */
    private void drawThumb(float screenCoord, boolean pressed, Canvas canvas, boolean areSelectedValuesDefault) {
        Bitmap buttonToDraw;

        // 自定义控制选择区定位上下偏移量
        int yOffset = 0;

        if (areSelectedValuesDefault && !fixedThumbs) {
            buttonToDraw = thumbDisabled;
        } else {
            buttonToDraw = pressed ? thumbPressed : thumbNormal;

            if (!pressed) {
                yOffset = (thumbPressed.getHeight() - thumbNormal.getHeight()) / 2;
            }
        }

        canvas.drawBitmap(buttonToDraw, screenCoord - 0.5f * buttonToDraw.getWidth(), yOffset, barPaint);
    }

    /**
     * Only horizontal distance counts, up to thumbRadius pixels from a thumb's centre; null means
     * no thumb was hit.
     */
    private Thumb getThumbAt(float touchX) {
        boolean minThumbHit = isInThumbRange(touchX, normalizedMin);
        boolean maxThumbHit = isInThumbRange(touchX, normalizedMax);
        // This choice lets overlapping thumbs separate. When both are stacked at the right end, a
        // touch there picks MIN, which can still move left, whereas MAX is already at 1.
        if (minThumbHit && maxThumbHit) {
            // if both thumbs are hit, pick by the half of the view that was touched
            return touchX / getWidth() > 0.5f ? Thumb.MIN : Thumb.MAX;
        } else if (minThumbHit) {
            return Thumb.MIN;
        } else if (maxThumbHit) {
            return Thumb.MAX;
        }
        return null;
    }

    private boolean isInThumbRange(float touchX, double normalizedThumbValue) {
        return Math.abs(touchX - normalizedToPixel(normalizedThumbValue)) <= thumbRadius;
    }

    private void trackTouchEvent(MotionEvent event) {
        // Uses the x of the active pointer, not of whichever pointer caused the event. The setters
        // clamp the result, so the pressed thumb cannot pass the other one.
        final int pointerIndex = event.findPointerIndex(activePointerId);
        final float x = event.getX(pointerIndex);
        if (Thumb.MIN.equals(pressedThumb)) {
            setNormalizedMinValue(pixelToNormalized(x));
        } else if (Thumb.MAX.equals(pressedThumb)) {
            setNormalizedMaxValue(pixelToNormalized(x));
        }
    }

    /**
     * Pointer tracking state. lastSelectedMin and lastSelectedMax hold the values last reported to
     * the listener and are used to tell which value changed.
     */
    private int activePointerId = 255;
    private float lastTouchX;
    private int touchSlop;
    private boolean dragging;
    private int lastSelectedMin;
    private int lastSelectedMax;

    private void setDefaultValues() {
        this.absoluteMin = 0;
        this.absoluteMax = 100;
        applyAbsoluteRange();
    }

    private void applyAbsoluteRange() {
        this.minValue = absoluteMin;
        this.maxValue = absoluteMax;
        invalidate();
    }

    /**
     * Fractions are not rescaled. A thumb at 0.5 reads 50 in 0..100 and 100 after switching to
     * 0..200.
     */
    public void setAbsoluteRange(int absoluteMin, int absoluteMax) {
        this.absoluteMin = absoluteMin;
        this.absoluteMax = absoluteMax;
        applyAbsoluteRange();
    }

    public void setLabelViews(CustomTextView minLabelView, CustomTextView maxLabelView) {
        this.minLabel = minLabelView;
        this.maxLabel = maxLabelView;
    }

    /**
     * Min is applied before max and is clamped to the current max. With range 0..100 and a
     * selection of 10..20, calling this with 30, 40 yields 20..40.
     */
    public void setSelectedValues(int min, int max) {
        setSelectedMinValue(min);
        setSelectedMaxValue(max);
    }

    /**
     * Requires setLabelViews to have been called first; the touch handler calls this whenever a
     * listener is set.
     */
    public void updateLabels(int min, int max) {
        this.minLabel.setText(min + "");
        this.maxLabel.setText(max + "");
    }

    public int getAbsoluteMaxValue() {
        return absoluteMax;
    }

    public int getAbsoluteMinValue() {
        return absoluteMin;
    }

    public int getSelectedMaxValue() {
        return normalizedToValue(normalizedMax);
    }

    public int getSelectedMinValue() {
        return normalizedToValue(normalizedMin);
    }

    // --------------------------------------------------------------------
    // DRAW METHOD
    // --------------------------------------------------------------------

    @Override
    protected synchronized void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // draw seek bar background line
        barPaint.setStyle(Paint.Style.FILL);
        // The inactive track is drawn across the whole width first, then the active segment
        // between the thumbs over it, reusing barRect with new ends each time.
        barPaint.setColor(inactiveColor);
        barPaint.setAntiAlias(true);
        barRect.left = padding;
        barRect.right = getWidth() - padding;
        canvas.drawRect(barRect, barPaint);

        boolean selectedValuesAreDefault = (normalizedMin <= edgeThreshold && normalizedMax >= 1 - edgeThreshold);

        int colorToUseForButtonsAndHighlightedLine = selectedValuesAreDefault && !fixedThumbs ?
                inactiveColor :
                barColor;

        // draw seek bar active range line
        barRect.left = normalizedToPixel(normalizedMin);
        barRect.right = normalizedToPixel(normalizedMax);

        barPaint.setColor(colorToUseForButtonsAndHighlightedLine);
        canvas.drawRect(barRect, barPaint);

        // draw minimum thumb
        drawThumb(normalizedToPixel(normalizedMin), Thumb.MIN.equals(pressedThumb), canvas, selectedValuesAreDefault);

        // draw maximum thumb
        drawThumb(normalizedToPixel(normalizedMax), Thumb.MAX.equals(pressedThumb), canvas, selectedValuesAreDefault);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Try for a width based on our minimum
        int minw = 200;
        int w;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            w = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            w = minw;
        }

        int h = thumbPressed.getHeight();
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcel) {
        // Expects the Bundle written by onSaveInstanceState. The range itself is not restored, so
        // the fractions apply to whatever range is set.
        Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));

        this.normalizedMin = bundle.getDouble("MIN");
        this.normalizedMax = bundle.getDouble("MAX");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMin);
        bundle.putDouble("MAX", normalizedMax);

        return bundle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }

        int pointerIndex;

        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // Remember where the motion event started
                activePointerId = ev.getPointerId(ev.getPointerCount() - 1);
                pointerIndex = ev.findPointerIndex(activePointerId);
                lastTouchX = ev.getX(pointerIndex);
                pressedThumb = getThumbAt(lastTouchX);
                // A touch away from both thumbs is consumed but leaves pressedThumb null, so moves
                // are ignored; the up still notifies the listener.
                if (pressedThumb == null) {
                    return true;
                }

                // Baseline for detecting which value a later event changed.
                this.lastSelectedMin = getSelectedMinValue();
                this.lastSelectedMax = getSelectedMaxValue();

                setPressed(true);
                invalidate();
                // Hitting a thumb starts dragging at once, and the tracking call jumps the thumb
                // to the finger.
                onStartTrackingTouch();
                trackTouchEvent(ev);
                requestNoIntercept();

                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {

                    if (dragging) {
                        trackTouchEvent(ev);
                    } else {

                        // Dragging starts only after the finger moves more than touchSlop pixels
                        // from where it went down.
                        pointerIndex = ev.findPointerIndex(activePointerId);
                        final float x = ev.getX(pointerIndex);
                        final float dx = x - lastTouchX;

                        if (Math.abs(dx) > touchSlop) {
                            setPressed(true);
                            invalidate();
                            onStartTrackingTouch();
                            trackTouchEvent(ev);
                            requestNoIntercept();
                        }
                    }

                    // onRangeChanged fires on every move. At most one of the min or max callbacks
                    // follows, min checked first, and only for a value that differs from the last
                    // one reported. With notifyWhileDragging false, the listener hears only at the
                    // up.
                    if (notifyWhileDragging && listener != null) {
                        int minValue = getSelectedMinValue();
                        int maxValue = getSelectedMaxValue();
                        listener.onRangeChanged(this, minValue, maxValue);

                        if (minValue != this.lastSelectedMin) {
                            listener.onMinValueChanged(this, minValue);
                            this.lastSelectedMin = minValue;
                        } else if (maxValue != this.lastSelectedMax) {
                            listener.onMaxValueChanged(this, maxValue);
                            this.lastSelectedMax = maxValue;
                        }
                        updateLabels(this.lastSelectedMin, this.lastSelectedMax);
                    }
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    onStopTrackingTouch();
                    setPressed(false);
                }
                pressedThumb = null;
                invalidate();
                break;

            case MotionEvent.ACTION_UP:

                // Both branches end with a final track at the up position, so a tap also moves the
                // pressed thumb.
                if (dragging) {
                    trackTouchEvent(ev);
                    onStopTrackingTouch();
                    setPressed(false);
                } else {
                    // Touch up when we never crossed the touch slop threshold should
                    // be interpreted as a tap-seek to that location.
                    onStartTrackingTouch();
                    trackTouchEvent(ev);
                    onStopTrackingTouch();
                }

                pressedThumb = null;
                invalidate();

                if (listener != null) {
                    int minValue = getSelectedMinValue();
                    int maxValue = getSelectedMaxValue();
                    listener.onRangeChanged(this, minValue, maxValue);

                    if (minValue != this.lastSelectedMin) {
                        listener.onMinValueChanged(this, minValue);
                        this.lastSelectedMin = minValue;
                    } else if (maxValue != this.lastSelectedMax) {
                        listener.onMaxValueChanged(this, maxValue);
                        this.lastSelectedMax = maxValue;
                    }
                    updateLabels(this.lastSelectedMin, this.lastSelectedMax);
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                // A new finger takes over as the active pointer, and the slop check restarts from
                // its position.
                final int index = ev.getPointerCount() - 1;
                lastTouchX = ev.getX(index);
                activePointerId = ev.getPointerId(index);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                invalidate();
                break;
        }
        return true;
    }

    /**
     * The lifted pointer's index is packed into the action bits. If the active pointer lifted,
     * tracking moves to the other of the first two pointers: index 1 when 0 lifts, otherwise 0.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastTouchX = ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * Tries to make the parent views not intercept the touch event
     */
    private void requestNoIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Set the lower value of this range seek bar as a normalized value between 0 and 1.
     *
     * @param minValue normalized minimum value
     */
    private void setNormalizedMinValue(double minValue) {
        // Clamped to [0, normalizedMax]; 0.8 with max at 0.6 becomes 0.6.
        this.normalizedMin = Math.max(0, Math.min(1, Math.min(minValue, this.normalizedMax)));
        invalidate();
    }

    /**
     * Set the upper value of this range seek bar as a normalized value between 0 and 1.
     *
     * @param maxValue normalized maximum value
     */
    private void setNormalizedMaxValue(double maxValue) {
        // Clamped to [normalizedMin, 1], mirroring the min setter.
        this.normalizedMax = Math.max(0, Math.min(1, Math.max(maxValue, this.normalizedMin)));
        invalidate();
    }

    /**
     * Returns percentage that the value is of the range minValue to maxValue.
     *
     * @param value Absolute value.
     * @return Percentage of how far the value is between absolute minimum and maximum values.
     */
    protected double valueToNormalized(int value) {
        // Values outside the range give fractions outside 0..1; 150 in 0..100 gives 1.5, which the
        // setters clamp to 1.
        if (0 != this.maxValue - this.minValue) {
            return (value - this.minValue) / (this.maxValue - this.minValue);
        }

        // prevent division by zero, simply return 0.
        return 0;
    }

    /**
     * Returns absolute value corresponding to percentage value from minimum to maximum
     *
     * @param normalized Value between 0 and 1.
     * @return (absolute maximum - absolute minimum) * normalized + absolute minimum = value
     */
    protected int normalizedToValue(double normalized) {
        // Rounds to hundredths before the int cast truncates, so tiny floating errors do not lose
        // a whole unit. 0.99999 in 0..100 gives 99.999, which rounds to 100.0 and yields 100, not
        // 99; 33.7 still truncates to 33.
        return (int) (Math.round((minValue + (maxValue - minValue) * normalized) * 100.0) / 100.0);
    }

    /**
     * Returns normalized (0...1) coordinate value based on the pixel coordinate on the view.
     *
     * @param screenCoord Pixel coordinate corresponding to the current x value of the touch event.
     * @return screenCoord mapped to a normalized value (0...1).
     */
    private double pixelToNormalized(float screenCoord) {
        // Inverse of normalizedToPixel. With a width of 440 and padding of 20 the usable track is
        // 400 pixels, so x = 220 gives 0.5 and x = 10 clamps to 0.
        int width = getWidth();
        if (width <= 2 * padding) {
            // prevent division by zero, simply return 0.
            return 0d;
        } else {
            double result = (screenCoord - padding) / (width - 2 * padding);
            return Math.min(1d, Math.max(0d, result));
        }
    }

    /**
     * Normalized to pixel position.
     *
     * @param normalizedCoord the normalized coord
     * @return the float
     */
    private float normalizedToPixel(double normalizedCoord) {
        return (float) (padding + normalizedCoord * (getWidth() - 2 * padding));
    }

    /**
     * These two alone toggle dragging, which decides how move, up and cancel events are handled.
     */
    void onStartTrackingTouch() {
        dragging = true;
    }

    void onStopTrackingTouch() {
        dragging = false;
    }

    public void setNotifyWhileDragging(boolean flag) {
        notifyWhileDragging = flag;
    }

    /**
     * Sets a listener to receive notifications of changes to the RangeSeekBar's values.
     *
     * @param listener The RangeSeekBar notification listener
     */
    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Sets normalized max value to displayed value. (Normalized value: if maxValue = 0 and minValue = 200, and selectedMaxValue = 100, then
     * normalized value is 0.5).
     *
     * @param value The new selected maximum value.
     */
    public void setSelectedMaxValue(int value) {
        // With an empty range, the thumb goes to the end (1 here, 0 for min) whatever the value.
        if (0 == maxValue - minValue) {
            setNormalizedMaxValue(1);
        } else {
            setNormalizedMaxValue(valueToNormalized(value));
        }
    }

    /**
     * Sets normalized min value to value so that 0 <= value <= normalized max value <= 1. The View will get invalidated when calling this method.
     *
     * @param value The new selected minimum value.
     */
    public void setSelectedMinValue(int value) {
        if (0 == maxValue - minValue) {
            setNormalizedMinValue(0);
        } else {
            setNormalizedMinValue(valueToNormalized(value));
        }
    }

    public Bitmap toBitmap(Drawable pDrawable) {
        Bitmap bitmap;
        // A BitmapDrawable hands back its own bitmap, not a copy. Other drawables are rendered
        // into a new ARGB_8888 bitmap sized by their bounds or else their intrinsic size, at least
        // 1x1 because an intrinsic size can be -1. setBounds changes the drawable's bounds as a
        // side effect.
        if (pDrawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) pDrawable).getBitmap();
        } else {
            // Use the bounds if they have been set, else the intrinsic size; keep both > 0
            final int width = !pDrawable.getBounds().isEmpty() ? pDrawable.getBounds().width()
                    : pDrawable.getIntrinsicWidth();

            final int height = !pDrawable.getBounds().isEmpty() ? pDrawable.getBounds().height()
                    : pDrawable.getIntrinsicHeight();
            bitmap = Bitmap
                    .createBitmap(width <= 0 ? 1 : width, height <= 0 ? 1 : height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            pDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            pDrawable.draw(canvas);
        }
        return bitmap;
    }
}
