/*
 * Implements FlingScroller by forwarding each call to a platform OverScroller, including the
 * overscroll distances for fling. The scroller field is protected so subclasses can reach it.
 */
package com.pelteto.gifmaker.gifcreator.view.scroller;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class OverScrollerAdapter extends FlingScroller {
	protected final OverScroller scroller;

	public OverScrollerAdapter(Context context) {
		scroller = new OverScroller(context);
	}

	@Override
	public void fling(int startX, int startY, int velocityX, int velocityY,
			int minX, int maxX, int minY, int maxY, int overX, int overY) {
		scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY,
				maxY, overX, overY);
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
