/*
 * An ImageView that passes drawing, layout bounds and touch input to an optional MaskManager. The
 * image is drawn first and the stickers over it. Each layout pass hands the view's bounds to the
 * manager, and touch events go wholly to it. With no manager set, touches are not consumed, and
 * the ImageView's own touch handling is skipped.
 */
package com.pelteto.gifmaker.gifcreator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.pelteto.gifmaker.gifcreator.labeleditor.MaskManager;

public class WatermarkContentView extends ImageView{
	
	/**
	 * Can be null; each override checks for null before calling into it.
	 */
	public MaskManager maskManager;
	
	public void setMaskManager(MaskManager maskManager) {
		this.maskManager = maskManager;
	}
	
	public WatermarkContentView(Context context) {
		super(context);
		
	}

    public WatermarkContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WatermarkContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WatermarkContentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
	protected void onDraw(Canvas canvas) {
		// The image is drawn first so the stickers appear on top of it.
		super.onDraw(canvas);
		if (maskManager != null)
			maskManager.drawStickers(canvas);
	}

	@Override
	 protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	  super.onLayout(changed, left, top, right, bottom);
	  if (maskManager != null) 
	   maskManager.setParentBounds(changed, left, top, right, bottom);
	 }
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (maskManager!= null)
			return maskManager.onTouchEvent(event);
		else return false;
	}

}
