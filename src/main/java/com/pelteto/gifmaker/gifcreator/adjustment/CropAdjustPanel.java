/*
 * Drives the crop-and-ratio adjustment panel of the GIF editor. It looks up the panel, its ratio
 * sub-menu and the CropGifItemView from the hosting Activity, then routes button clicks to flip,
 * rotate, reset and ratio changes on the crop view, and fades the panel in and out. The chosen
 * aspect ratio is held as a code from 100 to 105. That code is mirrored in the crop view, the
 * ratio icon and the selected state of six ratio buttons. The bitmap given through setBitmap
 * reaches the crop view only when a fade-in ends, and the closing getters read the final crop,
 * flip and rotation back from the crop view.
 */
package com.pelteto.gifmaker.gifcreator.adjustment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.view.crop.CropGifItemView;

public class CropAdjustPanel {
	private Context context;
	private ImageView ratioIcon;
	private View adjustmentLayout, ratioLayout, ratioButton;
	private CropGifItemView cropView;
	private Bitmap bitmap;
	/**
	 * Ratio code: 100 free, 101 1:1, 102 3:4, 103 4:3, 104 9:16, 105 16:9. It starts at 0, so the
	 * setRatio(100) call in init sees a change and applies the free ratio.
	 */
	private int ratio;
	
	public CropAdjustPanel(Context context) {
		this.context = context;
		init();
	}
	
	/**
	 * Does nothing when the code equals the current one. Otherwise it stores the code, passes it
	 * to the crop view, and selects the matching ratio button while deselecting the other five. A
	 * code outside 100 to 105 still reaches the crop view but leaves the icon and buttons
	 * unchanged.
	 */
	private void setRatio(int ratio) {
		if (this.ratio != ratio) {
			this.ratio = ratio;
			cropView.setRatio(this.ratio);
			
			switch (this.ratio) {
			case 100: // free
				ratioIcon.setImageResource(R.drawable.ic_btn_adjustment_free);
				adjustmentLayout.findViewById(R.id.btn_ration_free).setSelected(true);
				adjustmentLayout.findViewById(R.id.btn_ration_1_1).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_3_4).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_4_3).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_9_16).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_16_9).setSelected(false);
				break;
				
			case 101: // 1:1
				ratioIcon.setImageResource(R.drawable.ic_btn_adjustment_1_1);
				adjustmentLayout.findViewById(R.id.btn_ration_free).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_1_1).setSelected(true);
				adjustmentLayout.findViewById(R.id.btn_ration_3_4).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_4_3).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_9_16).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_16_9).setSelected(false);
				break;
				
			case 102: // 3:4
				ratioIcon.setImageResource(R.drawable.ic_btn_adjustment_3_4);
				adjustmentLayout.findViewById(R.id.btn_ration_free).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_1_1).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_3_4).setSelected(true);
				adjustmentLayout.findViewById(R.id.btn_ration_4_3).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_9_16).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_16_9).setSelected(false);
				break;
				
			case 103: // 4:3
				ratioIcon.setImageResource(R.drawable.ic_btn_adjustment_4_3);
				adjustmentLayout.findViewById(R.id.btn_ration_free).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_1_1).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_3_4).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_4_3).setSelected(true);
				adjustmentLayout.findViewById(R.id.btn_ration_9_16).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_16_9).setSelected(false);
				break;
				
			case 104: // 9:16
				ratioIcon.setImageResource(R.drawable.ic_btn_adjustment_9_16);
				adjustmentLayout.findViewById(R.id.btn_ration_free).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_1_1).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_3_4).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_4_3).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_9_16).setSelected(true);
				adjustmentLayout.findViewById(R.id.btn_ration_16_9).setSelected(false);
				break;
				
			case 105: // 16:9
				ratioIcon.setImageResource(R.drawable.ic_btn_adjustment_16_9);
				adjustmentLayout.findViewById(R.id.btn_ration_free).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_1_1).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_3_4).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_4_3).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_9_16).setSelected(false);
				adjustmentLayout.findViewById(R.id.btn_ration_16_9).setSelected(true);
				break;
			}
		}
	}
	
	/**
	 * The context must be an Activity whose layout holds the adjustment layout. Every other view
	 * is searched inside that layout, so the crop view must be one of its descendants.
	 */
	public void init() {
		// adjustment layout
		adjustmentLayout = ((Activity)context).findViewById(R.id.adjustment_button_layout);
		
		// buttons
		ratioLayout = adjustmentLayout.findViewById(R.id.sub_button_ratio_layout);
		ratioButton = adjustmentLayout.findViewById(R.id.btn_adjustment_ratio);
		
		ratioIcon = (ImageView)adjustmentLayout.findViewById(R.id.icon_btn_ratio);
		
		cropView = (CropGifItemView)adjustmentLayout.findViewById(R.id.crop_image_view);
		
		// reset
		setRatio(100);
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_adjustment_flip_horizontal:
			cropView.flipHorizontal();
			break;
			
		case R.id.btn_adjustment_flip_vertical:
			cropView.flipVertical();
			break;
		
		case R.id.btn_adjustment_rotate:
			cropView.rotate();
			break;
			
		// Resets the crop view's geometry, then closes the ratio sub-menu and returns to the free
		// ratio.
		case R.id.btn_adjustment_reset:
			cropView.reset();
			reset();
			setRatio(100);
			break;
			
		case R.id.adjustment_btn_cancel:
			setPanelVisible(false);
			break;
			
		case R.id.btn_adjustment_ratio:
			// Toggles the ratio sub-menu; the ratio button's selected state then follows the new
			// visibility.
			ratioLayout.setVisibility(ratioLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			ratioButton.setSelected(ratioLayout.getVisibility() == View.VISIBLE);
			
			setRatio(this.ratio);
			break;
			
		case R.id.btn_ration_free:
			setRatio(100);
			break;
			
		case R.id.btn_ration_1_1:
			setRatio(101);
			break;
			
		case R.id.btn_ration_3_4:
			setRatio(102);
			break;
			
		case R.id.btn_ration_4_3:
			setRatio(103);
			break;
			
		case R.id.btn_ration_9_16:
			setRatio(104);
			break;
			
		case R.id.btn_ration_16_9:
			setRatio(105);
			break;
		}
	}
	
	/**
	 * Fades the layout in (0 to 1) or out (1 to 0) over 150 ms. The call returns early when the
	 * layout is already in the requested state and not fading toward the other one.
	 */
	public void setPanelVisible(boolean visible) {
		// Example: while fading out, the layout is still VISIBLE with tag false, so
		// setPanelVisible(true) passes this check and restarts a fade-in. Once fully faded in (tag
		// true), the same call returns at once.
		if ((adjustmentLayout.getVisibility() == View.VISIBLE) == visible && !Boolean.valueOf(!visible).equals(adjustmentLayout.getTag())) return;
		
		// The tag records the requested state and onAnimationEnd reads it, so when a later call
		// replaces the animation, the latest request decides the outcome.
		adjustmentLayout.setTag(visible);
		adjustmentLayout.clearAnimation();
		
		// Made visible and fully opaque before either fade so the alpha animation can be seen;
		// setFillAfter holds the end alpha until the listener clears the animation.
		adjustmentLayout.setVisibility(View.VISIBLE);
		adjustmentLayout.setAlpha(1);
		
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
				adjustmentLayout.clearAnimation();
				
				// A finished fade-out sets the layout to GONE. A finished fade-in hands the stored
				// bitmap to the crop view, so setBitmap must be called before the fade-in ends.
				if (!((Boolean)adjustmentLayout.getTag()).booleanValue()) {
					adjustmentLayout.setVisibility(View.GONE);
				} else {
					cropView.setImageBitmap(bitmap);
				}
			}
		});
		
		adjustmentLayout.startAnimation(animation);
	}
	
	/**
	 * Closes the ratio sub-menu, clears the ratio button's selection and returns to the free
	 * ratio; the crop view's geometry is left as it is.
	 */
	public void reset() {
		ratioLayout.setVisibility(View.GONE);
		ratioButton.setSelected(ratioLayout.getVisibility() == View.VISIBLE);
		
		setRatio(100);
	}
	
	public boolean isPanelVisible() {
		return adjustmentLayout.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Back-style handling in two steps: a call while the ratio sub-menu is open closes only the
	 * sub-menu, and a later call fades the whole panel out.
	 */
	public void cancel() {
		if (ratioLayout.getVisibility() == View.VISIBLE) {
			ratioLayout.setVisibility(View.GONE);
			ratioButton.setSelected(false);
		} else {
			setPanelVisible(false);
		}
	}
	
	/**
	 * Each getter returns the crop view's current value for crop rectangle, flip or rotation.
	 */
	public Rect getFinalRect() {
		return cropView.getFinalRect();
	}
	
	public int getFlipHorizontal() {
		return cropView.getFlipHorizontal();
	}
	
	public int getFlipVertical() {
		return cropView.getFlipVertical();
	}
	
	public int getRotate() {
		return cropView.getRotate();
	}
}
