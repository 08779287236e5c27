/*
 * Sets up two slide-up panels in the Activity's layout, one for still stickers and one for GIF
 * stickers, each with a three-tab TabLayout kept in step with a ViewPager. A click on a sticker
 * cell reads the name stored as the tag of its image_view_sticker view and hands it to the
 * OnStickerSelectedListener. The click then slides that panel away. Show and hide run a 150 ms
 * slide, and the wanted state is stored in the panel's view tag. The end callback reads that tag
 * and hides the panel only if no later call asked for it to stay. The context must be the Activity
 * whose content view holds both panels, since the constructor looks them up at once.
 */
package com.pelteto.gifmaker.gifcreator.labeleditor;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.Logger;
import com.pelteto.gifmaker.gifcreator.view.sticker.StickerPagerAdapter;

public class StickerTabController {

    private Context context;

    private View stickerTabView;
    private FragmentManager fragmentManager;

    private View gifTabView;
    private OnStickerSelectedListener stickerListener;

    /**
     * Receives the tag string of the tapped sticker from onStickerClick or onGifStickerClick.
     */
    public interface OnStickerSelectedListener {
        void onAssetStickerSelected(String assetName);

        void onGifStickerSelected(String gifAssetName);
    }

    /**
     * Both panels are looked up and wired here, so the layout must already be set. No listener
     * exists until setStickerListener is called.
     */
    public StickerTabController(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;

        initStickerTab();
        initGifStickerTab();

    }

    public void initStickerTab() {
        stickerTabView = ((Activity) context).findViewById(R.id.layout_sticker_tab_main);
        TabLayout mTabSticker = (TabLayout) stickerTabView.findViewById(R.id.tab_sticker);
        mTabSticker.addTab(mTabSticker.newTab().setIcon(R.drawable.tab_01));
        mTabSticker.addTab(mTabSticker.newTab().setIcon(R.drawable.tab_02));
        mTabSticker.addTab(mTabSticker.newTab().setIcon(R.drawable.tab_03));
        mTabSticker.setTabMode(TabLayout.MODE_FIXED);
        mTabSticker.setTabGravity(TabLayout.GRAVITY_FILL);
        final ViewPager stickerPager = (ViewPager) stickerTabView.findViewById(R.id.pager_sticker);
        // The last argument, 1 here and 2 for the GIF panel, is the only difference between the
        // two adapters.
        final StickerPagerAdapter stickerPagerAdapter = new StickerPagerAdapter(
                fragmentManager, mTabSticker
                .getTabCount(), 1);
        stickerPager.setAdapter(stickerPagerAdapter);
        // Page swipes move the tab indicator, and the tab listener below moves the pager, keeping
        // both in step.
        stickerPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabSticker));
        mTabSticker.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                stickerPager.setCurrentItem(tab.getPosition());
            }
        });
    }

    /**
     * Expects the clicked cell to contain an image_view_sticker whose tag is the sticker name.
     * With no tag or no listener, the click does nothing and the panel stays open.
     */
    public void onStickerClick(View v) {
        View imgIcon = v.findViewById(R.id.image_view_sticker);
        if (imgIcon != null && imgIcon.getTag() != null) {
            String stickerName = (String) imgIcon.getTag();
            if (stickerName != null) {
                Logger.logDebug("sticker.debug", "sticker name = " + stickerName);
                if (stickerListener != null) {
                    stickerListener.onAssetStickerSelected(stickerName);
                    setStickerTabVisible(false);
                }
            }
        }

    }

    public void setStickerListener(OnStickerSelectedListener listener) {
        stickerListener = listener;
    }

    public void setStickerTabVisible(final boolean visible) {

        // The tag records the requested state before any old animation is cleared. That way a
        // stale end callback reads the new target, and a show that interrupts a hide stays
        // visible.
        stickerTabView.setTag(visible);
        stickerTabView.clearAnimation();
        // The panel is made visible even when hiding, so the slide-out can be seen; it is set to
        // GONE only at the end.
        stickerTabView.setVisibility(View.VISIBLE);

        // Slides vertically by the panel's own height. Showing moves it from one height below into
        // place, and hiding moves it from its place to one height below.
        TranslateAnimation trans = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, visible ? 1.0f : 0.0f,
                Animation.RELATIVE_TO_SELF, visible ? 0.0f : 1.0f);

        trans.setDuration(150);
        trans.setInterpolator(new LinearInterpolator());
        trans.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!(Boolean) stickerTabView.getTag()) {
                    stickerTabView.setVisibility(View.GONE);
                }
            }
        });
        stickerTabView.startAnimation(trans);
    }

    public void initGifStickerTab() {
        gifTabView = ((Activity) context).findViewById(R.id.layout_gif_sticker_tab_main);
        TabLayout mTabGifSticker = (TabLayout) gifTabView.findViewById(R.id.gif_tab_sticker);
        mTabGifSticker.addTab(mTabGifSticker.newTab().setIcon(R.drawable.gif_tab_00));
        mTabGifSticker.addTab(mTabGifSticker.newTab().setIcon(R.drawable.gif_tab_01));
        mTabGifSticker.addTab(mTabGifSticker.newTab().setIcon(R.drawable.gif_tab_02));
        mTabGifSticker.setTabMode(TabLayout.MODE_FIXED);
        mTabGifSticker.setTabGravity(TabLayout.GRAVITY_FILL);
        final ViewPager gifStickerPager = (ViewPager) gifTabView.findViewById(R.id.gif_pager_sticker);
        final StickerPagerAdapter gifStickerPagerAdapter = new StickerPagerAdapter(
                fragmentManager, mTabGifSticker
                .getTabCount(), 2);
        gifStickerPager.setAdapter(gifStickerPagerAdapter);
        gifStickerPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabGifSticker));
        mTabGifSticker.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                gifStickerPager.setCurrentItem(tab.getPosition());
            }
        });
    }

    /**
     * Works like onStickerClick but reports through onGifStickerSelected and closes the GIF panel.
     */
    public void onGifStickerClick(View v) {
        View imgIcon = v.findViewById(R.id.image_view_sticker);
        if (imgIcon != null && imgIcon.getTag() != null) {
            String gifStickerName = (String) imgIcon.getTag();
            if (gifStickerName != null) {
                Logger.logDebug("sticker.debug", "gif sticker name = "
                        + gifStickerName);
                if (stickerListener != null) {
                    stickerListener.onGifStickerSelected(gifStickerName);
                    setGifStickerTabVisible(false);
                }
            }
        }
    }

    /**
     * Uses the same tag and slide logic as setStickerTabVisible, applied to the GIF panel.
     */
    public void setGifStickerTabVisible(final boolean visible) {

        gifTabView.setTag(visible);
        gifTabView.clearAnimation();
        gifTabView.setVisibility(View.VISIBLE);

        TranslateAnimation trans = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, visible ? 1.0f : 0.0f,
                Animation.RELATIVE_TO_SELF, visible ? 0.0f : 1.0f);

        trans.setDuration(150);
        trans.setInterpolator(new LinearInterpolator());
        trans.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!(Boolean) gifTabView.getTag()) {
                    gifTabView.setVisibility(View.GONE);
                }
            }
        });
        gifTabView.startAnimation(trans);

    }

    /**
     * This stays true while a hide animation runs, since the panel becomes GONE only when the
     * animation ends.
     */
    public boolean isStickerTabVisible() {
        return stickerTabView.getVisibility() == View.VISIBLE;
    }

    public boolean isGifStickerTabVisible() {
        return gifTabView.getVisibility() == View.VISIBLE;
    }

}
