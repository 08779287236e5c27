/*
 * Over-scroller for newer platforms; its computeScrollOffset forwards straight to the shared
 * OverScroller, as the parent does.
 */
package com.pelteto.gifmaker.gifcreator.view.scroller;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class IcsOverScrollerAdapter extends OverScrollerAdapter {

	public IcsOverScrollerAdapter(Context context) {
		super(context);
	}

	@Override
	public boolean computeScrollOffset() {
		return scroller.computeScrollOffset();
	}
}
