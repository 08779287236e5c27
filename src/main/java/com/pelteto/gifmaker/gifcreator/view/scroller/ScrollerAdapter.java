/*
 * Implements FlingScroller on the platform Scroller by forwarding each call.
 */
package com.pelteto.gifmaker.gifcreator.view.scroller;

import android.content.Context;
import android.widget.Scroller;

public class ScrollerAdapter extends FlingScroller {
	private final Scroller scroller;

	public ScrollerAdapter(Context context) {
		scroller = new Scroller(context);
	}

	/**
	 * Scroller's fling takes no overscroll distances, so overX and overY are ignored and the
	 * motion stops at the min and max bounds.
	 */
	@Override
	public void fling(int startX, int startY, int velocityX, int velocityY,
			int minX, int maxX, int minY, int maxY, int overX, int overY) {
		scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY,
				maxY);
	}

	@Override
	public void forceFinished(boolean finished) {
		scroller.forceFinished(finished);
	}

	@Override
	public boolean computeScrollOffset() {
		return scroller.computeScrollOffset();
	}

	@Override
	public boolean isFinished() {
		return scroller.isFinished();
	}

	@Override
	public int getCurrX() {
		return scroller.getCurrX();
	}

	@Override
	public int getCurrY() {
		return scroller.getCurrY();
	}
}
