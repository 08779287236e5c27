/*
 * Keeps a grid of square thumbnail views in step with the frames of a FrameStore, and lets the
 * user drag them to reorder or remove them. setImageList calls addImage once per frame bitmap,
 * then layoutButtons gives each item its cell. The buttons list and each item's left/right
 * neighbour links describe the same order and must be kept in step on every change. A long press
 * swaps the pressed view for a TrimBarLayout placeholder in both the list and the container;
 * onMove shifts items as the placeholder crosses them, and onRelease puts the real view back and
 * passes the final index to the frame store. The context must be an Activity, because findViews,
 * which the constructor runs, casts it to find the views by id.
 */
package com.pelteto.gifmaker.gifcreator.imagemanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.frames.FrameStore;
import com.pelteto.gifmaker.gifcreator.util.Logger;

import java.util.ArrayList;

/**
 * Implements the item remove callback, so a remove click on any item added by addImage arrives in
 * onRemoveClicked.
 */
public class ImageManager implements ImageItemView.RemoveCallback {
	private Context context = null;
	private GifScrollView scrollView = null;
	private FrameLayout buttonControlLayout = null;
	private GifSelectedImageLayout selectedImageLayout = null;
	/**
	 * Order here matches the frame order in imageList; each item also holds left/right links to
	 * its neighbours, which every change keeps matching this order.
	 */
	private ArrayList<PositionedItem> buttons = null;
	/**
	 * Placeholder that stands in for the pressed item during a drag; it is set to null again on
	 * release.
	 */
	private TrimBarLayout movingButton = null;
	private boolean moved = false;
	/**
	 * When true, a long press does not start a drag.
	 */
	private boolean locked = false;
	private FrameStore imageList;
	private int thumbWidth;
	private int thumbWidthCopy;
	private int screenWidth;
	private View imageManagerPanel;
	private TextView labelView;

	public ImageManager(Context context) {
		this.context = context;		
		this.buttons = new ArrayList<PositionedItem>();
		locked = false;
		// Thumb size is computed before findViews; both only read the context, which findViews
		// casts to Activity.
		updateThumbSize();
		findViews();
	}

	/**
	 * Points the neighbours of old at newButton and detaches old; it neither sets newButton's own
	 * links nor touches the buttons list, so callers do both.
	 */
	private void replaceButton(PositionedItem old, PositionedItem newButton) {
		PositionedItem leftButton = old.getLeftButton();
		PositionedItem rightButton = old.getRightButton();
		if (leftButton != null) {
			leftButton.setRightButton(newButton);
		}
		if (rightButton != null) {
			rightButton.setLeftButton(newButton);
		}
		old.setLeftButton(null);
		old.setRightButton(null);
	}

	public void updateThumbSize() {
		// Columns are the screen width in dp divided by 70, truncated: a 1080 px screen at density
		// 3 is 360 dp, giving 5 columns and a thumb width of 1080 / 5 = 216 px.
		int colCount = (int) (context.getResources().getDisplayMetrics().widthPixels
				/ context.getResources().getDisplayMetrics().density /70);	
		thumbWidth = context.getResources().getDisplayMetrics().widthPixels / colCount;
		thumbWidthCopy = thumbWidth;	
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;

		Logger.logDebug("phi.hd", "THUMB_WIDTH = " + thumbWidth);
	}

	public void addImage(Bitmap bitmap) {
		if (buttons != null) {
			// Index the new item will take; position - 1 is then the current last item.
			int position = buttons.size();
			ImageItemView button = new ImageItemView(context);
			button.setButtonChangeCallback(this);
			buttons.add(button);
			button.setThumbnail(bitmap);
			// The first item gets no left neighbour; any later item is linked both ways with the
			// previous last item.
			if (position == 0) {
				button.setLeftButton(null);
			} else {
				PositionedItem lastButton = buttons.get(position-1);
				button.setLeftButton(lastButton);			
				lastButton.setRightButton(button);
			}			
			button.bindTouchListener(new PressTouchListener.TouchListener() {
				@Override
				public void onPress(View v) {
				}				
				@Override
				public void onLongPress(View v) {					
					if (!locked) {
						// A fresh placeholder is made on each long press and takes the pressed
						// view's place in the container and at the same list index.
						movingButton = new TrimBarLayout(context);
						final PositionedItem button = (PositionedItem) v;

						// The index is read before buttons.set replaces the pressed view with the
						// placeholder.
						int position = buttons.indexOf(button);
						movingButton.setThumbnail(null);
						movingButton.copyFrom(button);
						replaceButton(button, movingButton);					

						button.setCurrentPosition(new Rect(0, 0, v.getWidth(), v.getHeight()));

						buttonControlLayout.removeView(v);
						buttonControlLayout.addView(movingButton);

						movingButton.setCheckBoxAndRemoveButtonVisibility(View.INVISIBLE);

						buttons.set(position, movingButton);

						Logger.logDebug("phi.hd", "start " + position + ", " + buttons.size());

						// Looks the layout up again if it is unset here, and measures it before
						// use.
						if (selectedImageLayout == null) {							
							selectedImageLayout = 
									(GifSelectedImageLayout) ((Activity) context)
									.findViewById(R.id.activity_layout);   
							selectedImageLayout.measure(
									View.MeasureSpec.AT_MOST, View.MeasureSpec.AT_MOST);
						}

						movingButton.setLeftBarColor_Move(movingButton.getLeft());	
						// Records which frame is being dragged; the final index is given later
						// through moveFrame on release.
						imageList.setSelectedIndex(position);

						if (selectedImageLayout != null) {							
							selectedImageLayout.pressButton((ImageItemView) v, new GifSelectedImageLayout.PositionCallback() {							
								@Override
								public void onMove(Rect move) {	
									boolean updated = false;		

									// Scrolling by hand is turned off while dragging, and the view
									// scrolls just enough to keep the dragged rect visible: with
									// move.top 100 and scrollY 150 it scrolls by -50.
									if (scrollView != null) {
										scrollView.setScrollable(false);
										if (move.top - scrollView.getScrollY() < 0) {
											scrollView.scrollBy(0, move.top - scrollView.getScrollY());
										} else {
											if (move.bottom - scrollView.getScrollY() > scrollView.getHeight()) {
												scrollView.scrollBy(0, move.bottom - scrollView.getScrollY() - scrollView.getHeight());
											}
										}						
									}

									// The rect is shifted by the container's left/top before it is
									// compared with the item rects.
									move.offset(buttonControlLayout.getLeft(), buttonControlLayout.getTop());

									float maxArea = 0.0f;

									PositionedItem intersectButton = null;

									movingButton.setLeftBarColor_Move(movingButton.getLeft());

									// pick the item whose overlap with the dragged rect is largest
									for (PositionedItem button: buttons) {
										int dx = 0;
										int dy = 0;
										// If any item is still animating, the whole onMove returns
										// and no reorder happens for this move.
										if (button.isAnimating()) {
											return;
										}									


										Rect current = button.getCurrentPosition();
										// The overlap is measured from the corner of the dragged
										// rect that lies inside the item: item (0,0,100,100) and
										// move (60,70,160,170) give dx -40, dy -30, area 1200. If
										// no corner lies inside, the area stays 0 and, because the
										// test is strictly greater than the current maximum, the
										// item is never picked.
										if (Rect.intersects(current, move)) {								
											if (current.contains(move.left, move.top)) {									
												dx = move.left - current.right;
												dy = move.top - current.bottom;
											} else {
												if (current.contains(move.right, move.top)) {
													dx = move.right - current.left;
													dy = move.top - current.bottom;
												} else {
													if (current.contains(move.right, move.bottom)) {
														dx = move.right - current.left;
														dy = move.bottom - current.top;
													} else {
														if (current.contains(move.left, move.bottom)) {
															dx = move.left - current.right;
															dy = move.bottom - current.top;
														}	
													}
												}
											}
											if (maxArea < Math.abs(dx * dy)) {
												maxArea = Math.abs(dx * dy);
												intersectButton = button;
											}									
										}

									}								
									if (intersectButton != null) {
										int targetIndex = buttons.indexOf(intersectButton);
										int movingIndex = buttons.indexOf(movingButton);
										// A reorder happens only when the best item is a different
										// item and both indexes are found.
										if (targetIndex != movingIndex && targetIndex > -1 && movingIndex > -1) {
											updated = true;
											// Moving forward, the items from the target back to
											// the placeholder are all given their moves first, and
											// only then committed in a second pass; the
											// placeholder takes the target's rect.
											if (targetIndex > movingIndex) {											
												for (int i = targetIndex; i >= movingIndex; i--) {
													PositionedItem item = buttons.get(i);
													if (item instanceof TrimBarLayout) {
														item.setMovePosition(intersectButton.getCurrentPosition());
													} else {
														item.syncMoveFromLeft();											
													}
												}
												for (int i = targetIndex; i >= movingIndex; i--) {
													PositionedItem item = buttons.get(i);				
													item.commitMove();
												}
												if (updated) {
													ImageManager.this.moved = updated;
												}

												// Unlinks the placeholder and relinks it right of
												// the target. With the placeholder at 1 and the
												// target at 3, the list step below removes it and
												// inserts it at 3, leaving the target at 2, so the
												// links and the list agree.
												PositionedItem leftButton = movingButton.getLeftButton();
												PositionedItem rightButton = movingButton.getRightButton();
												if (leftButton != null) {
													leftButton.setRightButton(rightButton);
												}
												if (rightButton != null) {
													rightButton.setLeftButton(leftButton);
												}								

												movingButton.setLeftButton(intersectButton);
												movingButton.setRightButton(intersectButton.getRightButton());
												PositionedItem rightTarget = intersectButton.getRightButton();
												if (rightTarget != null) {
													rightTarget.setLeftButton(movingButton);
												}							
												intersectButton.setRightButton(movingButton);
											} else {
												for (int i = targetIndex; i <= movingIndex; i++) {
													PositionedItem item = buttons.get(i);
													if (item instanceof TrimBarLayout) {
														item.setMovePosition(intersectButton.getCurrentPosition());
													} else {
														item.syncMoveFromRight();
													}
												}
												for (int i = targetIndex; i <= movingIndex; i++) {
													PositionedItem item = buttons.get(i);				
													item.commitMove();
												}
												if (updated) {
													ImageManager.this.moved = updated;
												}

												// Backward case: the placeholder is relinked left of
												// the target. With the placeholder at 3 and the
												// target at 1, it is inserted at 1 and the target
												// moves to 2.
												PositionedItem leftButton = movingButton.getLeftButton();
												PositionedItem rightButton = movingButton.getRightButton();
												if (leftButton != null) {
													leftButton.setRightButton(rightButton);
												}
												if (rightButton != null) {
													rightButton.setLeftButton(leftButton);
												}											

												movingButton.setRightButton(intersectButton);
												movingButton.setLeftButton(intersectButton.getLeftButton());
												PositionedItem leftTarget = intersectButton.getLeftButton();
												if (leftTarget != null) {
													leftTarget.setRightButton(movingButton);
												}							
												intersectButton.setLeftButton(movingButton);
											}

											buttons.remove(movingButton);								
											buttons.add(targetIndex, movingButton);								
										}						
									}
								}

								@Override
								public void onRelease(Rect movingPosition, final ImageItemView slotButton) {
									Logger.logDebug("phi.hd", " touchUp in button control mananger ");
									movingPosition.offset(buttonControlLayout.getLeft(), buttonControlLayout.getTop());								
									int position = buttons.indexOf(movingButton);								
									slotButton.copyFrom(movingButton);
									replaceButton(movingButton, slotButton);
									slotButton.setTranslationX(0);
									slotButton.setTranslationY(0);

									slotButton.setLeft(movingButton.getCurrentPosition().left);
									slotButton.setTop(movingButton.getCurrentPosition().top);
									slotButton.setRight(movingButton.getCurrentPosition().right);
									slotButton.setBottom(movingButton.getCurrentPosition().bottom);								

									movingButton.setCheckBoxAndRemoveButtonVisibility(View.VISIBLE);
									movingButton.darkenBar();

									buttonControlLayout.removeView(movingButton);
									buttonControlLayout.addView(slotButton);

									// The real view goes back into the list at the placeholder's
									// final index.
									buttons.set(position, slotButton);	
									buttons.remove(movingButton);

									Logger.logDebug("phi.hd", "end " + position + ", " + buttons.size());

									// Passes the final index; the index the frame started at was
									// given through setSelectedIndex when the drag began.
									imageList.moveFrame(position);

									movingButton.reset();
									movingButton = null;

									// Scrolling by hand comes back on, since onMove turned it off.
									if (scrollView != null) {
										scrollView.setScrollable(true);
									}
								}
							});
						}
					}			
				}
				@Override
				public void onTouchEvent(View v, final MotionEvent event) {
					// Touch events are passed on to the item itself so it can follow the finger.
					if (v instanceof ImageItemView) {
						((ImageItemView) v).handleTouch(v, event);
					}
				}
			}, buttons);			
			// The added view gets wrap-content params; its real cell is set later by
			// layoutButtons.
			buttonControlLayout.addView(button, new AbsListView.LayoutParams(
					AbsListView.LayoutParams.WRAP_CONTENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * The list is not cleared first, so a second call appends another copy of every frame.
	 */
	public void setImageList(FrameStore imageList) {
		this.imageList = imageList;
		for (int index = 0; index < this.imageList.getFrameCount(); index++) {
			addImage(this.imageList.getFrameBitmap(index));
		}
		layoutButtons();
	}

	@Override
	public void onRemoveClicked(ImageItemView image) {
		if (buttons != null) {
			// Removal is refused while two or fewer items remain, so at least two always stay.
			if (buttons.size() <= 2) {
				Toast.makeText(context, context.getString(R.string.need_least_one_image), Toast.LENGTH_LONG).show();
			} else {
				// The index is read before removal, and the same index is removed from the frame
				// store, so both orders stay matched.
				int index = buttons.indexOf(image);
				imageList.removeFrame(index);

				buttons.remove(image);
				buttonControlLayout.removeView(image);				

				// Items after the gap shift left: every move is set first, then all are committed
				// in a second pass.
				for (int i = index; i < buttons.size(); i ++) {
					PositionedItem aButton = buttons.get(i);		
					aButton.syncMoveFromLeft();
				}

				for (int i = index; i < buttons.size(); i ++) {
					PositionedItem aButton = buttons.get(i);					
					aButton.commitMove();
				}					

				PositionedItem leftButton = image.getLeftButton();
				PositionedItem rightButton = image.getRightButton();
				if (leftButton != null) {
					leftButton.setRightButton(rightButton);
				}
				if (rightButton != null) {
					rightButton.setLeftButton(leftButton);
				}
				// The container height is set to the last item's bottom edge so it fits exactly
				// the used rows.
				if (buttons.size() > 0) {
					Rect position = buttons.get(buttons.size() - 1).getCurrentPosition();
					FrameLayout.LayoutParams para = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, position.bottom);
					buttonControlLayout.setLayoutParams(para);	
				}

				updateLabel();

				image.reset();
			}
		}
	}

	public void setVisibleAnimated(boolean visible) {
		// Does nothing unless visibility actually changes. The tag holds the requested state; the
		// panel is made VISIBLE even when hiding so the slide-down can be seen, and it is set GONE
		// at the end only if the tag is still false, so showing again mid-hide keeps it visible.
		if (visible != isPanelVisible()) {		
			imageManagerPanel.setTag(visible);
			imageManagerPanel.clearAnimation();
			imageManagerPanel.setVisibility(View.VISIBLE);

			// Slides over 200 ms along its own height, from fully below up into place when showing
			// and the reverse when hiding.
			TranslateAnimation translateAnimation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, visible ? 1f : 0f,
					TranslateAnimation.RELATIVE_TO_SELF, visible ? 0f : 1f);
			translateAnimation.setDuration(200);
			translateAnimation.setInterpolator(new LinearInterpolator());
			translateAnimation.setAnimationListener(new Animation.AnimationListener() {		
				@Override
				public void onAnimationStart(Animation animation) {
				}			
				@Override
				public void onAnimationRepeat(Animation animation) {
				}			
				@Override
				public void onAnimationEnd(Animation animation) {
					if (!(Boolean) imageManagerPanel.getTag()) {
						imageManagerPanel.setVisibility(View.GONE);		
					}
				}
			});

			imageManagerPanel.startAnimation(translateAnimation);		
		}

	}
	
	/**
	 * Needs an Activity whose layout has all these ids.
	 */
	public void findViews() {
		imageManagerPanel = ((Activity) context)
				.findViewById(R.id.image_manager);
		scrollView = (GifScrollView)
				((Activity) context).findViewById(R.id.scroll_layout);		
		selectedImageLayout = (GifSelectedImageLayout) 
				((Activity) context).findViewById(R.id.activity_layout);
		selectedImageLayout.setPadding(0, 0, 0, 4);	
		labelView = (TextView) ((Activity) context).findViewById(R.id.label_image_manager_text);
		buttonControlLayout = (FrameLayout) ((Activity) context).findViewById(R.id.button_control_layout);		
    }

	/**
	 * Locking blocks new drags and turns scrolling off; unlocking turns both back on.
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
		scrollView.setScrollable(!this.locked);
	}

	public boolean isPanelVisible() {
		// A null tag, before any animation, counts as visible whenever the panel is VISIBLE.
		return (imageManagerPanel.getVisibility() == View.VISIBLE) && !Boolean.FALSE.equals(imageManagerPanel.getTag());
	}

	/**
	 * Resets each item and drops the references; addImage and layoutButtons skip their work once
	 * buttons is null.
	 */
	public void destroy() {
		context = null;		
		buttonControlLayout.removeAllViews();
		buttonControlLayout = null;
		for (PositionedItem button: buttons) {
			((BaseImageItem)button).reset();
		}
		if (buttons != null) {
			buttons.clear();
		}
		buttons = null;
	}

	/**
	 * The label shows the item count before the word from R.string.image, or only that word when
	 * there is no list.
	 */
	public void updateLabel() {
		if (buttons == null) {
			labelView.setText(context.getString(R.string.image));
		} else {
			labelView.setText(buttons.size() + " " + context.getString(R.string.image));
		}
	}

	public void layoutButtons() {		
		// Columns come from screen width over thumb width, and the cell is the screen width split
		// evenly, so with 1080 and 216 there are 5 columns of 216 px.
		int columnCount = screenWidth / thumbWidth;
		int width = screenWidth / columnCount;

		if (buttons != null) {
			int order = 0;
			for (PositionedItem button: buttons) {					
				Rect position = new Rect();
				// Row-major placement: order 7 with 5 columns is row 1, column 2, giving the rect
				// (432, 216, 648, 432).
				int lineIndex = order / columnCount;
				int columnIndex = order % columnCount;
				position.set(0, 0, width, width);
				position.offset((width) * columnIndex, (width) * lineIndex);
				button.setCurrentFirstPosition(position);
				// Relinks each item to its list neighbours: the first gets only a right link, the
				// last only a left link, and the others both.
				int index = buttons.indexOf(button);
				if (index == 0) {
					if (index + 1 < buttons.size()) {
						button.setRightButton(buttons.get(index + 1));
					}
				} else {
					if (index == buttons.size() - 1) {
						if (index - 1 >= 0) {
							button.setLeftButton(buttons.get(index - 1));
						}
					} else {
						if (index - 1 < buttons.size()) {
							button.setLeftButton(buttons.get(index - 1));
						}
						if (index + 1 >= 0) {
							button.setRightButton(buttons.get(index + 1));
						}
					}						 
				}
				order++;
			}	

			// The container is sized to end at the last item's bottom edge, then the count label
			// is refreshed.
			if (buttons.size() > 0) {
				Rect position = buttons.get(buttons.size() - 1).getCurrentPosition();
				FrameLayout.LayoutParams para = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, position.bottom);
				buttonControlLayout.setLayoutParams(para);	
			}
			updateLabel();	
		}		
	}
	
}
