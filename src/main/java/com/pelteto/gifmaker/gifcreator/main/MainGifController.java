/*
 * Runs the main GIF list screen. It wires a two-tab pager into the activity's layout, sizes grid
 * columns from the screen width, creates two native ad views and owns a GifLoader that supplies
 * the local, online, grouped and full local GIF lists. The loader reports progress through
 * onDataEvent, which updates the localLoaded and ready flags and forwards state codes to
 * AdEventHub. The grid adapters call back into openPreview, toggleDeleteBar and
 * updateSelectionCount. Selection lives in each GifItem's selected flag, which clearSelection and
 * deleteSelected walk across the local list and every group.
 */
package com.pelteto.gifmaker.gifcreator.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import com.google.android.gms.ads.NativeExpressAdView;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.detail.DetailController;
import com.pelteto.gifmaker.gifcreator.model.GifGroup;
import com.pelteto.gifmaker.gifcreator.model.GifItem;
import com.pelteto.gifmaker.gifcreator.util.AdEventHub;
import com.pelteto.gifmaker.gifcreator.util.AdManager;
import com.pelteto.gifmaker.gifcreator.util.Logger;
import com.pelteto.gifmaker.gifcreator.view.CustomTextView;

import java.io.File;
import java.util.ArrayList;

public class MainGifController
{
    private Context context;
    private FragmentManager fragmentManager;
    /**
     * Opened by openPreview with the list for the current page, and hidden when the loader reports
     * state 302.
     */
    private DetailController previewLauncher;
    private NativeExpressAdView topAd;
    private NativeExpressAdView bottomAd;
    private View gifListLayout;
    private View deleteBar;
    private CustomTextView deleteInfoText;
    private GifTabAdapter pagerAdapter;
    private GifLoader gifLoader;
    private ViewPager viewPager;

    /**
     * Set true by state 303 and false by state 302 in onDataEvent.
     */
    private boolean localLoaded;
    /**
     * Set true by state 305 and false by state 304; until it is true, refreshItem and searchGiphy
     * do nothing.
     */
    private boolean ready;

    private int columnCount;
    private int columnWidth;

    /**
     * The views, column sizes and ads are set up before the GifLoader is built with this
     * controller, so any callback from the loader finds them already in place.
     */
    public MainGifController(Context context, FragmentManager fragmentManager, DetailController previewLauncher)
    {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.localLoaded = false;
        this.ready = false;
        this.previewLauncher = previewLauncher;
        setupTabs();
        computeColumns();
        loadAds();
        gifLoader = new GifLoader(context, this);
    }

    public void onDestroy()
    {
        if (gifLoader != null)
        {
            gifLoader.release();
        }
    }

    /**
     * Twice the column count, so 3 columns give 6.
     */
    public int getImageSize()
    {
        return columnCount * 2;
    }

    public int getColumnCount()
    {
        return columnCount;
    }

    public int getColumnWidth()
    {
        return columnWidth;
    }

    public boolean isLocalLoaded()
    {
        return localLoaded;
    }

    public boolean isReady()
    {
        return ready;
    }

    /**
     * Screen width in dp divided by 100, truncated and capped at 4. For example, 1080 px at
     * density 3 is 360 dp, which gives 3 columns of 360 px each. 1600 px at density 2 is 800 dp,
     * which gives 8, capped to 4 columns of 400 px.
     */
    private void computeColumns()
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        columnCount = (int) ((dm.widthPixels / dm.density) / 100);
        if (columnCount > 4)
        {
            columnCount = 4;
        }

        columnWidth = dm.widthPixels / columnCount;
    }

    /**
     * Both ads share one size: the screen width in dp less 6, by a fixed 140 dp. A 360 dp wide
     * screen gives 354 x 140.
     */
    private void loadAds()
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int mAdsWidthDp = (int) (displayMetrics.widthPixels / displayMetrics.density);
        mAdsWidthDp = mAdsWidthDp - 6;
        int mAdsHeightDp = 140;

        Logger.logInfo("mAdsWidthDp = " + mAdsWidthDp + ", mAdsHeightDp = " + mAdsHeightDp);

        topAd = AdManager.getInstance(context).createNativeExpressAd(mAdsWidthDp, mAdsHeightDp, "ca-app-pub-0000000000000000/0000000000");
        bottomAd = AdManager.getInstance(context).createNativeExpressAd(mAdsWidthDp, mAdsHeightDp, "ca-app-pub-0000000000000000/0000000000");
    }

    /**
     * Does nothing unless the top ad exists and is visible. An Android view can have only one
     * parent, so the ad is detached from its current LinearLayout before it is added, centred, to
     * the new one.
     */
    public void attachTopAd(LinearLayout linearLayout)
    {
        if (topAd != null && topAd.getVisibility() == View.VISIBLE)
        {
            if (topAd.getParent() != null)
            {
                ((LinearLayout) topAd.getParent()).removeView(topAd);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            linearLayout.addView(topAd, params);
        }
    }

    /**
     * Same steps as attachTopAd, applied to the bottom ad view.
     */
    public void attachBottomAd(LinearLayout linearLayout)
    {
        if (bottomAd != null && bottomAd.getVisibility() == View.VISIBLE)
        {
            if (bottomAd.getParent() != null)
            {
                ((LinearLayout) bottomAd.getParent()).removeView(bottomAd);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            linearLayout.addView(bottomAd, params);
        }
    }

    /**
     * The context must be an Activity whose layout holds these view ids. The adapter gets its page
     * count from the two tabs added here. Page swipes move the tab indicator, and tab selection
     * drives the pager.
     */
    public void setupTabs()
    {
        gifListLayout = ((Activity) context).findViewById(R.id.main_list_gif);
        deleteBar = ((Activity) context).findViewById(R.id.delete_layout);
        deleteInfoText = (CustomTextView) deleteBar.findViewById(R.id.text_delete_information);
        final TabLayout tabLayout = (TabLayout) gifListLayout.findViewById(R.id.main_tablayout);
        tabLayout.addTab(tabLayout.newTab().setText("MY GIF"));
        tabLayout.addTab(tabLayout.newTab().setText("OTHER"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        viewPager = (ViewPager) gifListLayout.findViewById(R.id.main_viewpager);
        final AppBarLayout appBarLayout = (AppBarLayout) gifListLayout.findViewById(R.id.main_tab_parent_layout);
        pagerAdapter = new GifTabAdapter(fragmentManager, tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // Changing tabs while items are selected clears every selection and fades the
                // delete bar out before the page changes.
                if (isDeleteBarShown())
                {
                    clearSelection();
                }
                // Expands the app bar so the tab strip is on screen for the newly chosen page.
                appBarLayout.setExpanded(true);
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });
    }

    /**
     * Maps loader state codes onto the two flags. 303 and 302 set localLoaded and notify 4115, and
     * 302 also hides the preview. 305 and 304 set ready and notify 4116. Any other code is
     * ignored.
     */
    public void onDataEvent(int state)
    {
        switch (state)
        {
            case 303:
                localLoaded = true;
                Logger.logInfo("LoadDataHandler.LOAD_LOCAL_FINISH");
                AdEventHub.getInstance().notifyStateChanged(4115);
                break;
            case 305:
                ready = true;
                AdEventHub.getInstance().notifyStateChanged(4116);
                break;
            case 304:
                ready = false;
                AdEventHub.getInstance().notifyStateChanged(4116);
                break;
            case 302:
                localLoaded = false;
                AdEventHub.getInstance().notifyStateChanged(4115);
                // A null preview launcher is allowed here, and the preview is then simply not
                // hidden.
                if (previewLauncher != null)
                {
                    previewLauncher.hidePreview(true);
                }
                break;
            default:
                break;
        }
    }

    public ArrayList<GifItem> getLocalItems()
    {
        return gifLoader.getLocalGifs();
    }

    public ArrayList<GifItem> getOtherItems()
    {
        return gifLoader.getGiphyGifs();
    }

    public ArrayList<GifGroup> getGroups()
    {
        return gifLoader.getFolders();
    }

    /**
     * Backs the third pager page in openPreview, and deleteSelected also removes deleted items
     * from it.
     */
    public ArrayList<GifItem> getTrashItems()
    {
        return gifLoader.getAllLocalGifs();
    }

    /**
     * Posts the same 4115 notification as the local-load states, without changing either flag.
     */
    public void requestRefresh()
    {
        AdEventHub.getInstance().notifyStateChanged(4115);
    }

    /**
     * The page number is passed on as the loader's category, but only once the loader has reported
     * ready.
     */
    public void refreshItem(int page)
    {
        if (ready)
        {
            gifLoader.setCategory(page);
        }
    }

    public void searchGiphy(String query)
    {
        if (ready)
        {
            gifLoader.search(query);
        }
    }

    /**
     * Dispatches the delete bar's two buttons by view id; any other id is ignored.
     */
    public void onActionClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btn_snackbar_delete:
                deleteSelected();
                break;
            case R.id.btn_snackbar_cancel:
                clearSelection();
                break;
            default:
                break;
        }
    }

    /**
     * The tag records the state being moved to, and the end listener reads it. A fade-out that is
     * overtaken by a later show therefore does not set the bar to GONE. Clearing the running
     * animation and forcing visibility and full alpha first makes every call fade over 200 ms from
     * a known, visible state.
     */
    public void toggleDeleteBar(boolean show)
    {
        deleteBar.setTag(show);
        deleteBar.clearAnimation();
        deleteBar.setVisibility(View.VISIBLE);
        deleteBar.setAlpha(1.0f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(show ? 0 : 1, show ? 1 : 0);
        alphaAnimation.setDuration(200);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The tag is always a Boolean here, because it is set at the start of
                // toggleDeleteBar before any animation begins.
                if (!(boolean) deleteBar.getTag())
                {
                    deleteBar.clearAnimation();
                    deleteBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        deleteBar.startAnimation(alphaAnimation);
    }

    /**
     * Counts selected items in the local list and in every group; the online and full local lists
     * are not counted. It writes the count and the image string into the bar, so 2 local and 1
     * grouped item show "3 ..." and the method returns true. A count of 0 returns false.
     */
    public boolean updateSelectionCount()
    {
        boolean hasSelected = false;
        int count = 0;
        for (GifItem itm : getLocalItems())
        {
            if (itm.selected)
            {
                count++;
            }
        }
        for (GifGroup group : getGroups())
        {
            for (GifItem itm : group.getGifs())
            {
                if (itm.selected)
                {
                    count++;
                }
            }
        }
        deleteInfoText.setText(count + " " + context.getResources().getString(R.string.image));
        if (count == 0)
        {
            hasSelected = false;
        } else
        {
            hasSelected = true;
        }
        return hasSelected;
    }

    /**
     * The list is chosen by the current pager page, and the item's position is found with indexOf.
     * The last argument is true for the local and full local lists and false for the online list.
     * Page values other than 0 to 2 open nothing.
     */
    public void openPreview(GifItem gifItem, Rect bound)
    {
        switch (viewPager.getCurrentItem())
        {
            case 0:
                int index = getLocalItems().indexOf(gifItem);
                previewLauncher.show(getLocalItems(), index, bound, true);
                break;
            case 1:
                int index2 = getOtherItems().indexOf(gifItem);
                previewLauncher.show(getOtherItems(), index2, bound, false);
                break;
            case 2:
                int index3 = getTrashItems().indexOf(gifItem);
                previewLauncher.show(getTrashItems(), index3, bound, true);
                break;
        }
    }

    /**
     * Resets the selected flag across the local list and all groups, fades out the delete bar and
     * then notifies 4117.
     */
    public void clearSelection()
    {
        for (GifItem itm : getLocalItems())
        {
            itm.selected = false;
        }
        for (GifGroup group : getGroups())
        {
            for (GifItem itm : group.getGifs())
            {
                itm.selected = false;
            }
        }
        toggleDeleteBar(false);
        AdEventHub.getInstance().notifyStateChanged(4117);
    }

    /**
     * Selected items are collected first and removed in a second pass. Removing them while
     * iterating the same lists would throw ConcurrentModificationException.
     */
    private void deleteSelected()
    {
        ArrayList<GifItem> itemsToDelete = new ArrayList<>();
        for (GifItem itm : getLocalItems())
        {
            if (itm.selected)
            {
                itemsToDelete.add(itm);
            }
        }
        for (GifGroup group : getGroups())
        {
            for (GifItem itm : group.getGifs())
            {
                if (itm.selected)
                {
                    itemsToDelete.add(itm);
                }
            }
        }
        for (GifItem itm : itemsToDelete)
        {
            // An item found in the local list is removed only from there. Any other item is
            // removed from every group and, if present, from the full local list.
            if (getLocalItems().contains(itm))
            {
                getLocalItems().remove(itm);
            } else
            {
                for (GifGroup gr : getGroups())
                {
                    gr.removeGif(itm);
                }
                if (getTrashItems().contains(itm))
                    getTrashItems().remove(itm);
            }
            // The file at the item's path is deleted from disk whichever list held it.
            new File(itm.filePath).delete();
        }
        itemsToDelete.clear();
        toggleDeleteBar(false);
        // After deletion the bar fades out and the same 4115 notification as a local reload is
        // posted.
        AdEventHub.getInstance().notifyStateChanged(4115);
    }

    /**
     * During a fade-out the bar stays VISIBLE until the animation ends, so it still counts as
     * shown until then.
     */
    public boolean isDeleteBarShown()
    {
        return deleteBar.getVisibility() == View.VISIBLE;
    }

    public Context getContext()
    {
        return context;
    }
}
