package com.pelteto.gifmaker.gifcreator.view.scroller;

/**
 * Common base of the scroller adapters, so a fling runs the same whichever scroller backs it.
 */
public abstract class FlingScroller {

	public abstract void fling(int startX, int startY, int velocityX, int velocityY,
			int minX, int maxX, int minY, int maxY, int overX, int overY);

	public abstract void forceFinished(boolean finished);

	public abstract boolean computeScrollOffset();

	public abstract boolean isFinished();

	public abstract int getCurrX();

	public abstract int getCurrY();
}
