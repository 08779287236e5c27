/*
 * Lays out the controller's local gifs as a vertical scroll of day labels, each followed by a grid
 * of that day's gifs. When ads are enabled, one top ad slot is attached after an early group.
 * buildContent chooses between a loading view, an empty notice and the grouped scroll.
 * onCreateView wraps the result in the FrameLayout kept in container, so refreshContent can swap
 * it in place. An AdEventHub listener is registered in onCreateView and removed in onDestroyView.
 * On event 4115 it rebuilds everything; on 4117 it only redraws the existing grids through the
 * adapters collected in gridAdapters.
 */
package com.pelteto.gifmaker.gifcreator.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.activities.MainActivity;
import com.pelteto.gifmaker.gifcreator.main.MainGifController;
import com.pelteto.gifmaker.gifcreator.main.adapter.SelectableGridAdapter;
import com.pelteto.gifmaker.gifcreator.model.GifItem;
import com.pelteto.gifmaker.gifcreator.util.AdEventHub;
import com.pelteto.gifmaker.gifcreator.util.AdManager;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.view.CustomTextView;
import com.pelteto.gifmaker.gifcreator.view.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DateGifsFragment extends Fragment {

    /**
     * Provides load state, the gif list, column sizing and ad attachment; it must be set, by
     * setController or by onCreateView, before buildContent runs.
     */
    private MainGifController controller;
    private ArrayList<GifItem> gifs;
    /**
     * Holds one adapter per day grid and is refilled by each buildContent, so 4117 events reach
     * only the grids now shown; it stays null until the first non-empty build.
     */
    private ArrayList<SelectableGridAdapter> gridAdapters;
    /**
     * Stays null until onCreateView runs, and refreshContent does nothing while it is null.
     */
    private FrameLayout container;

    AdEventHub.AdEventListener eventListener = new AdEventHub.AdEventListener() {
        @Override
        public void onEvent(int type, HashMap<Integer, Integer> data) {
            switch (type){
                case 4115:
                    refreshContent();
                    break;
                case 4117:
                    // No grid has been built while loading or with no gifs.
                    if (gridAdapters == null) break;
                    for (SelectableGridAdapter adapter : gridAdapters) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    /**
     * Returns a new view on each call and never touches container itself. The loading view wins
     * while isLocalLoaded is false, even if gifs already holds items.
     */
    public View buildContent(LayoutInflater inflater) {
        View contentView;
        if (controller.isLocalLoaded()) {
            if (gifs.size() > 0) {
                // The old adapters are dropped because the grids from the previous build are being
                // discarded.
                if (gridAdapters == null) {
                    gridAdapters = new ArrayList<>();
                } else {
                    gridAdapters.clear();
                }
                ScrollView scrollView = new ScrollView(getContext());
                LinearLayout dataView = new LinearLayout(getContext());
                dataView.setOrientation(LinearLayout.VERTICAL);

                Calendar timeObj = Calendar.getInstance();
                int monthLastGif, yearLastGif, dayLastGif, index = 0, count = 0;
                boolean canAddAds = AdManager.getInstance(getContext()).adsEnabled;
                // gifs are grouped by consecutive items sharing the same day
                while (index < gifs.size()) {
                    timeObj.setTimeInMillis(gifs.get(index).lastModified);
                    yearLastGif = timeObj.get(Calendar.YEAR);
                    monthLastGif = timeObj.get(Calendar.MONTH);
                    dayLastGif = timeObj.get(Calendar.DATE);
                    // Calendar.MONTH is zero-based, so a month value of 0 prints as 1; the parts
                    // are not zero-padded.
                    String date = String.valueOf(dayLastGif) + "/" +
                            String.valueOf(monthLastGif + 1) + "/" +
                            String.valueOf(yearLastGif);
                    dataView.addView(createLabelView(inflater, date));
                    ArrayList<GifItem> items = new ArrayList<>();
                    // Consumes items while they share year, month and day with the group's first
                    // item. It stops on the first differing item, with index pointing at it, or at
                    // the end of the list. Same-day gifs that are not adjacent in gifs become
                    // separate groups with repeated labels.
                    while (yearLastGif == timeObj.get(Calendar.YEAR) &&
                            monthLastGif == timeObj.get(Calendar.MONTH) &&
                            dayLastGif == timeObj.get(Calendar.DATE)) {
                        items.add(gifs.get(index));
                        index++;
                        if (index >= gifs.size()) break;
                        timeObj.setTimeInMillis(gifs.get(index).lastModified);
                    }
                    // This decrement and the increment below cancel out, so the next group starts
                    // at the first unconsumed item; between them, index is this group's last item.
                    // Example with days A, A, B: the first pass leaves index at 2, it drops to 1
                    // for the ad check, returns to 2, and B forms the second group.
                    index--;
                    count++;
                    dataView.addView(createGridView(inflater, items));
                    // The ad goes after the first group whose last index exceeds
                    // controller.getImageSize(), or after the third group, whichever comes first;
                    // clearing canAddAds blocks any further ad.
                    if (canAddAds && (index > controller.getImageSize() || count > 2)) {
                        controller.attachTopAd(dataView);
                        canAddAds = false;
                    }
                    index += 1;
                }

                scrollView.addView(dataView);
                AppUtils.setTransientState(scrollView, true);
                contentView = scrollView;
            } else {
                contentView = inflater.inflate(R.layout.notice_no_gif_create_new, null);
                AppUtils.setTransientState(contentView, false);
            }
        } else {
            contentView = inflater.inflate(R.layout.progress_loading, null);
        }
        return contentView;
    }

    public View createLabelView(LayoutInflater inflater, String timeLabel) {
        View labelView = inflater.inflate(R.layout.main_list_label_time, null);
        CustomTextView timeView = (CustomTextView) labelView.findViewById(R.id.main_label_time);
        timeView.setText(timeLabel);
        return labelView;
    }

    /**
     * Adds the new adapter to gridAdapters, so that list must already exist; buildContent creates
     * or clears it first. Each grid clears the image of any item view moved to the scrap heap.
     */
    public View createGridView(LayoutInflater inflater, ArrayList<GifItem> gifs) {
        View gridView = inflater.inflate(R.layout.grid_view_your_gif, null, false);
        ExpandableHeightGridView grid = (ExpandableHeightGridView) gridView.findViewById(R.id.grid_view);
        SelectableGridAdapter adapter = new SelectableGridAdapter(getContext(), gifs, controller.getColumnWidth(), controller);
        grid.setNumColumns(controller.getColumnCount());
        grid.setAdapter(adapter);
        gridAdapters.add(adapter);
        grid.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                AppUtils.clearGridItemImage(view);
            }
        });
        return gridView;
    }

    /**
     * Discards the current content and rebuilds it from the gifs field.
     */
    public void refreshContent() {
        if (container != null) {
            container.removeAllViews();
            container.addView(buildContent(LayoutInflater.from(getContext())));
        }
    }

    /**
     * Takes the list from getLocalItems once; later rebuilds read this field, not the controller.
     */
    public void setController(MainGifController controller) {
        this.controller = controller;
        this.gifs = this.controller.getLocalItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup parent, Bundle savedInstanceState) {

        // Falls back to the host's controller when none was set. A host other than MainActivity
        // gets no view, and no listener is registered.
        if (controller == null) {
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                setController(mainActivity.getGifController());
            } else {
                return null;
            }
        }

        // Paired with the removal in onDestroyView, so the registration lasts as long as the view.
        AdEventHub.getInstance().addListener(eventListener);

        container = new FrameLayout(getContext());
        container.addView(buildContent(inflater));

        return container;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AdEventHub.getInstance().removeListener(eventListener);
    }
}
