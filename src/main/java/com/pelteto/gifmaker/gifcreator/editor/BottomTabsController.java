/*
 * Builds the editor's bottom bar, seven icon tabs kept in step with a ViewPager whose pages come
 * from EditorPagerAdapter. It also bridges the shared AdEventHub and the activity's editor
 * callback. Tab taps move the pager and swipes move the selected tab, through one listener on each
 * side. Hub events reach the callback only between startListening and stopListening, and the post
 * methods send editor state out through the same hub. Pages ask their activity through the
 * EditorHost interface for images and indices.
 */
package com.pelteto.gifmaker.gifcreator.editor;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.activities.GifActivity;
import com.pelteto.gifmaker.gifcreator.labeleditor.StickerItem;
import com.pelteto.gifmaker.gifcreator.frames.FrameStore;
import com.pelteto.gifmaker.gifcreator.util.AdEventHub;

import java.util.ArrayList;
import java.util.HashMap;

public class BottomTabsController {

    private Context context;
    private FragmentManager fragmentManager;

    private android.view.View tabContainer;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private EditorPagerAdapter pagerAdapter;

    private GifActivity.EditorCallback callback;
    private FrameStore editorState;

    /**
     * Pages check getActivity() with instanceof before reading from it. AddImageFragment keeps its
     * old values without a host, and EffectsFragment falls back to EFFECT_NONE.
     */
    public interface EditorHost {
        ArrayList<StickerItem> getImages(int type);

        int getLastFrameIndex();

        int getCurrentFrameIndex();

        int getSpeedProgress();

        int getSelectedFrame();

        int getSelectedEffect();

        int getLoopMode();
    }

    /**
     * The context must be the Activity whose layout already holds the bottom bar, because
     * setUpTabs casts it and looks up views right away.
     */
    public BottomTabsController(Context context,
                                FragmentManager fragmentManager,
                                GifActivity.EditorCallback callback,
                                FrameStore state) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.callback = callback;
        this.editorState = state;

        setUpTabs();
    }

    private void setUpTabs() {
        tabContainer = ((Activity) context).findViewById(R.id.bottom_button_gif_editor_layout);

        tabLayout = (TabLayout) tabContainer.findViewById(R.id.tab_button_bottom_gif);

        // Tabs are added in the same order as the adapter's pages 0 to 6, since a tab's position
        // is used directly as the pager item.
        TabLayout.Tab playTab = tabLayout.newTab().setIcon(R.drawable.bg_tab_play);
        tabLayout.addTab(playTab);
        TabLayout.Tab speedTab = tabLayout.newTab().setIcon(R.drawable.bg_tab_speed);
        tabLayout.addTab(speedTab);
        TabLayout.Tab effectTab = tabLayout.newTab().setIcon(R.drawable.bg_tab_effect);
        tabLayout.addTab(effectTab);
        TabLayout.Tab frameTab = tabLayout.newTab().setIcon(R.drawable.bg_tab_frame);
        tabLayout.addTab(frameTab);
        TabLayout.Tab labelTab = tabLayout.newTab().setIcon(R.drawable.bg_tab_label);
        tabLayout.addTab(labelTab);
        TabLayout.Tab stickerTab = tabLayout.newTab().setIcon(R.drawable.bg_tab_sticker);
        tabLayout.addTab(stickerTab);
        TabLayout.Tab imageTab = tabLayout.newTab().setIcon(R.drawable.bg_tab_image);
        tabLayout.addTab(imageTab);

        // Fixed mode with fill gravity shares the bar width among all seven tabs, with no
        // scrolling.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = (ViewPager) tabContainer.findViewById(R.id.pager_button_bottom_gif_editor);

        pagerAdapter = new EditorPagerAdapter(fragmentManager);

        viewPager.setAdapter(pagerAdapter);
        // Swipes update the highlighted tab, and the tab listener below handles the other
        // direction.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Pairs with startListening, after which hub events no longer reach the callback.
     */
    public void stopListening() {
        if (eventListener != null) {
            AdEventHub.getInstance().removeListener(eventListener);
        }
    }

    /**
     * Each post method broadcasts through the hub instead of calling pages, so this class holds no
     * references to its pages.
     */
    public void postLastFrameIndex(int lastFrameIndex){
        AdEventHub.getInstance().notifyLastFrameIndex(lastFrameIndex);
    }
    public void startListening() {
        if (eventListener != null) {
            AdEventHub.getInstance().addListener(eventListener);
        }
    }

    public void postSpeedProgress(int progress) {
        AdEventHub.getInstance().notifySpeedProgress(progress);
    }

    public void postShownFrame(int frameIndex) {
        AdEventHub.getInstance().notifyShownFrame(frameIndex);
    }

    /**
     * Routes hub events to the callback by type. Each event that carries params reads one key:
     * 8194 for the range thumb, 8195 for duration and 8196 for playback position. The event is
     * dropped if the callback, the map or that entry is null, which also keeps a null Integer from
     * being unboxed.
     */
    AdEventHub.AdEventListener eventListener = new AdEventHub.AdEventListener() {
        @Override
        public void onEvent(int type, HashMap<Integer, Integer> params) {
            switch (type) {
                // Scrub start (4098) and scrub end (4100) need no params.
                case 4098:
                    if (callback != null) {
                        callback.onScrubStart();
                    }
                    break;
                case 4100:
                    if (callback != null) {
                        callback.onScrubEnd();
                    }
                    break;
                case 4114:
                    if (callback != null && params != null && params.get(8194) != null) {
                        callback.onRangeThumbMoved(params.get(8194));
                    }
                    break;
                case 4099:
                    if (callback != null && params != null && params.get(8195) != null) {
                        callback.onDurationChanged(params.get(8195));
                    }
                    break;
                case 4102:
                    if (callback != null && params != null && params.get(8196) != null) {
                        callback.onPlaybackPositionChanged(params.get(8196));
                    }
                    break;
                // Other types, such as those the pages handle, are ignored here.
                default:
                    break;
            }
        }
    };
}
