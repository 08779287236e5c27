/*
 * Lets the user paint a mask over a bitmap to hide or restore parts of it. initDrawRect fits the
 * source, centred, into the view and creates an opaque white mask at the displayed size. onDraw
 * paints the source and then the mask with DST_IN, so mask pixels made transparent hide the
 * picture. Touches build a smoothed path in view coordinates that is previewed on screen and, on
 * release, shifted into mask coordinates and drawn into the mask with the paint chosen by setMode.
 * The erase paint gets its transfer mode only from setMode.
 */
package com.pelteto.gifmaker.gifcreator.view.remove;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelteto.gifmaker.gifcreator.adjustment.RemoveBgController;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.Logger;

public class RemoveBGView extends View {

    private Bitmap sourceBitmap, resultBitmap;
    /**
     * Paint to draw original bitmap
     */
    private Paint sourcePaint;
    /**
     * Paint to draw remove bitmap
     */
    private Paint maskPaint;

    private Rect sourceRect, resultRect, destRect;
    /**
     * Canvas to full final image
     */
    private Canvas resultCanvas;
    /**
     * Size of brush in pixel
     */
    private int removeSize;
    /**
     * Paint to draw color of brush
     */
    private Paint strokePaint;
    /**
     * Paint to draw eraser
     */
    private Paint erasePaint;
    /**
     * Path to draw current brush
     */
    private Path strokePath;
    /**
     * Paint of circle which follows finger move to show user which part of image will be removed
     */
    private Paint cursorPaint;
    /**
     * Path follow finger move
     */
    private Path cursorPath;
    /**
     * Matrix to change touch point to point on full image
     */
    private Matrix matrix;
    /**
     * Last position of stroke point.
     */
    private float lastX, lastY;

    public RemoveBGView(Context context) {
        super(context);
        init();
    }

    public RemoveBGView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RemoveBGView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RemoveBGView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void startStroke(float x, float y) {
        strokePath.reset();
        strokePath.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    /**
     * Moves under 4 pixels on both axes are ignored. The previous accepted point becomes the
     * curve's control and the curve ends halfway toward the new point, which smooths the line. The
     * cursor circle has a fixed radius of 30 pixels.
     */
    private void continueStroke(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        if (dx >= 4 || dy >= 4) {
            strokePath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;

            cursorPath.reset();
            cursorPath.addCircle(lastX, lastY, 30, Path.Direction.CW);
        }
    }

    private void endStroke() {
        // The midpoint curves stop short of the last accepted point, so the path is extended to
        // reach it.
        strokePath.lineTo(lastX, lastY);
        cursorPath.reset();

        // Touches are in view coordinates, while the mask starts at the image's top-left corner.
        // With a 1080x1920 view and a 500x500 bitmap the image sits at startY 420, so a touch at
        // (540, 960) lands at (540, 540) in the mask. The path is then reset so the preview
        // disappears.
        strokePath.transform(matrix);
        resultCanvas.drawPath(strokePath, erasePaint);
        strokePath.reset();
    }

    public void init() {
        // A separate layer makes the DST_IN mask in onDraw combine only with what this view itself
        // drew, not with what lies behind it.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        sourcePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps what is already drawn only where the mask is opaque, weighted by the mask's
        // alpha.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setDither(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        erasePaint.setDither(true);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);

        strokePath = new Path();

        cursorPaint = new Paint();
        cursorPaint.setAntiAlias(true);
        cursorPaint.setColor(0x7FFAFAFA);
        cursorPaint.setStyle(Paint.Style.FILL);
        cursorPaint.setStrokeJoin(Paint.Join.MITER);
        cursorPath = new Path();
    }

    /**
     * Needs a laid-out view, because createBitmap rejects a zero width or height. ratio is the
     * smaller scale factor, so the whole bitmap fits. For a 1080x1920 view and a 500x500 bitmap,
     * ratio = min(2.16, 3.84) = 2.16, the image is 1080x1080, and startY = (1920 - 1080) / 2 =
     * 420. The mask has the displayed size, not the bitmap's size.
     */
    public void initDrawRect() {
        int viewWidth = getWidth(),
                viewHeight = getHeight();

        int bitmapWidth = sourceBitmap.getWidth(),
                bitmapHeight = sourceBitmap.getHeight();

        float ratio = Math.min((float) viewWidth / bitmapWidth, (float) viewHeight / bitmapHeight);

        int finalWidth = Math.round(bitmapWidth * ratio), finalHeight = Math.round(bitmapHeight * ratio);
        int startX = (viewWidth - finalWidth) / 2, startY = (viewHeight - finalHeight) / 2;

        sourceRect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        destRect = new Rect(startX, startY, startX + finalWidth, startY + finalHeight);
        resultRect = new Rect(0, 0, finalWidth, finalHeight);

        matrix = new Matrix();
        matrix.setTranslate(-startX, -startY);

        resultBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
        resultCanvas = new Canvas(resultBitmap);
        resultCanvas.drawColor(Color.WHITE);

        Logger.logInfo("initDrawRect()");
    }

    public void applyRemove() {
        // With sourceBitmap null, onDraw draws nothing until setImageBitmap supplies a new bitmap.
        resultBitmap = AppUtils.recycleBitmap(resultBitmap);
        sourceBitmap = null;
    }

    public Bitmap getFinalRemove() {
        return resultBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Once setImageBitmap supplies a bitmap, initDrawRect has also created the mask and
        // rectangles used below.
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            return;
        }

        canvas.drawColor(0xFFECECEC);
        canvas.save();
        // The mask is drawn over the same destRect as the source, so its pixel (0, 0) sits at the
        // image's top-left corner.
        canvas.drawBitmap(sourceBitmap, sourceRect, destRect, sourcePaint);
        canvas.drawBitmap(resultBitmap, resultRect, destRect, maskPaint);
        // Stroke, for edge of removing.
        canvas.drawPath(strokePath, strokePaint);
        // Small cursor follow finger move.
        canvas.drawPath(cursorPath, cursorPaint);

        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                continueStroke(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                endStroke();
                invalidate();
                break;
        }

        // Consuming every event, including the down, is what makes this view receive the following
        // move and up events.
        return true;
    }

    public void setImageBitmap(Bitmap bitmap) {
        // The mask is rebuilt only when the size changes. The first bitmap always triggers a
        // rebuild, since the old size counts as 0x0. A replacement of the same size keeps the
        // current mask.
        int oldWidth = 0, oldHeight = 0;
        if (sourceBitmap != null) {
            oldWidth = sourceBitmap.getWidth();
            oldHeight = sourceBitmap.getHeight();
        }

        sourceBitmap = bitmap;

        if (sourceBitmap != null
                && (oldWidth != sourceBitmap.getWidth() || oldHeight != sourceBitmap.getHeight())) {
            initDrawRect();
        }

        invalidate();
    }

    public void setMode(RemoveBgController.RemoveMode mode) {
        switch (mode) {
            // Half-transparent red preview. CLEAR wipes the mask pixels under the stroke, so
            // DST_IN hides the picture there.
            case ADD:
                strokePaint.setColor(0x7FFF0000);

                erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                erasePaint.setColor(Color.TRANSPARENT);
                break;
            case REMOVE:
                // Half-transparent green preview. DST_OVER paints white only behind the mask's
                // existing pixels, so transparent spots become opaque again and the picture
                // reappears, while untouched areas stay as they are.
                strokePaint.setColor(0x7F00FF00);

                erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                erasePaint.setColor(Color.WHITE);
                break;
            // Needs resultCanvas, which is set by initDrawRect or setRemoveBitmap.
            case CLEAR_ALL:
                resultCanvas.drawColor(Color.WHITE);
                // After the mask is reset to opaque white, the brush goes back to ADD.
                setMode(RemoveBgController.RemoveMode.ADD);
                break;
        }
    }

    public void setRemoveBitmap(Bitmap bitmap) {
        if (AppUtils.isBitmapValid(bitmap)) {
            // A mutable copy is needed because Canvas draws only into mutable bitmaps. onDraw
            // reads it through resultRect, so it lines up only at the size initDrawRect computed.
            resultBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            resultCanvas = new Canvas(resultBitmap);
        }
    }

    /**
     * The erase stroke is drawn in mask pixels, which match screen pixels because the mask has the
     * displayed size. The cursor is filled, so its stroke width does not change the circle.
     */
    public void setRemoveSize(int size) {
        this.removeSize = size;
        strokePaint.setStrokeWidth(this.removeSize);
        erasePaint.setStrokeWidth(this.removeSize);
        cursorPaint.setStrokeWidth(this.removeSize);
    }
}
