/*
 * Callbacks sent by the detectors: drag deltas, a fling's end point and velocity, and pinch scale
 * with its focus point.
 */
package com.pelteto.gifmaker.gifcreator.view.gesture;

public interface GestureListener {
    public void onDrag(float dx, float dy);

    public void onFling(float startX, float startY, float velocityX,
			float velocityY);

	public void onScale(float scaleFactor, float x, float y);
}
