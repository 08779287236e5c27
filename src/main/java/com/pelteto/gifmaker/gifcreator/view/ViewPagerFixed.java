/*
 * A ViewPager that catches IllegalArgumentException from its touch handling, prints the stack
 * trace and reports the event as not handled instead of letting it propagate.
 */
package com.pelteto.gifmaker.gifcreator.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerFixed extends ViewPager {

    public ViewPagerFixed(Context context) {
        super(context);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // If the superclass throws, this stays false, so the event is not intercepted and goes on
        // to the children.
        boolean handled = false;

        try {
            handled = super.onInterceptTouchEvent(event);

        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        }

        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If the superclass throws, false marks the event as not consumed for the rest of the
        // dispatch.
        boolean handled = false;

        try {
            handled = super.onTouchEvent(event);

        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        }

        return handled;
    }

}
