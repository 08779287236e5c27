/*
 * Extends the single-pointer detector to follow one active pointer among several. It remembers the
 * active pointer id and switches to another finger when that one lifts. Before each event it
 * resolves the id to the index that getX and getY read, then passes the event to the base drag and
 * fling logic.
 */
package com.pelteto.gifmaker.gifcreator.view.gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

import com.pelteto.gifmaker.gifcreator.view.zoom.PointerCompat;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class MultiPointerGestureDetector extends BaseGestureDetector {

    private static final int INVALID_POINTER_ID = -1;

    private int activePointerId = INVALID_POINTER_ID;
	private int activePointerIndex = 0;

	public MultiPointerGestureDetector(Context context) {
		super(context);
	}

	@Override
	float getX(MotionEvent e) {
        try {
            return e.getX(activePointerIndex);
        } catch (Exception e1) {
            return e.getX();
        }
    }

	@Override
	float getY(MotionEvent e) {
        try {
    		return e.getY(activePointerIndex);
        } catch (Exception e1) {
            return e.getY();
        }
    }

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Masking removes the pointer index from the action, so secondary pointer events match
		// these cases.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
            activePointerId = ev.getPointerId(0);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
            activePointerId = INVALID_POINTER_ID;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			final int pointerIndex = PointerCompat
					.getPointerIndex(ev.getAction());
			final int pointerId = ev.getPointerId(pointerIndex);
			if (pointerId == activePointerId) {
				// This was our active pointer going up. Choose a new
				// active pointer and adjust accordingly.
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                // The other of the first two pointers takes over, and lastX/lastY reset to it so
                // the next drag delta doesn't jump between fingers.
                activePointerId = ev.getPointerId(newPointerIndex);
                lastX = ev.getX(newPointerIndex);
                lastY = ev.getY(newPointerIndex);
			}
			break;
		}

        // Indices shift as pointers come and go, so the index is looked up on every event, using
        // id 0 when there is no active pointer. A failed lookup gives -1, and getX and getY then
        // fall back to the primary pointer.
        activePointerIndex = ev.findPointerIndex(activePointerId != INVALID_POINTER_ID ? activePointerId : 0);

        // An IllegalArgumentException from pointer lookups is swallowed, and the event still
        // counts as consumed.
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException ignored) {}

        return true;
	}
}
