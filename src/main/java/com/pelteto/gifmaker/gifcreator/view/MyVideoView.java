/*
 * A VideoView whose size can be forced through setDimensions. That call stores the pair, sets the
 * surface holder to that fixed size and requests a new layout. onMeasure then reports exactly that
 * size and ignores the parent's measure specs.
 */
package com.pelteto.gifmaker.gifcreator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.pelteto.gifmaker.gifcreator.util.Logger;

public class MyVideoView extends VideoView {

    private int height = 0;
    private int width = 0;

    public MyVideoView(Context context) {
		super(context);
	}

	public MyVideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public void setDimensions(int width, int height) {
        this.height = height;
        this.width = width;
        Logger.logDebug("dev.log" ,"setDimensions "+width +", "+ height);
		getHolder().setFixedSize(width, height);
		requestLayout();
		invalidate();
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // If either dimension is 0, as it is at the start, the normal VideoView measuring is used.
        if (height != 0 && width != 0) {
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
