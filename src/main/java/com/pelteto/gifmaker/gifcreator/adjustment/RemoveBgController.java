/*
 * Controls the panel for painting a background-removal mask over a source bitmap. It wires the
 * size seek bar and the add and delete buttons to a RemoveBGView, fades the panel in and out, and
 * extracts the painted mask as pixels. On each completed fade-in it shows a hint, returns to ADD
 * mode with the default brush size, and loads the view with the source bitmap and the last
 * extracted mask. getMaskPixels keeps a copy of the mask in resultBitmap for that reuse and scales
 * the returned pixels to the source size.
 */
package com.pelteto.gifmaker.gifcreator.adjustment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.SeekBar;
import android.widget.Toast;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.view.remove.RemoveBGView;

public class RemoveBgController implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Brush size bounds in dp. They are multiplied by the screen density to get pixels, and the
	 * seek bar range is their difference, 0 to 52.
	 */
	private final int maxSize = 60;
	private final int minSize = 8;
	
	public enum RemoveMode {
        ADD,
        REMOVE,
        CLEAR_ALL
    }
	
	private Context context;
	private float density;
	
	private SeekBar seekBar;
	private int removeSize;
	
	private Bitmap sourceBitmap, resultBitmap;
	private RemoveBGView removeView;
	private View panel, addButton, deleteButton;
	private RemoveMode mode;
	
	public RemoveBgController(Context context) {
		this.context = context;
		density = this.context.getResources().getDisplayMetrics().density;
		initViews();
	}
	
	private void initViews() {
		panel = ((Activity)context).findViewById(R.id.remove_bg_layout);
		removeView = (RemoveBGView)((Activity)context).findViewById(R.id.remove_bg_view);
		
		seekBar = (SeekBar)((Activity)context).findViewById(R.id.remove_seek_bar_size);
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setMax(maxSize - minSize);
		
		addButton = ((Activity)context).findViewById(R.id.btn_add_remove_bg);
		deleteButton = ((Activity)context).findViewById(R.id.btn_delete_remove_bg);
	}
	
	/**
	 * Default progress 26 maps to 26 + 8 = 34 dp, which is 68 px at density 2.0.
	 */
	private void applyDefaultSize() {
		// seek bar in the middle of its range
		removeSize = (int)(((maxSize - minSize) / 2 + minSize) * density);
		seekBar.setProgress((maxSize - minSize) / 2);
		
		removeView.setRemoveSize(removeSize);
	}
	
	public void setSourceBitmap(Bitmap bitmap) {
		sourceBitmap = bitmap;
	}
	
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_add_remove_bg:
			setMode(RemoveMode.ADD);
			break;
			
		case R.id.btn_delete_remove_bg:
			setMode(RemoveMode.REMOVE);
			break;
			
		case R.id.btn_clear_all_remove_bg:
			clearAll();
			break;
			
		}
	}
	
	public void setMode(RemoveMode removeMode) {
		mode = removeMode;
		removeView.setMode(mode);
		
		// Only ADD and REMOVE change the button highlight; CLEAR_ALL leaves it as it is.
		switch (mode) {
		case ADD:
			addButton.setSelected(true);
			deleteButton.setSelected(false);
			break;
			
		case REMOVE:
			addButton.setSelected(false);
			deleteButton.setSelected(true);
			break;
		}
	}
	
	public void setPanelVisible(boolean visible) {
		if ((panel.getVisibility() == View.VISIBLE) == visible && !Boolean.valueOf(!visible).equals(panel.getTag())) return;
		
		panel.setTag(visible);
		panel.clearAnimation();
		
		panel.setVisibility(View.VISIBLE);
		panel.setAlpha(1);
		
		AlphaAnimation animation = new AlphaAnimation(visible ? 0 : 1, !visible ? 0 : 1);
		animation.setDuration(150);
		animation.setInterpolator(new LinearInterpolator());
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation anim) {}
			
			@Override
			public void onAnimationRepeat(Animation anim) {}
			
			@Override
			public void onAnimationEnd(Animation anim) {
				panel.clearAnimation();
				
				// The source bitmap must be set before a fade-in ends; resultBitmap stays unset
				// until getMaskPixels first runs.
				if (!((Boolean)panel.getTag()).booleanValue()) {
					panel.setVisibility(View.GONE);
				} else {
					Toast.makeText(context, context.getResources().getString(R.string.draw_remove_hit), Toast.LENGTH_LONG).show();
					
					setMode(RemoveMode.ADD);
					applyDefaultSize();
					
					removeView.setRemoveBitmap(resultBitmap);
					removeView.setImageBitmap(sourceBitmap);
				}
			}
		});
		
		panel.startAnimation(animation);
	}
	
	public boolean isPanelVisible() {
		return panel.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Passes CLEAR_ALL to the view, then switches the view and the buttons back to ADD and forces
	 * a redraw.
	 */
	public void clearAll() {
		removeView.setMode(RemoveMode.CLEAR_ALL);
		
		setMode(RemoveMode.ADD);
		
		removeView.invalidate();
	}
	
	/**
	 * Needs a source bitmap. The returned array is row-major with one ARGB int per source pixel,
	 * for example 76800 entries for a 320 by 240 source.
	 */
	public int[] getMaskPixels() {
        resultBitmap = removeView.getFinalRemove().copy(Bitmap.Config.ARGB_8888, false);
        clearAll();
        
        Bitmap bitmap = Bitmap.createScaledBitmap(resultBitmap, sourceBitmap.getWidth(), sourceBitmap.getHeight(), true);
        
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        
        // createScaledBitmap can return its input when the size already matches, so the kept
        // resultBitmap is freed only when a separate scaled copy was made.
        if (bitmap != resultBitmap) bitmap.recycle();
        
        return pixels;
    }
	
	public void release() {
		resultBitmap = AppUtils.recycleBitmap(resultBitmap);
		
		if (removeView != null) {
			removeView.applyRemove();
		}
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The brush size changes only when the user lets go of the thumb; progress 0 gives 8 dp
		// and progress 52 gives 60 dp.
		removeSize = (int)((seekBar.getProgress() + minSize) * density);
		removeView.setRemoveSize(removeSize);
	}

}
