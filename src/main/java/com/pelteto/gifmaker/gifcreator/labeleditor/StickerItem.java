/*
 * Keeps one movable sticker on a canvas as an unrotated bounds rectangle plus a rotation in
 * degrees, from which updateCorners derives the four on-screen corners by rotating around the box
 * center. A gesture calls selectTouchMode on the down point, then onTouchMove for each move event,
 * then finishTouch on release. selectTouchMode hit-tests the corners and the rotated quad to pick
 * move, rotate, resize or a handle press. Each of these steps refreshes the corners that the next
 * hit-test reads. drawContent rotates the canvas by the same angle, so content, outline and
 * handles line up with the hit-tested corners. A start and end frame limit which frames show the
 * sticker.
 */
package com.pelteto.gifmaker.gifcreator.labeleditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.Logger;

import pl.droidsonroids.gif.GifDrawable;

public abstract class StickerItem {
	/**
	 * touchMode holds one of these values. TOUCH_MODE_NONE hides the outline, and
	 * TOUCH_MODE_NO_BORDER draws the outline without handles.
	 */
	private static final int TOUCH_MODE_NONE = 0;
	private static final int TOUCH_MODE_BORDER_MOVE = 1;
	private static final int TOUCH_MODE_TOP_LEFT_HIT = 2;
	private static final int TOUCH_MODE_TOP_RIGHT_HIT = 3;
	private static final int TOUCH_MODE_BOTTOM_RIGHT_HIT = 4;
	private static final int TOUCH_MODE_BOTTOM_LEFT_HIT = 5;
	private static final int TOUCH_MODE_UP = 6;
	private static final int TOUCH_MODE_NO_BORDER = 7;

	public Bitmap contentBitmap;
	/**
	 * This is rotation as it was when the current rotate gesture began. rotateTo adds the total
	 * swept angle to it instead of adding angles move by move.
	 */
	public int rotationBase;
	/**
	 * Degrees, applied about the box center both by canvas.rotate when drawing and by rotatePoint
	 * for the corners. rotateTo never wraps it into 0..360.
	 */
	public int rotation;
	public int touchMode;
	/**
	 * The box in unrotated coordinates. Every change must be followed by updateCorners, as
	 * setBounds, onTouchMove and fitToLimit do, or hit-testing uses stale corners.
	 */
	public RectF bounds;
	public int handleOffset = 0;
	/**
	 * Only the box center, not the whole box, is kept inside this area while dragging or fitting.
	 */
	public RectF limitRect;
	protected int touchSlop = 0;
	public int minSize = 0;
	public int maxSize = 0;
	/**
	 * These are the corners of bounds after rotation, in screen coordinates. Only updateCorners
	 * recomputes them.
	 */
	protected PointF cornerTopLeft = null;
	protected PointF cornerTopRight = null;
	protected PointF cornerBottomLeft = null;
	protected PointF cornerBottomRight = null;
	protected PointF center = null;
	protected PointF rotateStart = null;
	protected PointF rotateTouch = null;
	/**
	 * Previous finger position for move and resize deltas. On the down event, selectTouchMode sets
	 * it only for those two modes.
	 */
	protected PointF lastTouch = null;
	protected Paint bitmapPaint = null;
	protected Paint borderPaint = null;

	private Bitmap topLeftBitmap;
	private Bitmap topRightBitmap;
	private Bitmap bottomLeftBitmap;
	private Bitmap bottomRightBitmap;
	private boolean showBottomLeft;

	protected int startFrame;
	protected int endFrame;

	protected Context context;

	private MaskManager bitmapProvider;

	public StickerItem(Context context, MaskManager bitmapProvider) {
		this.context = context;
		this.bitmapProvider = bitmapProvider;
		init();
	}

	private void init() {
		cornerTopLeft = new PointF();
		cornerTopRight = new PointF();
		cornerBottomLeft = new PointF();
		cornerBottomRight = new PointF();
		center = new PointF();
		rotateStart = new PointF();
		rotateTouch = new PointF();
		lastTouch = new PointF();

		Resources res = context.getResources();
		topLeftBitmap = bitmapProvider.getRemoveBitmap();
		topRightBitmap = bitmapProvider.getRotateBitmap();
		bottomLeftBitmap = this.bitmapProvider.getEditBitmap();
		bottomRightBitmap = this.bitmapProvider.getHandleBitmap();
		if (limitRect == null) {
			limitRect = new RectF();
		}
		if (bounds == null) {
			bounds = new RectF();
		}
		rotation = 0;

		// Sizes are in dp scaled by screen density. At density 2.0 the slop is 20 px and the
		// resize limits are 60 and 500 px.
		DisplayMetrics dm = res.getDisplayMetrics();
		touchSlop = (int) (10 * dm.density);
		minSize = (int) (30 * dm.density);
		maxSize = (int) (250 * dm.density);
		handleOffset = res.getDimensionPixelOffset(R.dimen.button_play) / 2;
		bitmapPaint = new Paint();
		borderPaint = new Paint();
		borderPaint.setStrokeWidth(4f);
		borderPaint.setStyle(Style.STROKE);
		borderPaint.setColor(0xFF115F80);
		// With both frames at -1 there is no range, so isVisibleAt shows the sticker on every
		// frame.
		startFrame = -1;
		endFrame = -1;
	}

	/**
	 * The sign tells which side of the directed line p0 to p1 the point lies on. With y pointing
	 * down, a positive value means clockwise of the line's direction. For example, p0 (0,0), p1
	 * (10,0) and point (5,5) give 50.
	 */
	public float crossProduct(PointF p0, PointF p1, PointF point) {
		return (p1.x - p0.x) * (point.y - p0.y) - (p1.y - p0.y)
				* (point.x - p0.x);
	}

	/**
	 * Corners are tested in a fixed order, bottom-right first, so where slop squares overlap the
	 * resize handle wins. A hit needs the touch within touchSlop on both axes. Only move and
	 * resize record lastTouch, and only rotate stores rotationBase and rotateStart, because
	 * onTouchMove reads them. A touch outside everything leaves TOUCH_MODE_NONE, which hides the
	 * outline on the next draw.
	 */
	protected int selectTouchMode(float x, float y) {
		touchMode = TOUCH_MODE_NONE;
		if (Math.abs(x - cornerBottomRight.x) < touchSlop
				&& Math.abs(y - cornerBottomRight.y) < touchSlop) {
			lastTouch.set(x, y);
			touchMode = TOUCH_MODE_BOTTOM_RIGHT_HIT;
		} else {
			if (Math.abs(x - cornerTopLeft.x) < touchSlop
					&& Math.abs(y - cornerTopLeft.y) < touchSlop) {
				touchMode = TOUCH_MODE_TOP_LEFT_HIT;
			} else if (Math.abs(x - cornerTopRight.x) < touchSlop
					&& Math.abs(y - cornerTopRight.y) < touchSlop) {
				rotationBase = rotation;
				rotateStart.set(x, y);
				touchMode = TOUCH_MODE_TOP_RIGHT_HIT;
			} else if (Math.abs(x - cornerBottomLeft.x) < touchSlop
					&& Math.abs(y - cornerBottomLeft.y) < touchSlop) {
				touchMode = TOUCH_MODE_BOTTOM_LEFT_HIT;
			} else if (containsPoint(x, y, cornerTopLeft, cornerTopRight,
					cornerBottomRight, cornerBottomLeft)) {
				lastTouch.set(x, y);
				touchMode = TOUCH_MODE_BORDER_MOVE;
			}
		}
		// Swaps in the pressed image for the handle that was hit and the normal image for the
		// rest.
		updateHandles(touchMode);
		Logger.logDebug("sticker.debug", "mTouchMode = " + touchMode + ", x = " + x
				+ ", y = " + y);
		return touchMode;
	}

	/**
	 * Rotates (x, y) by rotation degrees about (cx, cy) and rounds the result to whole pixels.
	 * With y pointing down, a positive angle turns clockwise, matching Canvas.rotate: (10, 0) by
	 * 90 about the origin gives (0, 10).
	 */
	public PointF rotatePoint(float x, float y, float rotation, float cx,
			float cy) {
		PointF result = new PointF();
		rotation = (float) Math.toRadians(rotation);
		double cosR = Math.cos(rotation);
		double sinR = Math.sin(rotation);
		result.x = (int) Math.round((x - cx) * cosR - (y - cy) * sinR);
		result.y = (int) Math.round((y - cy) * cosR + (x - cx) * sinR);
		result.x = (int) (result.x + cx);
		result.y = (int) (result.y + cy);
		return result;
	}

	/**
	 * center is set first because the corners rotate about the box's own middle. moveBox, resizeTo
	 * and fitToLimit read this center.
	 */
	public void updateCorners() {
		center.set((bounds.left + bounds.right) / 2,
				(bounds.top + bounds.bottom) / 2);
		cornerTopLeft.set(rotatePoint(bounds.left, bounds.top, rotation,
				center.x, center.y));

		cornerTopRight.set(rotatePoint(bounds.right, bounds.top, rotation,
				center.x, center.y));

		cornerBottomLeft.set(rotatePoint(bounds.left, bounds.bottom, rotation,
				center.x, center.y));

		cornerBottomRight.set(rotatePoint(bounds.right, bounds.bottom, rotation,
				center.x, center.y));
	}

	/**
	 * These lifecycle and frame hooks are empty here; a subclass can override them.
	 */
	public void onAttach() {

	}

	public void onFrameShown(int frame) {

	}

	public void onFrameHidden(int frame) {

	}

	public void onFrameTick(int frame) {

	}

	public void setFrameRange(int startFrame, int endFrame) {
		this.startFrame = startFrame;
		this.endFrame = endFrame;
	}

	/**
	 * Passes no content, so only the outline and handles can appear.
	 */
	public void drawFrame(int frame, Canvas canvas) {
		drawContent(frame, canvas, null);
	}

	/**
	 * Draws nothing after release, which nulls bounds and limitRect. Content is scaled into the
	 * unrotated bounds on a canvas rotated about center, so it matches the rotated corners used
	 * for hit-testing. Recycled bitmaps or GIFs are skipped.
	 */
	public void drawContent(int frame, Canvas canvas, Object content) {
		if (bounds == null || limitRect == null)
			return;

		// only draw frames within range
		if (isVisibleAt(frame) || touchMode == TOUCH_MODE_NO_BORDER) {
			canvas.save();
			canvas.rotate(rotation, center.x, center.y);

			if (content instanceof Bitmap) {
				if (!((Bitmap) content).isRecycled()) {
					canvas.drawBitmap((Bitmap) content,
							new Rect(0, 0, ((Bitmap) content).getWidth(),
									((Bitmap) content).getHeight()), bounds,
							null);
				}
			} else if (content instanceof GifDrawable) {
				if (!((GifDrawable) content).isRecycled()) {
					((GifDrawable) content).setBounds((int) bounds.left,
							(int) bounds.top, (int) bounds.right,
							(int) bounds.bottom);
					((GifDrawable) content).draw(canvas);
				}
			}

			if (touchMode != TOUCH_MODE_NONE) {
				canvas.drawRect(bounds, borderPaint);

				if (touchMode != TOUCH_MODE_NO_BORDER) {
					// draw handles for edit, note that bitmap are drawn with
					// top/left anchor
					int halfHor = topLeftBitmap.getWidth() >> 1;
					int halfVer = topLeftBitmap.getHeight() >> 1;
					canvas.drawBitmap(topLeftBitmap, bounds.left - halfHor,
							bounds.top - halfVer, bitmapPaint);

					canvas.drawBitmap(topRightBitmap, bounds.right - halfHor,
							bounds.top - halfVer, bitmapPaint);
					// The bottom-left handle appears only after setShowBottomLeft(true).
					if (showBottomLeft) {
						canvas.drawBitmap(bottomLeftBitmap, bounds.left
								- halfHor, bounds.bottom - halfVer, bitmapPaint);
					}
					halfHor = bottomRightBitmap.getWidth() >> 1;
					halfVer = bottomRightBitmap.getHeight() >> 1;
					canvas.drawBitmap(bottomRightBitmap, bounds.right - halfHor,
							bounds.bottom - halfVer, bitmapPaint);
				}
			}

			canvas.restore();
		}

	}

	/**
	 * Copies the values of limit instead of keeping the caller's object, so later changes to the
	 * argument do not move the limit.
	 */
	public void setLimitRect(RectF limit) {
		if (limitRect == null) {
			limitRect = new RectF(limit);
		} else {
			limitRect.set(limit);
		}
	}

	protected void setShowBottomLeft(boolean show) {
		showBottomLeft = show;
	}

	/**
	 * Returns true only when the point is strictly on the positive side of all four edges taken in
	 * order p0, p1, p2, p3. For the corner order TL, TR, BR, BL used by selectTouchMode, that
	 * region is the inside of the rotated box. Points on an edge return false.
	 */
	public boolean containsPoint(float x, float y, PointF p0, PointF p1,
			PointF p2, PointF p3) {
		PointF point = new PointF();
		point.set(x, y);

		if (crossProduct(p0, p1, point) > 0f && crossProduct(p1, p2, point) > 0f
				&& crossProduct(p2, p3, point) > 0f
				&& crossProduct(p3, p0, point) > 0f) {
			return true;
		}

		return false;

	}

	/**
	 * Returns the clockwise angle, on a y-down screen, in whole degrees from the center-to-from
	 * ray to the center-to-to ray, from 0 to 360. acos gives 0..180, and a negative cross product
	 * flips it to the other half. With center at the origin, from (1,0) to (0,1) gives 90, and to
	 * (0,-1) gives 270. A zero-length vector makes acos NaN, which the int cast turns into 0.
	 */
	public int angleBetween(PointF center, PointF from, PointF to) {
		PointF v1 = new PointF();
		PointF v2 = new PointF();
		v1.x = from.x - center.x;
		v1.y = from.y - center.y;

		v2.x = to.x - center.x;
		v2.y = to.y - center.y;

		double len1 = Math.sqrt((v1.x * v1.x + v1.y * v1.y));
		double len2 = Math.sqrt((v2.x * v2.x + v2.y * v2.y));

		// dot product
		double dot = v1.x * v2.x + v1.y * v2.y;

		// cross product
		float cross = v1.x * v2.y - v1.y * v2.x;

		int angle = (int) Math.toDegrees(Math.acos(dot / (len1 * len2)));

		// determine angle direction
		if (cross < 0f) {
			angle = 360 - angle;
		}
		return angle > 360 ? angle - 360 : angle;
	}

	protected void resetTouchMode() {
		this.touchMode = TOUCH_MODE_NONE;
	}

	/**
	 * Measures from the down point rotateStart every time, not from the last move. Base 30 and a
	 * total sweep of 45 give 75.
	 */
	private void rotateTo(float x, float y) {
		rotateTouch.set(x, y);
		rotation = rotationBase
				+ angleBetween(center, rotateStart, rotateTouch);
	}

	/**
	 * Shifts the center by the finger delta. If that leaves limitRect, it tries the vertical part
	 * alone, then the horizontal part alone, and moves nothing if neither fits. With limit
	 * (0,0,100,100), center (95,50) and delta (10,5), (105,55) fails and (95,55) is used, so the
	 * box slides along the edge.
	 */
	private void moveBox(float x, float y) {
		float dx = x - lastTouch.x;
		float dy = y - lastTouch.y;

		float left = center.x + dx;
		float top = center.y + dy;
		if (!limitRect.contains(left, top)) {
			left = center.x;
			top = center.y + dy;
		}
		if (!limitRect.contains(left, top)) {
			left = center.x + dx;
			top = center.y;
		}
		if (limitRect.contains(left, top)) {
			centerBoxAt(left, top);
		}
	}

	/**
	 * Keeps width and height and re-centres bounds. Corners are not refreshed here, so callers
	 * follow this with updateCorners.
	 */
	private void centerBoxAt(float centerX, float centerY) {
		float width = (bounds.right - bounds.left) / 2;
		float height = (bounds.bottom - bounds.top) / 2;
		bounds.left = centerX - width;
		bounds.top = centerY - height;
		bounds.right = centerX + width;
		bounds.bottom = centerY + height;
	}

	/**
	 * Applies the move to the mode chosen on the down event. Other modes, including the left-hand
	 * handles, change nothing, but the corners are still refreshed. lastTouch advances even when
	 * moveBox or resizeTo rejected the step, so the next delta starts from the current finger.
	 */
	protected void onTouchMove(float x, float y) {

		switch (touchMode) {
		case TOUCH_MODE_BORDER_MOVE:
			moveBox(x, y);
			lastTouch.set(x, y);
			break;
		case TOUCH_MODE_TOP_RIGHT_HIT:
			rotateTo(x, y);
			break;
		case TOUCH_MODE_BOTTOM_RIGHT_HIT:
			resizeTo(x, y);
			lastTouch.set(x, y);
			break;
		}
		updateCorners();
	}

	/**
	 * Both finger positions are turned back by -rotation into the box's own axes, so the drag is
	 * measured along its width and height in whole pixels. The larger component drives the change,
	 * and the other is derived to keep the aspect ratio. Each side moves outward by it, so width
	 * grows by twice dx. A 100x50 box with delta (10, 2) gets dy 5 and becomes 120x60.
	 */
	protected void resizeTo(float x, float y) {
		PointF p0 = rotatePoint(x, y, -rotation, center.x, center.y);
		PointF p1 = rotatePoint(lastTouch.x, lastTouch.y, -rotation, center.x,
				center.y);
		float dx = p0.x - p1.x;
		float dy = p0.y - p1.y;
		float absDX = Math.abs(dx);
		float absDY = Math.abs(dy);
		if (absDX > absDY) {
			dy = bounds.height() * absDX / bounds.width();
			if (dx < 0f) {
				dy = -dy;
			}
		} else {
			dx = bounds.width() * absDY / bounds.height();
			if (dy < 0f) {
				dx = -dx;
			}
		}
		RectF newRect = new RectF(bounds.left - dx, bounds.top - dy,
				bounds.right + dx, bounds.bottom + dy);
		// Both sides must stay strictly between minSize and maxSize. A step that would cross
		// either limit is dropped whole rather than clamped.
		if (newRect.width() < maxSize && newRect.height() < maxSize
				&& newRect.width() > minSize && newRect.height() > minSize) {
			bounds.set(newRect);
		}
	}

	/**
	 * Replaces the limit, clamps the current center into it on each axis, then re-centres the box
	 * there. The box itself may still overhang the limit.
	 */
	public void fitToLimit(RectF limit) {
		limitRect.set(limit);
		float newLeft = center.x;
		float newTop = center.y;
		if (newLeft < limitRect.left) {
			newLeft = limitRect.left;
		}
		if (newLeft > limitRect.right) {
			newLeft = limitRect.right;
		}
		if (newTop < limitRect.top) {
			newTop = limitRect.top;
		}
		if (newTop > limitRect.bottom) {
			newTop = limitRect.bottom;
		}
		centerBoxAt(newLeft, newTop);
		updateCorners();
	}

	/**
	 * Leaves an unset range alone, caps endFrame at frameCount and pulls startFrame down to it.
	 * Start 40 and end 50 with 30 frames become 30 to 30.
	 */
	protected void clampRange(int frameCount) {
		if (startFrame == -1 || endFrame == -1) {
			return;
		}
		if (endFrame > frameCount) {
			endFrame = frameCount;
		}
		if (startFrame > endFrame) {
			startFrame = endFrame;
		}
	}

	public void setBounds(RectF rect) {
		bounds.set(rect);
		updateCorners();
	}

	/**
	 * Centers content of the given size in contentRect, its longer side half the rect's shorter
	 * side (kept inside the resize limits), and lets it move within contentRect.
	 */
	protected void placeContent(RectF contentRect, int width, int height) {
		setLimitRect(contentRect);
		// The ±1 keeps the longer side strictly inside the limits resizeTo checks. At density 1, a
		// 400x300 rect gives side min(249, 150) = 150, and 200x100 content becomes 150x75.
		float side = Math.max(minSize + 1, Math.min(maxSize - 1,
				Math.min(contentRect.width(), contentRect.height()) / 2));
		float halfW = width * side / Math.max(width, height) / 2;
		float halfH = height * side / Math.max(width, height) / 2;
		setBounds(new RectF(contentRect.centerX() - halfW, contentRect.centerY() - halfH,
				contentRect.centerX() + halfW, contentRect.centerY() + halfH));
	}

	/**
	 * Re-fetches all four images from bitmapProvider each time, using the pressed variant only for
	 * the handle named by touchMode.
	 */
	protected void updateHandles(int touchMode) {
		switch (touchMode) {
		case TOUCH_MODE_TOP_LEFT_HIT:
			topLeftBitmap = bitmapProvider.getRemovePressBitmap();
			topRightBitmap = bitmapProvider.getRotateBitmap();
			bottomLeftBitmap = this.bitmapProvider.getEditBitmap();
			bottomRightBitmap = this.bitmapProvider.getHandleBitmap();
			break;
		case TOUCH_MODE_TOP_RIGHT_HIT:
			topLeftBitmap = bitmapProvider.getRemoveBitmap();
			topRightBitmap = bitmapProvider.getRotatePressBitmap();
			bottomLeftBitmap = this.bitmapProvider.getEditBitmap();
			bottomRightBitmap = this.bitmapProvider.getHandleBitmap();
			break;
		case TOUCH_MODE_BOTTOM_RIGHT_HIT:
			topLeftBitmap = bitmapProvider.getRemoveBitmap();
			topRightBitmap = bitmapProvider.getRotateBitmap();
			bottomLeftBitmap = this.bitmapProvider.getEditBitmap();
			bottomRightBitmap = this.bitmapProvider.getHandlePressBitmap();
			break;
		case TOUCH_MODE_BOTTOM_LEFT_HIT:
			topLeftBitmap = bitmapProvider.getRemoveBitmap();
			topRightBitmap = bitmapProvider.getRotateBitmap();
			bottomLeftBitmap = this.bitmapProvider.getEditPressBitmap();
			bottomRightBitmap = this.bitmapProvider.getHandleBitmap();
			break;
		default:
			topLeftBitmap = bitmapProvider.getRemoveBitmap();
			topRightBitmap = bitmapProvider.getRotateBitmap();
			bottomLeftBitmap = this.bitmapProvider.getEditBitmap();
			bottomRightBitmap = this.bitmapProvider.getHandleBitmap();
			break;
		}
	}

	public void onDetach() {

	}

	protected boolean isTopLeftMode() {
		return touchMode == TOUCH_MODE_TOP_LEFT_HIT;
	}

	protected boolean isBottomLeftMode() {
		return touchMode == TOUCH_MODE_BOTTOM_LEFT_HIT;
	}

	/**
	 * Both ends are inclusive, so a range 5..8 shows frames 5 and 8.
	 */
	protected boolean isVisibleAt(int frame) {
		return ((startFrame == -1 && endFrame == -1) || (startFrame <= frame && endFrame >= frame));
	}

	public int getStartFrame() {
		return startFrame;
	}

	public int getEndFrame() {
		return endFrame;
	}

	public Bitmap getBitmap() {
		return contentBitmap;
	}

	/** False when the content could not be loaded or drawn. */
	public boolean hasBitmap() {
		return contentBitmap != null;
	}

	/**
	 * TOUCH_MODE_UP is not TOUCH_MODE_NONE, so after release the outline and normal handles stay
	 * drawn until resetTouchMode.
	 */
	protected void finishTouch() {
		touchMode = TOUCH_MODE_UP;
		updateCorners();
		updateHandles(touchMode);

	}

	/**
	 * Recycles the content bitmap and nulls all drawing and geometry state. drawContent then
	 * returns at once, but most other methods dereference these fields and must not run
	 * afterwards.
	 */
	protected void release() {
		if (contentBitmap != null && !contentBitmap.isRecycled()) {
			contentBitmap.recycle();
		}
		contentBitmap = null;
		bounds = null;
		limitRect = null;
		topLeftBitmap = null;
		topRightBitmap = null;
		bottomLeftBitmap = null;
		bottomRightBitmap = null;
		bitmapPaint = null;
		borderPaint = null;
		cornerTopLeft = null;
		cornerTopRight = null;
		cornerBottomLeft = null;
		cornerBottomRight = null;
		center = null;
		rotateStart = null;
		rotateTouch = null;
		lastTouch = null;
	}

}
