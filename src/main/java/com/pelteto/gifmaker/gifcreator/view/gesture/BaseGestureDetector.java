/*
 * Turns raw touch events for one pointer into drag and fling callbacks. A drag starts only once
 * the finger has moved touchSlop from the down point; from then on each move reports its delta
 * through onDrag and advances lastX/lastY. On up, a drag whose tracked velocity reaches the
 * platform minimum is reported through onFling. Subclasses override getX and getY to follow
 * another pointer, and a listener must be set before moves arrive.
 */
package com.pelteto.gifmaker.gifcreator.view.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.pelteto.gifmaker.gifcreator.util.Logger;

public class BaseGestureDetector implements GestureDetector2 {
	protected GestureListener listener;

    /**
     * Last reported point; until dragging starts it stays at the down point.
     */
    float lastX, lastY;

    @Override
    public boolean isDragging() {
        return dragging;
    }

    private boolean dragging;
    private VelocityTracker velocityTracker;

    final float touchSlop;
    final float minFlingVelocity;

    public BaseGestureDetector(Context context) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();
    }

    float getX(MotionEvent e) {
        // no support for multiple pointers
        return e.getX();
    }
    
    @Override
    public void setOnGestureListener(GestureListener listener) {
		this.listener = listener;
	}

    float getY(MotionEvent e) {
        // no support for multiple pointers
        return e.getY();
    }

    @Override
    public boolean isScaling() {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Each down gets a new tracker, which records the down event and only the moves
                // made while dragging.
                velocityTracker = VelocityTracker.obtain();
                if (null != velocityTracker) {
                    velocityTracker.addMovement(ev);
                } else {
                    Logger.logTrace("CupcakeGestureDetector", "Velocity tracker is null");
                }

                lastX = getX(ev);
                lastY = getY(ev);
                dragging = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final float x = getX(ev);
                final float y = getY(ev);
                final float dx = x - lastX, dy = y - lastY;

                // Distance is measured from the down point, so the first onDrag includes the whole
                // slop distance. Example: with slop 8, dx 6 and dy 8 give 10 ≥ 8, so onDrag(6, 8)
                // fires.
                if (!dragging) {
                    // Use Pythagoras to see if drag length is larger than
                    // touch slop
                    dragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
                }

                if (dragging) {
                    listener.onDrag(dx, dy);
                    lastX = x;
                    lastY = y;

                    if (null != velocityTracker) {
                        velocityTracker.addMovement(ev);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                // Recycle Velocity Tracker
                if (null != velocityTracker) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if(dragging) {
                    if (null != velocityTracker) {
                        lastX = getX(ev);
                        lastY = getY(ev);

                        // Compute velocity in pixels per second
                        velocityTracker.addMovement(ev);
                        // Units of 1000 ms give pixels per second; the velocities are passed
                        // negated, opposite to the finger's motion.
                        velocityTracker.computeCurrentVelocity(1000);

                        final float vX = velocityTracker.getXVelocity(), vY = velocityTracker
                                .getYVelocity();

                        // If the velocity is greater than minVelocity, call
                        // listener
                        if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
                            listener.onFling(lastX, lastY, -vX, -vY);
                        }
                    }
                }

                // Recycle Velocity Tracker
                if (null != velocityTracker) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }
        }

        // Every event is reported as consumed.
        return true;
    }
}
