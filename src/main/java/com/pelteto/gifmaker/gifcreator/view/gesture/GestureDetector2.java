/*
 * Contract for the touch detectors: feed them events, ask whether a drag or pinch is under way,
 * and register the listener that receives callbacks.
 */
package com.pelteto.gifmaker.gifcreator.view.gesture;

import android.view.MotionEvent;

public interface GestureDetector2 {
	public boolean onTouchEvent(MotionEvent ev);

	public boolean isScaling();

	public boolean isDragging();

	void setOnGestureListener(GestureListener listener);
}
