/*
 * Adds pinch scaling on top of multi-pointer dragging. Each event goes first to a platform
 * ScaleGestureDetector, whose scale callbacks reach listener.onScale with the focus point, and
 * then to the drag and fling logic. isScaling reports whether a pinch is in progress.
 */
package com.pelteto.gifmaker.gifcreator.view.gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

@TargetApi(Build.VERSION_CODES.FROYO)
public class ScalingGestureDetector extends MultiPointerGestureDetector {
	protected final ScaleGestureDetector scaleDetector;

	public ScalingGestureDetector(Context context) {
		super(context);
		ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scaleFactor = detector.getScaleFactor();

                // Non-finite factors are dropped; returning false makes the detector keep
                // measuring from its previous span.
                if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor))
					return false;

                listener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
				return true;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
			}
		};

        scaleDetector = new ScaleGestureDetector(context, scaleListener);
	}

	@Override
	public boolean isScaling() {
		return scaleDetector.isInProgress();
	}

    @Override
	public boolean onTouchEvent(MotionEvent ev) {
        try {
        	scaleDetector.onTouchEvent(ev);
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException ignored){}

        return true;
    }
}
