/*
 * A text label that can float at a given spot and, when its tail is enabled, paints a filled
 * speech bubble with a downward tip behind its text. showAt positions the view. showTail and
 * hideTail only flip a flag that drawing reads, so the change appears on the next redraw.
 */
package com.pelteto.gifmaker.gifcreator.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class PopupSeekBar extends TextView {

    private int screenWidth;
    private Paint bubblePaint;
    private Context context;
    private boolean tailVisible;

    /**
     * Both shorter constructors delegate to the three-argument one, which sets context before
     * initPaint reads it for the display width and assets.
     */
    public PopupSeekBar(Context context) {
        this(context, null);
        this.context = context;
    }

    public PopupSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public PopupSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bubble is drawn first, so the text from super.onDraw is painted on top of it.
        drawBubble(canvas);
        super.onDraw(canvas);
    }

    private void drawBubble(Canvas canvas) {
        int height = getHeight();
        int width = getWidth();
        if (tailVisible) {
            this.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // For a 100x80 view the tail is 20 wide and 20 tall, the box spans y 0 to 60, and the
            // tip sits at (50, 80). Bottom padding equal to the tail height centres the text
            // within the box part.
            int tailWidth = width / 5;
            int tailHeight = height / 4;
            int bubbleHeight = height - tailHeight;

            setPadding(0, 0, 0, tailHeight);

            Point topLeftCorner = new Point(0, 0);
            Point topRightCorner = new Point(0 + width, 0);
            Point bottomRightCorner = new Point(0 + width, 0 + bubbleHeight);
            Point bottomTipRight = new Point(width / 2 + tailWidth / 2, height - tailHeight);
            Point bottomTip = new Point(width / 2, height);
            Point bottomTipLeft = new Point(width / 2 - tailWidth / 2, height - tailHeight);
            Point bottomLeftCorner = new Point(0, height - tailHeight);
            Path path = new Path();
            path.moveTo(topLeftCorner.x, topLeftCorner.y);
            path.lineTo(topRightCorner.x, topRightCorner.y);
            path.lineTo(bottomRightCorner.x, bottomRightCorner.y);
            path.lineTo(bottomTipRight.x, bottomTipRight.y);
            path.lineTo(bottomTip.x, bottomTip.y);
            path.lineTo(bottomTipLeft.x, bottomTipLeft.y);
            path.lineTo(bottomLeftCorner.x, bottomLeftCorner.y);

            canvas.drawPath(path, bubblePaint);
        } else {
            // Without a tail no bubble is drawn, and the text sits at the bottom.
            this.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            setPadding(0, 0, 0, 0);
        }
    }

    private void initPaint() {
        tailVisible = false;
        bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bubblePaint.setStrokeWidth(4);
        bubblePaint.setStyle(Paint.Style.FILL);
        bubblePaint.setColor(0xFF41C7CD);
        bubblePaint.setAntiAlias(true);

        screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;

        try {
            // If the font asset cannot be loaded, the default typeface stays.
            this.setTypeface(Typeface.createFromAsset(this.context.getAssets(), "fonts/roboto.tff"));
        } catch (Exception ignored) {
        }
    }

    public void showAt(int x, int y) {

        // x is clamped so the view stays within the screen width, and y marks the view's bottom
        // edge. With a 1080-pixel screen and a width of 100, x = 1050 becomes 980.
        if (x < 0) {
            setX(0);
        } else if (x > screenWidth - getWidth()) {
            setX(screenWidth - getWidth());
        } else {
            setX(x);
        }
        setY(y - getHeight());
        setVisibility(View.VISIBLE);
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void showTail() {
        tailVisible = true;
    }

    public void hideTail() {
        tailVisible = false;
    }

}
