/*
 * A `ScrollView` whose scrolling can be switched off: while it is disabled, it neither intercepts
 * nor consumes touches, so they go to its children instead.
 */
package com.pelteto.gifmaker.gifcreator.imagemanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class GifScrollView extends ScrollView {
    /**
     * Starts true, so the view scrolls normally until `setScrollable(false)` is called.
     */
    private boolean scrollable = true;

    public GifScrollView(Context context) {
        super(context);
    }

    public GifScrollView(Context context, AttributeSet set) {
        super(context, set);
    }

    public GifScrollView(Context context, AttributeSet set, int defStyleId) {
        super(context, set, defStyleId);
    }

    public void setScrollable(boolean enabled) {
        this.scrollable = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (scrollable) {
            return super.onInterceptTouchEvent(event);
        }
        // Returning false leaves the gesture to the children instead of starting a scroll.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scrollable) {
            return super.onTouchEvent(event);
        }
        return false;
    }
}
