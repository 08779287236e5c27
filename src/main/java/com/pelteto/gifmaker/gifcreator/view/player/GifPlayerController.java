/*
 * Handles touch on an ImageView showing a picture. Drags, pinches and flings change a zoom matrix
 * laid over a base matrix that fits the drawable to the view, and applyMatrix recentres or clamps
 * the result before setting the view's image matrix. onTouch feeds each event to a tap detector,
 * which reports single taps to the listener, and to a drag-and-scale detector whose callbacks
 * return through onDrag, onScale and onFling. A fling runs as a runnable posted on each animation
 * frame until its scroller stops. update needs the controller enabled and a drawable set; size
 * changes rerun it, and cleanup detaches from the view.
 */
package com.pelteto.gifmaker.gifcreator.view.player;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

import com.pelteto.gifmaker.gifcreator.view.gesture.GestureDetector2;
import com.pelteto.gifmaker.gifcreator.view.gesture.GestureDetectorFactory;
import com.pelteto.gifmaker.gifcreator.view.gesture.GestureListener;
import com.pelteto.gifmaker.gifcreator.view.scroller.FlingScroller;
import com.pelteto.gifmaker.gifcreator.view.scroller.IcsOverScrollerAdapter;
import com.pelteto.gifmaker.gifcreator.view.scroller.OverScrollerAdapter;
import com.pelteto.gifmaker.gifcreator.view.scroller.ScrollerAdapter;

/**
 * Touch controller of the viewer's picture: pinch zoom, drag and fling through the image matrix,
 * and single taps reported to the listener. It does nothing while disabled or without a drawable.
 */
public class GifPlayerController implements View.OnTouchListener, View.OnLayoutChangeListener, GestureListener {

	public interface GifPlayerListener {
		void onTap(View view, float x, float y);

		void onTapEnd();
	}

	/**
	 * The highest zoom over the fitted size; onScale also keeps the zoom at 1 or above, so the
	 * picture never shrinks below its fit.
	 */
	private static final float MAX_SCALE = 3f;

	private ImageView imageView;
	private GifPlayerListener listener;
	private boolean enabled;
	private final GestureDetector2 dragDetector;
	private final GestureDetector tapDetector;
	// The drawable fitted into the view, then the user's zoom and pan on top of it.
	private final Matrix baseMatrix = new Matrix();
	private final Matrix zoomMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final RectF displayRect = new RectF();
	/**
	 * The running fling, if any; cancelFling finishes its scroller, so the next run returns
	 * without reposting.
	 */
	private FlingRunnable fling;

	public GifPlayerController(ImageView imageView) {
		this.imageView = imageView;
		Context context = imageView.getContext();
		dragDetector = GestureDetectorFactory.create(context, this);
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (listener != null && GifPlayerController.this.imageView != null)
					listener.onTap(GifPlayerController.this.imageView, e.getX(), e.getY());
				return true;
			}
		});
		imageView.setOnTouchListener(this);
		imageView.addOnLayoutChangeListener(this);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setListener(GifPlayerListener listener) {
		this.listener = listener;
	}

	/**
	 * Fits the current drawable into the view and drops any zoom. Runs again when the view's size
	 * changes, so a call before layout takes effect once the view is measured.
	 */
	public void update() {
		if (imageView == null || !enabled)
			return;
		Drawable d = imageView.getDrawable();
		if (d == null || imageView.getWidth() == 0 || imageView.getHeight() == 0)
			return;
		cancelFling();
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		// ScaleToFit.CENTER scales uniformly to fit inside the view and centres: a 400 by 200
		// drawable in a 200 by 200 view becomes 200 by 100, with 50 px above and below.
		baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, imageView.getWidth(), imageView.getHeight()), Matrix.ScaleToFit.CENTER);
		// Dropping pan and scale here makes getScale read 1 afterwards.
		zoomMatrix.reset();
		applyMatrix();
	}

	public void cleanup() {
		cancelFling();
		if (imageView != null) {
			imageView.setOnTouchListener(null);
			imageView.removeOnLayoutChangeListener(this);
			imageView = null;
		}
		listener = null;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
			int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Only a change of size refits, so a view that moves without resizing keeps its zoom.
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
			update();
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Returning false leaves touches to the view's normal handling when there is nothing to
		// control.
		if (!enabled || imageView == null || imageView.getDrawable() == null)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			cancelFling();
			// The pager waits until onDrag reaches the picture's side edge, so a pinch stays here.
			ViewParent parent = v.getParent();
			if (parent != null)
				parent.requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (listener != null)
				listener.onTapEnd();
			break;
		}
		// Both detectors see every event, so taps and drags or pinches are recognised from the
		// same stream.
		tapDetector.onTouchEvent(ev);
		dragDetector.onTouchEvent(ev);
		return true;
	}

	@Override
	public void onDrag(float dx, float dy) {
		// Pans are ignored while a pinch is in progress, leaving onScale alone to move the
		// picture.
		if (imageView == null || dragDetector.isScaling())
			return;
		zoomMatrix.postTranslate(dx, dy);
		applyMatrix();
		RectF r = getDisplayRect();
		ViewParent parent = imageView.getParent();
		// Past the picture's side edge the drag turns the page instead.
		if (parent != null && ((dx >= 1f && r.left >= -0.5f)
				|| (dx <= -1f && r.right <= imageView.getWidth() + 0.5f)))
			parent.requestDisallowInterceptTouchEvent(false);
	}

	@Override
	public void onFling(float startX, float startY, float velocityX, float velocityY) {
		// An unzoomed picture already fits the view, so there is nothing to fling across.
		if (imageView == null || getScale() <= 1f)
			return;
		fling = new FlingRunnable(imageView.getContext(), (int) velocityX, (int) velocityY);
		imageView.postOnAnimation(fling);
	}

	@Override
	public void onScale(float scaleFactor, float x, float y) {
		if (imageView == null)
			return;
		float scale = getScale();
		// Clamps the product, then scales by the ratio: at scale 2.5 a factor of 1.5 gives target
		// 3, so the post-scale is 1.2 around the focal point.
		float target = Math.max(1f, Math.min(MAX_SCALE, scale * scaleFactor));
		zoomMatrix.postScale(target / scale, target / scale, x, y);
		applyMatrix();
	}

	private float getScale() {
		float[] values = new float[9];
		zoomMatrix.getValues(values);
		// The zoom matrix only ever receives equal x and y scales and translations, so its x scale
		// is the zoom level.
		return values[Matrix.MSCALE_X];
	}

	private RectF getDisplayRect() {
		Drawable d = imageView.getDrawable();
		// Rebuilds drawMatrix from both matrices on each call, so applyMatrix can pass it straight
		// to the view.
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(zoomMatrix);
		displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		drawMatrix.mapRect(displayRect);
		return displayRect;
	}

	/**
	 * Centres a picture smaller than the view and keeps a larger one covering it, then shows it.
	 */
	private void applyMatrix() {
		if (imageView.getDrawable() == null)
			return;
		RectF r = getDisplayRect();
		float w = imageView.getWidth(), h = imageView.getHeight();
		// A picture narrower than the view is centred. A wider one has any gap pulled closed: a
		// left edge at 30 shifts by -30, and a right edge ending at w - 20 shifts by 20.
		float dx = r.width() <= w ? (w - r.width()) / 2 - r.left
				: r.left > 0 ? -r.left : r.right < w ? w - r.right : 0;
		float dy = r.height() <= h ? (h - r.height()) / 2 - r.top
				: r.top > 0 ? -r.top : r.bottom < h ? h - r.bottom : 0;
		zoomMatrix.postTranslate(dx, dy);
		// Called again only to refresh drawMatrix with the corrected zoom before it is set on the
		// view.
		getDisplayRect();
		imageView.setImageMatrix(drawMatrix);
	}

	private void cancelFling() {
		if (fling != null) {
			fling.scroller.forceFinished(true);
			fling = null;
		}
	}

	/**
	 * Scroll positions count from the picture's left and top edges to the view's.
	 */
	private class FlingRunnable implements Runnable {
		final FlingScroller scroller;
		private int currX, currY;

		FlingRunnable(Context context, int velocityX, int velocityY) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
				scroller = new ScrollerAdapter(context);
			else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				scroller = new OverScrollerAdapter(context);
			else
				scroller = new IcsOverScrollerAdapter(context);
			RectF r = getDisplayRect();
			// The scroll range is how far the picture overhangs the view: an 800 px wide picture
			// in a 500 px view gives maxX 300. currX is the part hidden to the left, clamped into
			// that range.
			int maxX = Math.max(0, Math.round(r.width() - imageView.getWidth()));
			int maxY = Math.max(0, Math.round(r.height() - imageView.getHeight()));
			currX = Math.min(maxX, Math.max(0, Math.round(-r.left)));
			currY = Math.min(maxY, Math.max(0, Math.round(-r.top)));
			scroller.fling(currX, currY, velocityX, velocityY, 0, maxX, 0, maxY, 0, 0);
		}

		@Override
		public void run() {
			if (imageView == null || scroller.isFinished() || !scroller.computeScrollOffset())
				return;
			int x = scroller.getCurrX(), y = scroller.getCurrY();
			// A larger scroll offset means more of the picture hidden on the left, so each change
			// in offset becomes an opposite pan, which applyMatrix then clamps.
			zoomMatrix.postTranslate(currX - x, currY - y);
			applyMatrix();
			currX = x;
			currY = y;
			// Reposts itself for the next frame until the scroller finishes or cleanup clears the
			// view.
			imageView.postOnAnimation(this);
		}
	}
}
