/*
 * An ImageView that draws a movable, resizable crop rectangle over its image and converts it to
 * output pixel coordinates. setupCrop must run first: it loads paints and density-scaled sizes,
 * centers cropRect, and records imageRect, the bounds that every later edit is clamped to.
 * onTouchEvent picks a touch mode with hitTest on finger down and passes each move to handleDrag.
 * handleDrag edits cropRect so that it stays inside imageRect, keeps each side at least
 * minCropSize, and stays no longer than 16:9 in either orientation through adjustToAspect. onDraw
 * dims everything outside cropRect and draws the border, the thirds guides and four edge handles,
 * and getFinalCrop scales cropRect into outputWidth by outputHeight coordinates.
 */
package com.pelteto.gifmaker.gifcreator.view.crop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.Logger;

public class CropVideoView extends ImageView {

	// touch modes: which handle is grabbed, moving the whole rect, or idle
	private static final int HANDLE_TOP = 1;
	private static final int HANDLE_BOTTOM = 2;
	private static final int HANDLE_LEFT = 3;
	private static final int HANDLE_RIGHT = 4;
	private static final int DRAG = 5;
	private static final int NONE = 6;

	// largest allowed ratio between the long and the short side of the crop
	private static final float ASPECT_RATIO = 16.0f / 9.0f;

	/**
	 * Defaults in pixels. initResources replaces them with density-scaled values, and because they
	 * are static the new values apply to every instance.
	 */
	private static float handleMargin = 20.0f;
	private static float touchTolerance = 40.0f;
	private static float edgeInset = 20.0f;

	private Context context;
	private RectF cropRect;
	private RectF imageRect;
	private PointF touchStart;
	private PointF dragStart;
	private int cropWidth;
	private int cropHeight;
	private int touchMode;
	private int viewWidth;
	private int viewHeight;
	private int outputWidth;
	private int outputHeight;
	private Paint borderPaint;
	private Paint guidePaint;
	private Paint overlayPaint;
	private Paint iconPaint;
	private Bitmap cropIcon;
	private Bitmap cropIconPressed;
	private float iconRadius;

	/**
	 * Smallest crop side in pixels; initResources sets it to 66 dp, which is 198 px at density 3.
	 */
	private static int minCropSize = 200;

	/**
	 * A touchMode of 0 matches none of the mode constants, and setupCrop later sets NONE; until
	 * then cropRect is null, so onDraw and onTouchEvent do nothing.
	 */
	public CropVideoView(Context context) {
		super(context);
		touchMode = 0;
		cropWidth = 0;
		cropHeight = 0;
		this.context = context;
	}

	public CropVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchMode = 0;
		cropWidth = 0;
		cropHeight = 0;
		this.context = context;
	}

	public CropVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchMode = 0;
		cropWidth = 0;
		cropHeight = 0;
		this.context = context;
	}

	/**
	 * Returns the long side divided by the short side, so the result is 1 or more and doesn't
	 * depend on orientation: 320 by 180 and 180 by 320 both give about 1.78. A zero side gives
	 * infinity, and two zero sides give NaN.
	 */
	public float getAspectRatio(RectF rectF) {
		float widthToHeight = rectF.width() / rectF.height();
		float heightToWidth = rectF.height() / rectF.width();
		if (widthToHeight > heightToWidth) {
			return widthToHeight;
		}
		return heightToWidth;
	}

	/**
	 * Returns a copy of cropRect with a third cut off each end of one axis, so its stroked edges
	 * are the two thirds lines. With column true, a crop from 0 to 300 wide keeps 100 to 200.
	 */
	public RectF getGuideRect(boolean column) {
		RectF rectF;
		if (column) {
			rectF = new RectF(cropRect);
			float width = rectF.width() / 3.0f;
			rectF.left += width;
			rectF.right -= width;
			return rectF;
		}
		rectF = new RectF(cropRect);
		float height = rectF.height() / 3.0f;
		rectF.top += height;
		rectF.bottom -= height;
		return rectF;
	}

	/**
	 * Centers a cropWidth by cropHeight rect in the view. A 1000 by 600 view with an 800 by 400
	 * crop gives left 100, top 100.
	 */
	public void centerCropRect() {
		float top = (viewHeight - cropHeight) / 2.0F;
		float left = (viewWidth - cropWidth) / 2.0F;
		cropRect = new RectF(left, top, left + cropWidth, top
				+ cropHeight);
		// imageRect is taken from the crop before any aspect trim, so the image bounds equal the
		// requested cropWidth by cropHeight.
		imageRect = new RectF(cropRect);
		// The boolean result is ignored here. An 800 by 400 start has ratio 2, so its width is
		// trimmed by 800 - 400 * 16/9 ≈ 88.9, about 44.4 from each side.
		adjustToAspect(cropRect, false);
	}

	/**
	 * Applies a move event to the current touch mode.
	 */
	public void handleDrag(float x, float y) {
		RectF newRect = new RectF(cropRect);
		switch (touchMode) {
		case HANDLE_LEFT:
			// hitTest stores touchStart on finger down. The handle stays still until the finger
			// has moved touchTolerance along its axis; after that touchStart is cleared, and every
			// later move applies.
			if ((this.touchStart == null)
					|| (Math.abs(this.touchStart.x - x) >= touchTolerance)) {
				this.touchStart = null;
				float edge = x;
				// Within edgeInset of the image edge, the crop edge snaps to it. Otherwise the
				// crop edge is kept at least minCropSize from the opposite crop edge.
				if (x < this.imageRect.left + edgeInset) {
					edge = this.imageRect.left;
				} else if (x > this.cropRect.right - minCropSize) {
					edge = this.cropRect.right - minCropSize;
				}
				newRect.left = edge;
				// When the edge moved outward, growFill asks adjustToAspect to widen the other
				// axis; when it moved inward, the now longer axis is trimmed instead.
				boolean growFill = this.cropRect.left > newRect.left;
				// On success newRect replaces the crop. Otherwise the resize is dropped, and the
				// same gesture carries on as a move of the whole crop, starting at this point.
				if (adjustToAspect(newRect, growFill)) {
					cropRect.set(newRect);
					break;
				}
				touchMode = DRAG;
				dragStart = new PointF(x, y);
			}
			break;
		case HANDLE_TOP:
			if ((this.touchStart == null)
					|| (Math.abs(this.touchStart.y - y) >= touchTolerance)) {
				this.touchStart = null;
				float edge = y;
				if (y < this.imageRect.top + edgeInset) {
					edge = this.imageRect.top;
				} else if (y > this.cropRect.bottom - minCropSize) {
					edge = this.cropRect.bottom - minCropSize;
				}
				newRect.top = edge;
				boolean growFill = this.cropRect.top > newRect.top;
				if (adjustToAspect(newRect, growFill)) {
					cropRect.set(newRect);
					break;
				}
				touchMode = DRAG;
				dragStart = new PointF(x, y);
			}
			break;
		case HANDLE_RIGHT:
			if ((this.touchStart == null)
					|| (Math.abs(this.touchStart.x - x) >= touchTolerance)) {
				this.touchStart = null;
				float edge = x;
				if (x > this.imageRect.right - edgeInset) {
					edge = this.imageRect.right;
				} else if (x < this.cropRect.left + minCropSize) {
					edge = this.cropRect.left + minCropSize;
				}
				newRect.right = edge;
				boolean growFill = this.cropRect.right < newRect.right;
				if (adjustToAspect(newRect, growFill)) {
					cropRect.set(newRect);
					break;
				}
				touchMode = DRAG;
				dragStart = new PointF(x, y);
			}
			break;
		case HANDLE_BOTTOM:
			if ((this.touchStart == null)
					|| (Math.abs(this.touchStart.y - y) >= touchTolerance)) {
				this.touchStart = null;
				float edge = y;
				if (y > this.imageRect.bottom - edgeInset) {
					edge = this.imageRect.bottom;
				} else if (y < this.cropRect.top + minCropSize) {
					edge = this.cropRect.top + minCropSize;
				}
				newRect.bottom = edge;
				boolean growFill = this.cropRect.bottom < newRect.bottom;
				if (adjustToAspect(newRect, growFill)) {
					cropRect.set(newRect);
					break;
				}
				touchMode = DRAG;
				dragStart = new PointF(x, y);
			}
			break;
		case DRAG:
			touchStart = null;
			// The offset is measured from the last applied point. For example, a dx of 50 with
			// only 30 px of room makes the clamp below stop the right edge at imageRect.right.
			float dx = x - dragStart.x;
			float dy = y - dragStart.y;
			newRect.left = (dx + cropRect.left);
			newRect.top = (dy + cropRect.top);
			newRect.right = (newRect.left + cropRect.width());
			newRect.bottom = (newRect.top + cropRect.height());
			if (newRect.left < imageRect.left) {
				newRect.left = imageRect.left;
				newRect.right = (newRect.left + cropRect.width());
			}
			if (newRect.right > imageRect.right) {
				newRect.right = imageRect.right;
				newRect.left = (newRect.right - cropRect.width());
			}
			if (newRect.top < imageRect.top) {
				newRect.top = imageRect.top;
				newRect.bottom = (newRect.top + cropRect.height());
			}
			if (newRect.bottom > imageRect.bottom) {
				newRect.bottom = imageRect.bottom;
				newRect.top = (newRect.bottom - cropRect.height());
			}
			// The clamps keep the size, so a crop bigger than imageRect on some axis can't fit and
			// the move is skipped. dragStart advances only on an applied move, so skipped motion
			// is added to the next one.
			if (imageRect.contains(newRect)) {
				cropRect.set(newRect);
				dragStart.set(x, y);
			}
			break;
		default:

			break;
		}

		this.invalidate();
	}

	/**
	 * Must run before touches or getFinalCrop. bitmapWidth and bitmapHeight become the area the
	 * crop is centered in, and initResources has to come before centerCropRect because
	 * adjustToAspect reads minCropSize.
	 */
	public void setupCrop(int cropWidth, int cropHeight, int bitmapWidth,
			int bitmapHeight, int outputWidth, int outputHeight) {
		this.cropHeight = cropHeight;
		this.cropWidth = cropWidth;
		viewWidth = bitmapWidth;
		viewHeight = bitmapHeight;
		initResources();
		centerCropRect();
		this.outputWidth = outputWidth;
		this.outputHeight = outputHeight;
		touchMode = NONE;
		invalidate();
	}

	/**
	 * Brings rectF in place to at most 16:9 around its center: it grows the short side when
	 * growFill is set and trims the long side otherwise. It then returns whether each side is at
	 * least minCropSize and the rect lies inside imageRect. A rect already within the ratio
	 * returns true without those checks. For example, growFill on 400 by 200 gives hdiff = 400 /
	 * (16/9) - 200 = 25, so top and bottom each move out by 12.5.
	 */
	public boolean adjustToAspect(RectF rectF, boolean growFill) {
		if (getAspectRatio(rectF) > ASPECT_RATIO) {
			float oldWidth = rectF.width();
			float oldHeight = rectF.height();
			if (growFill) {
				if (oldWidth > oldHeight) {
					float hdiff = (oldWidth / ASPECT_RATIO)
							- oldHeight;
					rectF.top -= hdiff / 2;
					rectF.bottom += hdiff / 2;
				} else {
					float wdiff = (oldHeight / ASPECT_RATIO)
							- oldWidth;
					rectF.left -= wdiff / 2;
					rectF.right += wdiff / 2;
				}
			} else {
				if (oldWidth > oldHeight) {
					float wdiff = oldWidth - (oldHeight * ASPECT_RATIO);
					rectF.left += wdiff / 2;
					rectF.right -= wdiff / 2;
				} else {
					float hdiff = oldHeight - (oldWidth * ASPECT_RATIO);
					rectF.top += hdiff / 2;
					rectF.bottom -= hdiff / 2;
				}
			}

			// rectF keeps its changes even when false is returned; callers pass a copy and drop it
			// on failure.
			if (rectF.width() < minCropSize || rectF.height() < minCropSize) {
				return false;
			}
			if ((rectF.top >= this.imageRect.top)
					&& (rectF.bottom <= this.imageRect.bottom)
					&& (rectF.left >= this.imageRect.left)
					&& (rectF.right <= this.imageRect.right)) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Records touchStart and picks a mode from bands around cropRect, each reaching iconRadius
	 * plus handleMargin on both sides of an edge. Bands are checked in the order top, bottom,
	 * left, right, then the inner area for DRAG. Each band's ends are cut back by the same margin,
	 * so a touch near a corner matches no band and gives NONE.
	 */
	public int hitTest(float x, float y) {
		touchStart = new PointF(x, y);

		int retVal;

		if ((x > cropRect.left + iconRadius + handleMargin
				&& x < cropRect.left + cropRect.width() - iconRadius
						- handleMargin
				&& y > cropRect.top - iconRadius - handleMargin && y < cropRect.top
				+ iconRadius + handleMargin)) {
			retVal = HANDLE_TOP;
		} else if ((x > cropRect.left + iconRadius + handleMargin
				&& x < cropRect.left + cropRect.width() - iconRadius
						- handleMargin
				&& y > cropRect.bottom - iconRadius - handleMargin && y < cropRect.bottom
				+ iconRadius + handleMargin)) {
			retVal = HANDLE_BOTTOM;
		} else if ((x > cropRect.left - iconRadius - handleMargin
				&& x < cropRect.left + iconRadius + handleMargin
				&& y > cropRect.top + iconRadius + handleMargin && y < cropRect.top
				+ cropRect.height() - iconRadius - handleMargin)) {
			retVal = HANDLE_LEFT;
		} else if ((x > cropRect.right - iconRadius - handleMargin
				&& x < cropRect.right + iconRadius + handleMargin
				&& y > cropRect.top + iconRadius + handleMargin && y < cropRect.top
				+ cropRect.height() - iconRadius - handleMargin)) {
			retVal = HANDLE_RIGHT;
		} else if (x > cropRect.left + iconRadius + handleMargin
				&& x < cropRect.right - iconRadius - handleMargin
				&& y > cropRect.top + iconRadius + handleMargin && y < cropRect.bottom
				- iconRadius - handleMargin) {
			// Gives the first DRAG move a reference point.
			dragStart = new PointF(x, y);
			retVal = DRAG;
		}else{
			retVal = NONE;
		}

		return retVal;
	}

	public void initResources() {

		Resources res = this.context.getResources();
		// border
		borderPaint = new Paint();
		borderPaint.setStrokeWidth(res.getDisplayMetrics().density * 1.f);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.WHITE);
		borderPaint.setFilterBitmap(true);

		// guide
		guidePaint = new Paint();
		guidePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density * 1.f);
		guidePaint.setStyle(Paint.Style.STROKE);
		guidePaint.setColor(0xFFFAFAFA);
		guidePaint.setShadowLayer(1.f, 0, 1.f, 0x33000000);
		guidePaint.setFilterBitmap(true);

		// overlay
		overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		overlayPaint.setStyle(Paint.Style.FILL);
		// CLEAR sets the crop area of onDraw's layer to transparent, cutting the crop window out of
		// the dark fill.
		overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		// icon
		iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		iconPaint.setFilterBitmap(true);
		cropIcon = AppUtils.drawableToBitmap(res
				.getDrawable(R.drawable.icon_crop));
		cropIconPressed = AppUtils.drawableToBitmap(res
				.getDrawable(R.drawable.icon_crop_press));

		// At density 2 this gives handleMargin and touchTolerance 20 px, edgeInset 14 px and
		// minCropSize 132 px.
		handleMargin = 10 * res.getDisplayMetrics().density;
		minCropSize = (int) (66 * res.getDisplayMetrics().density);
		touchTolerance = 10 * res.getDisplayMetrics().density;
		edgeInset = 7 * res.getDisplayMetrics().density;
		// Half the icon width; the handles are drawn centered on the edge midpoints, and hitTest
		// widens its bands by this radius.
		iconRadius = cropIcon.getWidth() / 2.f;
	}

	/**
	 * Maps cropRect from view coordinates, relative to imageRect, into output pixels, scaling each
	 * axis on its own. For example, with imageRect 800 wide and outputWidth 1600, a crop left 100
	 * px into the image becomes 200.
	 */
	public RectF getFinalCrop() {
		RectF finalCrop = new RectF();
		float scaleX = outputWidth / imageRect.width();
		float scaleY = outputHeight / imageRect.height();
		finalCrop.left = ((cropRect.left - imageRect.left) * scaleX);
		finalCrop.top = ((cropRect.top - imageRect.top) * scaleY);
		finalCrop.right = ((cropRect.right - imageRect.left) * scaleX);
		finalCrop.bottom = ((cropRect.bottom - imageRect.top) * scaleY);
		return finalCrop;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (cropRect != null) {
			// A layer of its own, so the CLEAR below cuts the dim fill only, not what lies beneath.
			canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);

			// The dim is lighter while a handle or drag is active.
			if (touchMode != NONE) {
				canvas.drawColor(0xA9000000);
			} else {
				canvas.drawColor(0xC9000000);
			}

			canvas.drawRect(cropRect, overlayPaint);

			canvas.drawRect(cropRect, borderPaint);

			// Guides appear only while an edge handle is being pulled.
			if (!(touchMode == NONE || touchMode == DRAG)) {
				// draw guide
				canvas.drawRect(getGuideRect(false), guidePaint);
				canvas.drawRect(getGuideRect(true), guidePaint);
			}

			// draw icon
			if (cropIcon != null && cropIconPressed != null) {
				// Each handle is centered on the midpoint of its edge, and the grabbed one uses
				// the pressed icon.
				if (touchMode == HANDLE_TOP) {
					canvas.drawBitmap(cropIconPressed, cropRect.left
							+ (cropRect.width() / 2.f) - iconRadius, cropRect.top
							- iconRadius, iconPaint);
				} else {
					canvas.drawBitmap(cropIcon, cropRect.left
							+ (cropRect.width() / 2.f) - iconRadius, cropRect.top
							- iconRadius, iconPaint);
				}

				if (touchMode == HANDLE_BOTTOM) {
					canvas.drawBitmap(cropIconPressed, cropRect.left
							+ (cropRect.width() / 2.f) - iconRadius, cropRect.bottom
							- iconRadius, iconPaint);
				} else {
					canvas.drawBitmap(cropIcon, cropRect.left
							+ (cropRect.width() / 2.f) - iconRadius, cropRect.bottom
							- iconRadius, iconPaint);
				}

				if (touchMode == HANDLE_LEFT) {
					canvas.drawBitmap(cropIconPressed, cropRect.left
							- iconRadius, cropRect.top + (cropRect.height() / 2.f)
							- iconRadius, iconPaint);
				} else {
					canvas.drawBitmap(cropIcon, cropRect.left - iconRadius,
							cropRect.top + (cropRect.height() / 2.f) - iconRadius,
							iconPaint);
				}

				if (touchMode == HANDLE_RIGHT) {
					canvas.drawBitmap(cropIconPressed, cropRect.right
							- iconRadius, cropRect.top + (cropRect.height() / 2.f)
							- iconRadius, iconPaint);
				} else {
					canvas.drawBitmap(cropIcon, cropRect.right - iconRadius,
							cropRect.top + (cropRect.height() / 2.f) - iconRadius,
							iconPaint);
				}
			}

			// Pops the saveLayer, compositing the dimmed layer with its crop window cut out onto
			// the image.
			canvas.restore();
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Before setupCrop there is no crop to grab.
		if (cropRect == null) {
			return false;
		}

		// getAction is compared unmasked, so only these single-pointer actions match; any other
		// action only redraws.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchMode = hitTest(x, y);
			Logger.logDebug("dev.crop", "onTouchEvent " + x +","+y+", "+touchMode);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touchMode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			handleDrag(x, y);
			break;
		}
		invalidate();
		// Returning true makes the view receive the rest of the gesture after ACTION_DOWN.
		return true;
	}

}
