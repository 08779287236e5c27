package com.pelteto.gifmaker.gifcreator.view.zoom;

import android.view.MotionEvent;

/**
 * Reads the pointer index packed into a pointer up or down action.
 */
public class PointerCompat {

	public static int getPointerIndex(int action) {
		return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	}
}
