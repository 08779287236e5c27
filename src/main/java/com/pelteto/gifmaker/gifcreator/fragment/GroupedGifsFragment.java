/*
 * Lays out the controller's gif groups as a vertical scroll in which each non-empty group shows
 * its label and then a grid of its gifs. When ads are enabled, one bottom ad slot is attached
 * after an early group. The whole layout is built inside onCreateView. Event 4115 therefore
 * rebuilds it by detaching and reattaching the fragment, while event 4117 only redraws the grids
 * through the adapters gathered in gridAdapters. The listener is added in each onCreateView and
 * removed in onDestroyView.
 */
package com.pelteto.gifmaker.gifcreator.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.activities.MainActivity;
import com.pelteto.gifmaker.gifcreator.main.MainGifController;
import com.pelteto.gifmaker.gifcreator.main.adapter.SelectableGridAdapter;
import com.pelteto.gifmaker.gifcreator.model.GifGroup;
import com.pelteto.gifmaker.gifcreator.model.GifItem;
import com.pelteto.gifmaker.gifcreator.util.AdEventHub;
import com.pelteto.gifmaker.gifcreator.util.AdManager;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.view.CustomTextView;
import com.pelteto.gifmaker.gifcreator.view.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupedGifsFragment extends Fragment {

    private MainGifController controller;
    /**
     * Taken once by setController; every build reads this field.
     */
    private ArrayList<GifGroup> groups;
    private ArrayList<SelectableGridAdapter> gridAdapters;

    AdEventHub.AdEventListener eventListener = new AdEventHub.AdEventListener() {
        @Override
        public void onEvent(int type, HashMap<Integer, Integer> data) {
            switch (type){
                case 4115:
                    refreshFragment();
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
     * True as soon as any group has a gif; an empty group list, or one with only empty groups,
     * gives false and the no-gif notice.
     */
    private boolean hasGifs(){
        for (GifGroup group : groups) {
            if (group.getGifs().size() > 0) {
                return true;
            }
        }
        return false;
    }

    public View createLabelView(LayoutInflater inflater, String timeLabel) {
        View labelView = inflater.inflate(R.layout.main_list_label_time, null);
        CustomTextView timeView = (CustomTextView) labelView.findViewById(R.id.main_label_time);
        timeView.setText(timeLabel);
        return labelView;
    }

    /**
     * Requires gridAdapters to exist; onCreateView creates or clears it before the first call.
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
     * Detaching then attaching makes the fragment manager recreate the view. onDestroyView and
     * onCreateView run again, which re-registers the listener and rebuilds every grid from groups.
     */
    public void refreshFragment() {
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    public void setController(MainGifController controller) {
        this.controller = controller;
        this.groups = this.controller.getGroups();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Falls back to the host's controller when none was set; a host other than MainActivity
        // gets no view and no listener.
        if (controller == null) {
            if (getActivity() instanceof MainActivity) {
                MainActivity parent = (MainActivity) getActivity();
                setController(parent.getGifController());
            } else {
                return null;
            }
        }
        AdEventHub.getInstance().addListener(eventListener);

        View view;
        if (controller.isLocalLoaded()) {
            if (hasGifs()) {
                if (gridAdapters == null) {
                    gridAdapters = new ArrayList<>();
                } else {
                    gridAdapters.clear();
                }
                ScrollView scrollView = new ScrollView(getContext());
                LinearLayout contentView = new LinearLayout(getContext());
                contentView.setOrientation(LinearLayout.VERTICAL);
                // count is the running number of gifs shown, and nGroup the number of non-empty
                // groups shown.
                int count = 0;
                int nGroup = 0;

                boolean canAddAds = AdManager.getInstance(getContext()).adsEnabled;
                for (GifGroup group : groups) {
                    if (group.getGifs().size() > 0){
                        count += group.getGifs().size();
                        nGroup += 1;
                        contentView.addView(createLabelView(inflater,group.label));
                        contentView.addView(createGridView(inflater,group.getGifs()));
                    }
                    // Checked after every group, empty ones included. The single ad is attached
                    // once the running gif count exceeds controller.getImageSize() or a third
                    // non-empty group is shown. Example with group sizes 2, 0, 3 and an image size
                    // of 4: count runs 2, 2, 5, so the ad follows the third group's grid.
                    if (canAddAds && (count > controller.getImageSize() || nGroup > 2)) {
                        controller.attachBottomAd(contentView);
                        canAddAds = false;
                    }
                }
                scrollView.addView(contentView);
                AppUtils.setTransientState(scrollView, true);
                view = scrollView;
            } else {
                view = inflater.inflate(R.layout.notice_no_gif, container, false);
                AppUtils.setTransientState(view, false);
            }
        } else {
            view = inflater.inflate(R.layout.progress_loading, container, false);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AdEventHub.getInstance().removeListener(eventListener);
    }
}
