/*
 * Opens a full-screen pager of GIF items by zooming a shared preview view out from a thumbnail's
 * bounds, and closes it by zooming back to those bounds. show must run before hidePreview, because
 * the close reuses startRect and startScale from the opening. Only one AnimatorSet is kept in
 * animator, and each new zoom detaches the old one's listeners before cancelling it. The other
 * public actions work on the pager's current page: delete its file, share it, open it in
 * GifActivity, or show its folder. The constructor registers a listener on AdEventHub that stays
 * until unregisterListener is called.
 */
package com.pelteto.gifmaker.gifcreator.detail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.activities.GifActivity;
import com.pelteto.gifmaker.gifcreator.model.GifItem;
import com.pelteto.gifmaker.gifcreator.shareupload.ShareManager;
import com.pelteto.gifmaker.gifcreator.download.DownloadCallback;
import com.pelteto.gifmaker.gifcreator.download.GifDownloadTask;
import com.pelteto.gifmaker.gifcreator.util.AdEventHub;
import com.pelteto.gifmaker.gifcreator.util.AdManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DetailController implements ViewPager.OnPageChangeListener {

	private FragmentManager fragmentManager;
	private DetailInfoPanel infoPanel;
	private Context context;
	private View previewView;
	private View bottomBar, returnButton, detailButton;
	private View captureButton;
	private View deleteButton;

	/**
	 * Scale the preview has at thumbnail size. animateToDetail computes it and hidePreview shrinks
	 * back to it.
	 */
	private float startScale;
	/**
	 * The very Rect passed to show, not a copy, so animateToDetail shifts and widens the caller's
	 * object in place.
	 */
	private Rect startRect;
	/**
	 * The running zoom, or null once it has ended or been cancelled.
	 */
	private AnimatorSet animator;
	private ViewPager pager;
	private GifPagerAdapter adapter;
	private View backdrop;

	private ArrayList<GifItem> items;
	/**
	 * List given to the adapter whenever the preview closes; bindViews creates it empty.
	 */
	private ArrayList<GifItem> pendingItems;

	private ShareManager shareManager;

	/**
	 * Set by show; it gates the delete and detail buttons and is returned by isPreviewEnabled.
	 */
	private boolean showBottom;

	/**
	 * Acts only on event 4120 that carries an entry under key 8192, and passes that entry straight
	 * to setVisibility as a View visibility value.
	 */
	private AdEventHub.AdEventListener eventListener = new AdEventHub.AdEventListener() {
		@Override
		public void onEvent(int event, HashMap<Integer, Integer> args) {
			// update of the capture button's visibility
			if (event == 4120
					&& args != null) {
				if (args.get(8192) != null
						&& captureButton != null)
					captureButton.setVisibility(args
							.get(8192));
			}
		}
	};

	/**
	 * context must be the Activity whose layout holds the preview, since bindViews casts it and
	 * looks up views there.
	 */
	public DetailController(Context context, FragmentManager fragmentManager,
                            ShareManager listener) {
		this.context = context;
		this.fragmentManager = fragmentManager;
		shareManager = listener;
		infoPanel = new DetailInfoPanel(context);
		AdEventHub.getInstance().addListener(eventListener);

		bindViews();
	}

	private void setActionBarVisible(boolean visible) {
		// detailButton, returnButton
		detailButton.setVisibility(visible ? (showBottom ? View.VISIBLE
				: View.GONE) : View.GONE);
		returnButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void animateToDetail() {
		if (animator != null) {
			// A closing zoom cut short must not run its callbacks, which would empty the pager.
			animator.removeAllListeners();
			animator.cancel();
		}

		this.bottomBar.setVisibility(View.INVISIBLE);
		setActionBarVisible(false);

		Rect finalRect = new Rect();
		Point globalOffset = new Point();

		(((Activity) context).findViewById(R.id.container))
				.getGlobalVisibleRect(finalRect, globalOffset);

		// Both rects are moved into the container's coordinates, so their left and top match the
		// View.X and View.Y values being animated.
		startRect.offset(-globalOffset.x, -globalOffset.y);
		finalRect.offset(-globalOffset.x, -globalOffset.y);

		// Calculate start scale and extend the start bounds to the final
		// aspect ratio
		float startScale;
		// Example: container 1080x1920 (ratio 0.5625) and thumbnail 200x200 (ratio 1). Since
		// 0.5625 is not greater than 1, the else branch gives startScale 200/1080 ≈ 0.185 and
		// startHeight ≈ 355.6. Top and bottom each grow by about 77.8, so the thumbnail rect takes
		// the container's aspect ratio.
		if ((float) finalRect.width() / finalRect.height() > (float) startRect
				.width() / startRect.height()) {
			// Extend start bounds horizontally
			startScale = (float) startRect.height() / finalRect.height();
			float startWidth = startScale * finalRect.width();
			float deltaWidth = (startWidth - startRect.width()) / 2;
			startRect.left -= deltaWidth;
			startRect.right += deltaWidth;
		} else {
			// Extend start bounds vertically
			startScale = (float) startRect.width() / finalRect.width();
			float startHeight = startScale * finalRect.height();
			float deltaHeight = (startHeight - startRect.height()) / 2;
			startRect.top -= deltaHeight;
			startRect.bottom += deltaHeight;
		}

		previewView.setVisibility(View.VISIBLE);
		// A top-left pivot keeps the scaled view's corner at X/Y, so animating X/Y from the rect's
		// left/top lines the view up with the thumbnail.
		previewView.setPivotX(0);
		previewView.setPivotY(0);

		animator = new AnimatorSet();

		animator.play(ObjectAnimator.ofFloat(previewView, View.X,
				startRect.left, finalRect.left))
				.with(ObjectAnimator.ofFloat(previewView, View.Y, startRect.top,
						finalRect.top))
				.with(ObjectAnimator.ofFloat(previewView, View.SCALE_X,
						startScale, 1f))
				.with(ObjectAnimator.ofFloat(previewView, View.SCALE_Y,
						startScale, 1f));
		animator.setDuration(200);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				setActionBarVisible(true);
				setBottomBarVisible(true);
				// The backdrop darkens only after the zoom has settled.
				backdrop.setBackgroundColor(0xF1000000);
				animator = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				// Cancel restores the same state as end. A new opening or a close removes this
				// listener before cancelling, so it leaves their own bar state alone.
				setActionBarVisible(true);
				setBottomBarVisible(true);
				backdrop.setBackgroundColor(0xF1000000);
				animator = null;
			}
		});

		animator.start();

		// Kept for hidePreview, which zooms back to this scale.
		this.startScale = startScale;
	}

	private int currentIndex() {
		return pager.getCurrentItem();
	}

	public void bindViews() {
		previewView = ((Activity)this.context).findViewById(R.id.main_detail_preview);
		backdrop = ((Activity)this.context).findViewById(R.id.layout_addView);
		captureButton = previewView
				.findViewById(R.id.action_bar_button_capture_image);

		deleteButton = previewView.findViewById(R.id.btn_item_delete);
		bottomBar = previewView.findViewById(R.id.button_item_bottom_layout);
		returnButton = previewView.findViewById(R.id.action_bar_return_main);
		detailButton = previewView.findViewById(R.id.action_bar_button_detail);
		pager = (ViewPager) previewView.findViewById(R.id.main_detail_viewpager);
		adapter = new GifPagerAdapter(fragmentManager, context);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(this);
		// Keeps one page on each side alive, so neighbouring GifDetailFragments exist next to the
		// current one.
		pager.setOffscreenPageLimit(1);

		// The preview and capture button stay hidden until show.
		previewView.setVisibility(View.GONE);
		captureButton.setVisibility(View.GONE);
		pendingItems = new ArrayList<GifItem>();
	}

	@Override
	public void onPageScrollStateChanged(int value) {
		// do nothing
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
		// do nothing
	}

	public void openEditor(String path, int mode) {
		Intent intent = new Intent(context, GifActivity.class);
		intent.putExtra("mode", mode);
		intent.putExtra("path", path);
		((Activity)context).startActivityForResult(intent, 1107);
	}

	public void show(ArrayList<GifItem> items,
                     int position, Rect startRect, boolean showBottomButton) {

		this.items = items;
		// The adapter holds this same list, so removals in deleteCurrent change its count.
		adapter.setItems(items);
		// false jumps straight to the page with no scroll animation. It follows setItems so the
		// position already exists.
		pager.setCurrentItem(position, false);
		this.startRect = startRect;
		this.showBottom = showBottomButton;

		deleteButton.setVisibility(showBottomButton ? View.VISIBLE : View.GONE);
		detailButton.setVisibility(showBottomButton ? View.VISIBLE : View.GONE);

		captureButton.setVisibility(View.GONE);

		animateToDetail();
	}

	/**
	 * In both modes the bar hides and the backdrop turns light at once. immediately skips the zoom
	 * and swaps the items right away.
	 */
	public void hidePreview(boolean immediately) {
		this.bottomBar.setVisibility(View.INVISIBLE);
		backdrop.setBackgroundColor(0xFFFAFAFA);
		if (immediately) {
			previewView.setVisibility(View.GONE);
			adapter.setItems(pendingItems);
		} else {
			if (animator != null) {
				// An opening zoom cut short must not run its callbacks, which would show the bars
				// and darken the backdrop again.
				animator.removeAllListeners();
				animator.cancel();
			}

			animator = new AnimatorSet();

			// Single-value ofFloat animates from the current property value, so a close that
			// interrupts an opening starts from wherever the preview stands.
			animator.play(
					ObjectAnimator
							.ofFloat(previewView, View.X, startRect.left))
					.with(ObjectAnimator.ofFloat(previewView, View.Y,
							startRect.top))
					.with(ObjectAnimator.ofFloat(previewView, View.SCALE_X,
							startScale))
					.with(ObjectAnimator.ofFloat(previewView, View.SCALE_Y,
							startScale));

			animator.setDuration(200);
			animator.setInterpolator(new DecelerateInterpolator());

			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					previewView.setVisibility(View.GONE);
					// Swapping in pendingItems lets the pager drop the pages it held.
					adapter.setItems(pendingItems);
					animator = null;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					previewView.setVisibility(View.GONE);
					adapter.setItems(pendingItems);
					animator = null;
				}
			});

			animator.start();
		}
	}

	@Override
	public void onPageSelected(int page) {
		// A bar left GONE by an earlier hide comes back when the user moves to another page.
		if (bottomBar.getVisibility() == View.GONE) {
			setBottomBarVisible(true);
			if (showBottom)
				detailButton.setVisibility(View.VISIBLE);
		}
	}

	public void setBottomBarVisible(boolean visible) {
		// The tag records the latest target, so a hide animation that ends after a newer show
		// leaves the bar visible.
		bottomBar.setTag(visible);
		bottomBar.clearAnimation();
		// The bar stays visible while it slides out; GONE is set only when the hide ends.
		bottomBar.setVisibility(View.VISIBLE);
		// The bar slides up from one full own height below when showing, and slides down by the
		// same amount when hiding.
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, visible ? 1.0f : 0.0f,
				Animation.RELATIVE_TO_SELF, visible ? 0.0f : 1.0f);
		a.setDuration(150);
		a.setInterpolator(new LinearInterpolator());
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!((Boolean) bottomBar.getTag()))
					bottomBar.setVisibility(View.GONE);
			}
		});

		bottomBar.startAnimation(a);
	}

	public boolean isShowing() {
		// Stays true during the closing zoom until its end or cancel sets GONE.
		return previewView.getVisibility() == View.VISIBLE;
	}

	public void deleteCurrent() {
		// An index past the list end closes the preview at once.
		if (currentIndex() >= items.size()) {
			hidePreview(true);
			return;
		}

		GifItem itemToDelete = items.get(currentIndex());

		// The file goes from disk before the item leaves the list; the delete result is not
		// checked.
		new File(itemToDelete.filePath).delete();

		// remove(Object) takes out the first element equal to the item.
		items.remove(itemToDelete);

		if (items.size() > 0)
			adapter.notifyDataSetChanged();
		else
			hidePreview(true);
	}

	public void shareCurrent(int resId) {
		GifItem item = items.get(currentIndex());
		this.shareManager.shareItem(resId, item);
	}

	public void playCurrent() {
		if (currentIndex() >= items.size()) {
			hidePreview(true);
			return;
		}
		final GifItem item = items.get(currentIndex());
		// A local file with no id opens by its filePath; otherwise a thumbPath is used; with
		// neither, the GIF is downloaded first.
		if (item.filePath != null
				&& item.id == null)
			openEditor(item.filePath, 251);
		else if (item.thumbPath != null)
			openEditor(item.thumbPath, 255);
		else {
			GifDownloadTask gifDownloadTask = new GifDownloadTask(context, item,
					new DownloadCallback() {

						@Override
						public void onFinished(String result) {
							// Opens the path that the download task reports.
							openEditor(result, 255);
						}
					});
			gifDownloadTask.execute();
		}
	}

	public boolean isPreviewEnabled() {
		return showBottom;
	}

	public String getCurrentPath() {
		// Returns the item's url field, not its filePath.
		return items.get(currentIndex()).url;
	}

	public void onBackPressed() {
		// Called on every back press, before any panel or preview is closed.
		AdManager.getInstance(this.context).showInterstitialIfDue(
				null);
		// An open info panel takes the first back press; the next one starts the animated close.
		if (infoPanel != null && infoPanel.isShown())
			infoPanel.hide();
		else
			hidePreview(false);
	}

	public void showInFolder() {
		if (infoPanel != null)
			infoPanel.showFile(items.get(currentIndex()).filePath);
	}

	public void unregisterListener() {
		AdEventHub.getInstance().removeListener(eventListener);
	}
}
