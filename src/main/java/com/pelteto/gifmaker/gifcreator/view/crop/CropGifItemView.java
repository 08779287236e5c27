/*
 * Draws a frame bitmap fitted inside the view, dims everything outside a crop rectangle the user
 * can move or resize, and maps that rectangle back to bitmap pixels. setImageBitmap stores the
 * source and reapplies the current flip and rotation through applyTransform into displayBitmap.
 * layoutBitmap fits that bitmap to the view, which sets imageRect and recentres cropRect through
 * updateCropRect. On touch down, hitTest picks a corner, the interior or nothing and records
 * lastTouch; each move then goes to moveCropRect or resizeCropRect. rotate, reset and the flips
 * need the view laid out and a bitmap set first.
 */
package com.pelteto.gifmaker.gifcreator.view.crop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.Logger;

public class CropGifItemView extends ImageView {
    private Context context;
    /**
     * Touch modes kept in touchMode: 1 to 4 are the corner handles, 5 drags the whole rectangle,
     * and 6 means no active gesture.
     */
    private static final int NONE = 6;
    private static final int MOVE = 5;

    private static final int TOP_LEFT = 1;
    private static final int TOP_RIGHT = 2;
    private static final int BOTTOM_LEFT = 3;
    private static final int BOTTOM_RIGHT = 4;

    /**
     * Starting values in pixels; initPaints replaces these statics with density-scaled sizes
     * (10dp, 66dp, 10dp, 7dp) each time an instance is built.
     */
    private static float touchTolerance = 20;
    private static int minCropSize = 200;
    private static float cornerLength = 40;
    private static float edgeMargin = 20;

    /**
     * Finger position of the last accepted step. moveCropRect and resizeCropRect measure their
     * deltas from it, so a rejected step leaves it in place and the next move covers the combined
     * distance.
     */
    private PointF lastTouch;
    private int touchMode;
    /**
     * Height divided by width of the crop, or -1 for a free crop.
     */
    private float aspectRatio;
    /**
     * Degrees applied to the source, one of 0, 90, 180 or 270.
     */
    private int rotation;
    /**
     * Each flip field is 1 or -1. flipHorizontal is the x scale and flipVertical the y scale
     * passed to applyTransform.
     */
    private int flipHorizontal;
    private int flipVertical;
    private Paint bitmapPaint;
    private Paint maskPaint;
    private Paint borderPaint;
    private Paint guidePaint;
    private Paint iconPaint;

    private Bitmap cropIcon;
    private Bitmap cropIconPressed;
    private float iconHalfSize;

    /**
     * cropRect and imageRect are in view coordinates; imageRect is where the fitted bitmap lies,
     * and the touch methods keep cropRect inside it.
     */
    private RectF cropRect;
    private RectF imageRect;
    /**
     * srcRect covers all of displayBitmap and dstRect spans the same area as imageRect; onDraw
     * uses the pair to scale the bitmap.
     */
    private Rect srcRect;
    private Rect layoutRect;
    private Rect dstRect;

    /**
     * sourceBitmap is the frame as given; displayBitmap is that frame after flip and rotation, or
     * the same object when no transform is set.
     */
    private Bitmap sourceBitmap;
    private Bitmap displayBitmap;

    public CropGifItemView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CropGifItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public CropGifItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * Builds displayBitmap from sourceBitmap: it flips about the bitmap centre, then rotates.
     * createBitmap shifts the transformed bounds back to the origin, so a 400x300 source turned 90
     * or 270 degrees gives a 300x400 result. Both bitmaps must already be set.
     */
    private void applyTransform(int scaleX, int scaleY, int r) {
        Matrix mtx = new Matrix();

        mtx.postScale(scaleX, scaleY, (float) sourceBitmap.getWidth() / 2, (float) sourceBitmap.getHeight() / 2);
        mtx.postRotate(r);

        // The old display bitmap is recycled only when it is a separate transformed copy, never
        // when it is the caller's source bitmap.
        if (displayBitmap != sourceBitmap && !displayBitmap.isRecycled()) {
            displayBitmap.recycle();
            displayBitmap = null;
        }

        displayBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), mtx, true);
    }

    private void init() {
        layoutRect = new Rect();
        dstRect = new Rect();
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        rotation = 0;
        flipHorizontal = 1;
        flipVertical = 1;
        touchMode = NONE;
        initPaints();
    }

    /**
     * Centres a crop in imageRect at aspectRatio, limited by the shorter image side; with -1 the
     * crop covers the whole image. Example: a 400x300 image at ratio 16/9 gives shortSide 300, so
     * h = 300 and w = 300 / 1.78 ≈ 169, centred on the image. Does nothing until imageRect exists.
     */
    private void updateCropRect() {
        if (imageRect != null) {
            if (aspectRatio != -1) {

                float shortSide = imageRect.width() < imageRect.height() ? imageRect.width() : imageRect.height();
                float h = imageRect.height();
                float w = imageRect.width();
                float cx = imageRect.centerX();
                float cy = imageRect.centerY();
                // Both branches give the same sizes. A ratio above 1 makes the crop taller than
                // wide, so the short side caps its height; otherwise it caps the width. Either way
                // both sides fit within the image.
                if (shortSide < h) {
                    if (aspectRatio > 1) {
                        h = shortSide;
                        w = h / aspectRatio;
                    } else {
                        w = shortSide;
                        h = aspectRatio * shortSide;
                    }
                } else {
                    if (aspectRatio >= 1) {
                        h = shortSide;
                        w = h / aspectRatio;
                    } else {
                        w = shortSide;
                        h = aspectRatio * shortSide;
                    }
                }
                cropRect.left = cx - w / 2;
                cropRect.right = cx + w / 2;
                cropRect.top = cy - h / 2;
                cropRect.bottom = cy + h / 2;
            } else {
                cropRect.set(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
            }
            invalidate();
        }
    }

    /**
     * Classifies a touch point and stores it as lastTouch. Each handle accepts a square of
     * half-width iconHalfSize + touchTolerance around its corner. The corners are tested top-left,
     * bottom-left, top-right, bottom-right, so on a small crop where zones overlap the earlier one
     * wins. The move zone is the interior shrunk by the same margin; anything else, including the
     * edge strips between handle zones, yields NONE.
     */
    public int hitTest(float x, float y) {
        lastTouch = new PointF(x, y);
        if (x > cropRect.left - iconHalfSize - touchTolerance && x < cropRect.left + iconHalfSize + touchTolerance
                && y > (cropRect.top - iconHalfSize) - touchTolerance && y < (cropRect.top + iconHalfSize) + touchTolerance)
            return TOP_LEFT;

        if (x > cropRect.left - iconHalfSize - touchTolerance && x < cropRect.left + iconHalfSize + touchTolerance
                && y > cropRect.bottom - iconHalfSize - touchTolerance && y < cropRect.bottom + iconHalfSize + touchTolerance)
            return BOTTOM_LEFT;

        if (x > cropRect.right - iconHalfSize - touchTolerance && x < cropRect.right + iconHalfSize + touchTolerance
                && y > cropRect.top - iconHalfSize - touchTolerance && y < cropRect.top + iconHalfSize + touchTolerance)
            return TOP_RIGHT;

        if (x > cropRect.right - iconHalfSize - touchTolerance && x < cropRect.right + iconHalfSize + touchTolerance
                && y > cropRect.bottom - iconHalfSize - touchTolerance && y < cropRect.bottom + iconHalfSize + touchTolerance)
            return BOTTOM_RIGHT;

        if (x > cropRect.left + iconHalfSize + touchTolerance && x < cropRect.right - iconHalfSize - touchTolerance
                && y > cropRect.top + iconHalfSize + touchTolerance && y < cropRect.bottom - iconHalfSize - touchTolerance)
            return MOVE;

        return NONE;
    }

    /**
     * Returns the middle third of cropRect. With vertical true a third of the width is trimmed
     * from each side, so a 300-wide crop gives a band from left+100 to right-100. When stroked,
     * the band's edges are the rule-of-thirds lines.
     */
    public RectF getGuideRect(boolean vertical) {
        if (vertical) {
            RectF rect = new RectF(cropRect);
            float offset = rect.width() / 3;
            rect.left += offset;
            rect.right -= offset;
            return rect;
        } else {
            RectF rect = new RectF(cropRect);
            float offset = rect.height() / 3;
            rect.top += offset;
            rect.bottom -= offset;
            return rect;
        }
    }

    /**
     * Builds the paints and handle bitmaps and converts sizes to pixels by display density; at
     * density 3 the touch tolerance is 30px and the minimum crop side 198px. It also sets a free
     * aspect ratio and creates cropRect, which updateCropRect and hitTest rely on.
     */
    public void initPaints() {
        Resources r = context.getResources();
        float density = r.getDisplayMetrics().density;

        borderPaint = new Paint();
        borderPaint.setStrokeWidth(density * 1);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setFilterBitmap(true);

        guidePaint = new Paint();
        guidePaint.setStrokeWidth(density * 1);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setColor(0xFFFAFAFA);
        guidePaint.setShadowLayer(1, 0, 1, 0x33000000);
        guidePaint.setFilterBitmap(true);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setStyle(Paint.Style.FILL);
        // onDraw replaces this colour on every frame, depending on whether a touch is active.
        maskPaint.setColor(0x00FFFFFF);

        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setFilterBitmap(true);
        cropIcon = AppUtils.drawableToBitmap(r.getDrawable(R.drawable.icon_crop));
        cropIconPressed = AppUtils.drawableToBitmap(r.getDrawable(R.drawable.icon_crop_press));

        touchTolerance = r.getDisplayMetrics().density * 10;
        minCropSize = (int) (r.getDisplayMetrics().density * 66);
        cornerLength = r.getDisplayMetrics().density * 10;
        edgeMargin = r.getDisplayMetrics().density * 7;

        // Handles are drawn centred on the corners, so half the icon width is the offset used for
        // both drawing and hit testing.
        iconHalfSize = cropIcon.getWidth() / 2.0f;

        aspectRatio = -1;

        cropRect = new RectF();
    }

    /**
     * Reuses the existing rect, then recentres the crop, so every call discards the user's crop.
     */
    public void setImageRect(float l, float t, float r, float b) {
        if (imageRect == null)
            imageRect = new RectF(l, t, r, b);
        else {
            imageRect.set(l, t, r, b);
        }
        updateCropRect();
    }

    /**
     * applyTransform scales before it rotates, so at 90 or 270 degrees the on-screen vertical axis
     * is the source's x axis and the other flag must toggle. The size doesn't change, so no
     * relayout is needed.
     */
    public void flipVertical(){
        if (rotation == 0 || rotation == 180) {
            flipVertical = -flipVertical;
        } else {
            flipHorizontal = -flipHorizontal;
        }
        applyTransform(flipHorizontal, flipVertical, rotation);
        invalidate();
    }

    /**
     * Moves the crop by the finger delta while keeping its size, sliding it back against any image
     * edge it would cross. Example: a crop at left 110, on an image starting at 100, dragged by
     * -30 ends at left 100 with its width unchanged. The containment check fails only when the
     * crop is larger than the image, and then nothing changes.
     */
    public void moveCropRect(float x, float y) {
        final RectF cropRectNew = new RectF(cropRect);
        float tx = x - lastTouch.x;
        float ty = y - lastTouch.y;
        cropRectNew.left = cropRect.left + tx;
        cropRectNew.top = cropRect.top + ty;
        cropRectNew.right = cropRectNew.left + cropRect.width();
        cropRectNew.bottom = cropRectNew.top + cropRect.height();

        if (cropRectNew.left < imageRect.left) {
            cropRectNew.left = imageRect.left;
            cropRectNew.right = cropRectNew.left + cropRect.width();
        }
        if (cropRectNew.right > imageRect.right) {
            cropRectNew.right = imageRect.right;
            cropRectNew.left = cropRectNew.right - cropRect.width();
        }
        if (cropRectNew.top < imageRect.top) {
            cropRectNew.top = imageRect.top;
            cropRectNew.bottom = cropRectNew.top + cropRect.height();
        }
        if (cropRectNew.bottom > imageRect.bottom) {
            cropRectNew.bottom = imageRect.bottom;
            cropRectNew.top = cropRectNew.bottom - cropRect.height();
        }

        if (imageRect.contains(cropRectNew)) {
            cropRect.set(cropRectNew);
            lastTouch.set(x, y);
        }
    }

    public void flipHorizontal() {
        if (rotation == 0 || rotation == 180) {
            flipHorizontal = -flipHorizontal;
        } else {
            flipVertical = -flipVertical;
        }
        applyTransform(flipHorizontal, flipVertical, rotation);
        invalidate();
    }

    /**
     * Drags the handle chosen by touchMode. With a free ratio the corner jumps to the finger,
     * clamped to the image. With a fixed ratio, the axis with the larger delta moves its edge and
     * the other edge is recomputed from height = width × aspectRatio, so the opposite corner stays
     * put. Example: bottom-right at ratio 1 with tx 12 and ty 5 widens the crop by 12 and sets
     * bottom = top + the new width. For MOVE or NONE no case matches and the rect is unchanged.
     */
    public void resizeCropRect(float x, float y) {
        RectF cropRectNew = new RectF(cropRect);
        float tx = x - lastTouch.x;
        float ty = y - lastTouch.y;
        switch (touchMode) {
            case TOP_LEFT:
                if (aspectRatio != -1) {
                    if (Math.abs(tx) > Math.abs(ty)) {
                        cropRectNew.left += tx;
                        if (cropRectNew.left < imageRect.left)
                            cropRectNew.left = imageRect.left;

                        cropRectNew.top = cropRectNew.bottom - (cropRectNew.width()) * aspectRatio;
                    } else {
                        cropRectNew.top += ty;
                        if (cropRectNew.top < imageRect.top)
                            cropRectNew.top = imageRect.top;

                        cropRectNew.left = cropRectNew.right - (cropRectNew.height()) / aspectRatio;
                    }

                } else {
                    cropRectNew.left = x;
                    if (cropRectNew.left < imageRect.left)
                        cropRectNew.left = imageRect.left;

                    cropRectNew.top = y;
                    if (cropRectNew.top < imageRect.top)
                        cropRectNew.top = imageRect.top;
                }
                break;

            case TOP_RIGHT:
                if (aspectRatio != -1) {
                    if (Math.abs(tx) > Math.abs(ty)) {
                        cropRectNew.right += tx;
                        if (cropRectNew.right > imageRect.right)
                            cropRectNew.right = imageRect.right;

                        cropRectNew.top = cropRectNew.bottom - (cropRectNew.width()) * aspectRatio;
                    } else {
                        cropRectNew.top += ty;
                        if (cropRectNew.top < imageRect.top)
                            cropRectNew.top = imageRect.top;

                        cropRectNew.right = cropRectNew.left + (cropRectNew.height() / aspectRatio);
                    }
                } else {
                    cropRectNew.right = x;
                    if (cropRectNew.right > imageRect.right)
                        cropRectNew.right = imageRect.right;

                    cropRectNew.top = y;
                    if (cropRectNew.top < imageRect.top)
                        cropRectNew.top = imageRect.top;
                }
                break;

            case BOTTOM_LEFT:
                if (aspectRatio != -1) {
                    if (Math.abs(tx) > Math.abs(ty)) {
                        cropRectNew.left += tx;
                        if (cropRectNew.left < imageRect.left)
                            cropRectNew.left = imageRect.left;

                        cropRectNew.bottom = cropRectNew.top + cropRectNew.width() * aspectRatio;
                    } else {
                        cropRectNew.bottom += ty;
                        if (cropRectNew.bottom > imageRect.bottom)
                            cropRectNew.bottom = imageRect.bottom;

                        cropRectNew.left = cropRectNew.right - (cropRectNew.height() / aspectRatio);
                    }
                } else {
                    cropRectNew.left = x;
                    if (cropRectNew.left < imageRect.left)
                        cropRectNew.left = imageRect.left;

                    cropRectNew.bottom = y;
                    if (cropRectNew.bottom > imageRect.bottom)
                        cropRectNew.bottom = imageRect.bottom;
                }
                break;

            case BOTTOM_RIGHT:
                if (aspectRatio != -1) {
                    if (Math.abs(tx) > Math.abs(ty)) {
                        cropRectNew.right += tx;
                        if (cropRectNew.right > imageRect.right)
                            cropRectNew.right = imageRect.right;

                        cropRectNew.bottom = cropRectNew.top + (cropRectNew.width()) * aspectRatio;
                    } else {
                        cropRectNew.bottom += ty;
                        if (cropRectNew.bottom > imageRect.bottom)
                            cropRectNew.bottom = imageRect.bottom;

                        cropRectNew.right = cropRectNew.left + (cropRectNew.height()) / aspectRatio;
                    }
                } else {
                    cropRectNew.right = x;
                    if (cropRectNew.right > imageRect.right)
                        cropRectNew.right = imageRect.right;

                    cropRectNew.bottom = y;
                    if (cropRectNew.bottom > imageRect.bottom)
                        cropRectNew.bottom = imageRect.bottom;
                }
                break;
        }

        // The step applies only if the result lies inside the image and both sides exceed
        // minCropSize. A recomputed edge that leaves the image, or a corner dragged past its
        // opposite so a side goes negative, drops the whole step.
        if (imageRect != null && imageRect.contains(cropRectNew)
                && cropRectNew.width() > minCropSize
                && cropRectNew.height() > minCropSize) {
            cropRect.set(cropRectNew);
            lastTouch.set(x, y);
        }
    }

    /**
     * Adds 90 degrees per call and wraps back to 0 after 270. Width and height swap, so the bitmap
     * is refitted and the crop recentred.
     */
    public void rotate() {
        rotation += 90;
        if (rotation == 360)
            rotation = 0;

        applyTransform(flipHorizontal, flipVertical, rotation);

        layoutBitmap();

        invalidate();
    }

    /**
     * Clears ratio, rotation and flips, rebuilds displayBitmap without a transform and refits it,
     * which also recentres the crop.
     */
    public void reset() {
        aspectRatio = -1;
        rotation = 0;
        flipHorizontal = 1;
        flipVertical = 1;
        applyTransform(flipHorizontal, flipVertical, rotation);
        layoutBitmap();
        invalidate();
    }

    /**
     * Fits and centres the bitmap: the smaller of the two view/bitmap ratios keeps the whole
     * bitmap visible. Example: a 1080x1200 view and a 400x300 bitmap give scale min(2.7, 4) = 2.7,
     * so the image is 1080x810 at left 0, top 195. It needs a measured view and displayBitmap, and
     * it resets the crop through setImageRect.
     */
    public void layoutBitmap() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        int imageWidth = displayBitmap.getWidth();
        int imageHeight = displayBitmap.getHeight();

        float scale = Math.min((float) viewWidth / (float) imageWidth, (float) viewHeight / (float) imageHeight);
        int scaleImageWidth = Math.round(imageWidth * scale);
        int scaleImageHeight = Math.round(imageHeight * scale);
        int left = (viewWidth - scaleImageWidth) / 2;
        int top = (viewHeight - scaleImageHeight) / 2;
        srcRect = new Rect(0, 0, displayBitmap.getWidth(), displayBitmap.getHeight());
        dstRect.set(left, top, left + scaleImageWidth, top + scaleImageHeight);
        setImageRect(left, top, left + scaleImageWidth, top + scaleImageHeight);
    }

    /**
     * Converts cropRect from view coordinates to displayBitmap pixels: it offsets from imageRect,
     * then scales by bitmap size over on-screen size. Example: a 1000px-wide bitmap shown 500px
     * wide gives scaleX 2, so a crop left at view x 150, with the image at 100, becomes pixel 100.
     * Values are clamped to the bitmap, and null comes back without one. The rect is in the
     * rotated and flipped bitmap's coordinates, not the source's.
     */
    public Rect getFinalRect() {
        if (displayBitmap == null)
            return null;

        int imageWidth = displayBitmap.getWidth();
        int imageHeight = displayBitmap.getHeight();
        float scaleX = imageWidth / imageRect.width();
        float scaleY = imageHeight / imageRect.height();

        int left = Math.round((cropRect.left - imageRect.left) * scaleX);
        left = left < 0 ? 0 : left;

        int right = Math.round((cropRect.right - imageRect.left) * scaleX);
        right = right > imageWidth ? imageWidth : right;

        int top = Math.round((cropRect.top - imageRect.top) * scaleY);
        top = top < 0 ? 0 : top;

        int bottom = Math.round((cropRect.bottom - imageRect.top) * scaleY);
        bottom = bottom > imageHeight ? imageHeight : bottom;

        Logger.logInfo("left = " + left + ", top = " + top + ", right = " + right + ", bottom = " + bottom);
        return new Rect(left, top, right, bottom);
    }

    public int getFlipHorizontal() {
        return flipHorizontal;
    }

    public int getFlipVertical() {
        return flipVertical;
    }

    /**
     * Rotation as a count of quarter turns, 0 to 3.
     */
    public int getRotate() {
        return rotation / 90;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (displayBitmap != null && !displayBitmap.isRecycled()) {
            canvas.save();
            canvas.drawBitmap(displayBitmap, srcRect, dstRect, bitmapPaint);
            canvas.restore();

            canvas.save();
            // White mask alpha drops from 0xC9 to 0xA9 while a finger is down, so the image
            // outside the crop shows through more during a drag.
            if (touchMode != NONE)
                maskPaint.setColor(0xA9FFFFFF);
            else
                maskPaint.setColor(0xC9FFFFFF);
            // Four strips cover the image outside the crop: full-height strips to its left and
            // right, and top and bottom strips only as wide as the crop, so no area is painted
            // twice.
            canvas.drawRect(imageRect.left, imageRect.top, cropRect.left, imageRect.bottom, maskPaint);
            canvas.drawRect(cropRect.left, imageRect.top, cropRect.right, cropRect.top, maskPaint);
            canvas.drawRect(cropRect.right, imageRect.top, imageRect.right, imageRect.bottom, maskPaint);
            canvas.drawRect(cropRect.left, cropRect.bottom, cropRect.right, imageRect.bottom, maskPaint);

            canvas.drawRect(cropRect, borderPaint);

            // Thirds guides show only while a corner is being dragged.
            if (touchMode != NONE && touchMode != MOVE) {
                canvas.drawRect(getGuideRect(false), guidePaint);
                canvas.drawRect(getGuideRect(true), guidePaint);
            }

            // The pressed icon marks the corner being dragged; each icon is offset by half its
            // width so it sits centred on its corner.
            if (cropIcon != null && cropIconPressed != null) {
                if (touchMode == TOP_LEFT)
                    canvas.drawBitmap(cropIconPressed, cropRect.left - iconHalfSize, cropRect.top - iconHalfSize, iconPaint);
                else
                    canvas.drawBitmap(cropIcon, cropRect.left - iconHalfSize, cropRect.top - iconHalfSize, iconPaint);

                if (touchMode == TOP_RIGHT)
                    canvas.drawBitmap(cropIconPressed, cropRect.right - iconHalfSize, cropRect.top - iconHalfSize, iconPaint);
                else
                    canvas.drawBitmap(cropIcon, cropRect.right - iconHalfSize, cropRect.top - iconHalfSize, iconPaint);

                if (touchMode == BOTTOM_LEFT)
                     canvas.drawBitmap(cropIconPressed, cropRect.left - iconHalfSize, cropRect.bottom - iconHalfSize, iconPaint);
                else
                    canvas.drawBitmap(cropIcon, cropRect.left - iconHalfSize, cropRect.bottom - iconHalfSize, iconPaint);

                if (touchMode == BOTTOM_RIGHT)
                    canvas.drawBitmap(cropIconPressed, cropRect.right - iconHalfSize, cropRect.bottom - iconHalfSize, iconPaint);
                else
                    canvas.drawBitmap(cropIcon, cropRect.right - iconHalfSize, cropRect.bottom - iconHalfSize, iconPaint);
            }
            canvas.restore();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            layoutRect.set(left, top, right, bottom);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Down picks the mode through hitTest, and up or cancel clears it. Each move goes to
     * moveCropRect for MOVE and to resizeCropRect for every other mode. Returning true for every
     * event keeps the rest of the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = hitTest(x, y);
                Logger.logDebug("crop.debug", "onTouchEvent " + x + "," + y + ", " + touchMode);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                switch (touchMode) {
                    case MOVE:
                        moveCropRect(x, y);
                        break;
                    default:
                        resizeCropRect(x, y);
                }
                invalidate();
                return true;
        }
        invalidate();
        return true;
    }

    /**
     * Replaces the frame without calling the ImageView version; onDraw paints displayBitmap
     * itself. The current flips and rotation are reapplied to each new frame. The layout, which
     * resets the crop, runs only when the size differs from the previous source, so frames of
     * equal size keep the user's crop. Null is ignored.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm != null) {
            int oldWidth = 0, oldHeight = 0;
            if (sourceBitmap != null) {
                oldWidth = sourceBitmap.getWidth();
                oldHeight = sourceBitmap.getHeight();
            }

            displayBitmap = bm;
            sourceBitmap = bm;

            if (flipHorizontal != 1 || flipVertical != 1 || rotation != 0) {
                applyTransform(flipHorizontal, flipVertical, rotation);
            }

            if (oldWidth != bm.getWidth() || oldHeight != bm.getHeight()) {
                layoutBitmap();
            }

            invalidate();
        }
    }

    /**
     * Maps a ratio code from 100 to 105 to aspectRatio as height over width, then recentres the
     * crop at that ratio. An unknown code keeps the current ratio but still recentres.
     */
    public void setRatio(int index) {

        switch (index) {
            case 100 :
                // Ratio Original
                aspectRatio = -1;
                break;

            case 101 :
                // Ratio 1:1 = square
                aspectRatio = 1;
                break;

            case 102 :
                // Height : width = 3 : 4
                aspectRatio = 3f / 4;
                break;

            case 103 :
                // Height : width = 4 : 3
                aspectRatio = 4f / 3;
                break;

            case 104 :
                // Height : width = 9 : 16
                aspectRatio = 9f / 16;
                break;

            case 105 :
                // Height : width = 16 : 9
                aspectRatio = 16f / 9;
                break;
        }
        updateCropRect();
    }
}
