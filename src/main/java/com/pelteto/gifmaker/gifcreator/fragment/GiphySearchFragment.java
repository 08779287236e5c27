/*
 * Shows the controller's other-items list in a swipe-to-refresh grid, driven by a category spinner
 * whose position 4 opens a sliding search bar instead of loading a category. onItemSelected acts
 * on a spinner choice only when spinnerTouched is set. onTouch sets that flag, and updateViews,
 * reloadData and onItemSelected clear it, so selections not preceded by a touch are ignored.
 * Searches go through controller.searchGiphy and category loads through controller.refreshItem. On
 * AdEventHub event 4116, reloadData refreshes the views. setController must run before the view is
 * built, because it creates the spinner adapter that onCreateView installs.
 */
package com.pelteto.gifmaker.gifcreator.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.activities.MainActivity;
import com.pelteto.gifmaker.gifcreator.main.MainGifController;
import com.pelteto.gifmaker.gifcreator.main.adapter.GridAdapter;
import com.pelteto.gifmaker.gifcreator.model.GifItem;
import com.pelteto.gifmaker.gifcreator.util.AdEventHub;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.Logger;
import com.pelteto.gifmaker.gifcreator.view.CustomEditText;
import com.pelteto.gifmaker.gifcreator.view.CustomSpinner;
import com.pelteto.gifmaker.gifcreator.view.CustomTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class GiphySearchFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener {
    /**
     * Captured in onCreateView; used for hiding the keyboard and for the no-results string.
     */
    private Context context;
    private View noGifsView;
    private View progressView;

    private View searchBar;
    private CustomEditText searchInput;
    private View closeButton;
    private CustomTextView noResultsText;
    private SwipeRefreshLayout refreshLayout;
    private GridView gridView;
    private GridAdapter gifAdapter;
    private MainGifController controller;

    private String[] categories;
    private CustomSpinner categorySpinner;
    private ArrayAdapter<String> categoryAdapter;
    /**
     * Set by a touch on the spinner, or at the end of a hide animation, to mark the next selection
     * event as one to act on.
     */
    private boolean spinnerTouched = false;

    /**
     * The grid adapter is built over this same list object, so reloadData only notifies it rather
     * than replacing it.
     */
    private ArrayList<GifItem> gifs;

    /**
     * Registered in onResume and removed in onPause, so events arriving while paused are not seen.
     */
    AdEventHub.AdEventListener eventListener = new AdEventHub.AdEventListener() {
        @Override
        public void onEvent(int type, HashMap<Integer, Integer> data) {
            if (type == 4116) {
                reloadData();
            }
        }
    };

    /**
     * The tag records the latest requested state and is written before clearAnimation, so the end
     * callback of a cancelled animation reads the new target, not its own. The bar is made visible
     * first so it is drawn while sliding in either direction.
     */
    private void animateSearchBar(final boolean isVisible) {
        searchBar.setTag(Boolean.valueOf(isVisible));
        searchBar.clearAnimation();
        searchBar.setVisibility(View.VISIBLE);
        // Y offsets are fractions of the bar's own height: showing slides from -1 (fully above) to
        // 0, hiding from 0 to -1, over 150 ms at constant speed.
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, isVisible ? -1.0f : 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, isVisible ? 0 : -1.0f);
        animation.setDuration(150);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only hiding does work at the end. The spinner goes back to position 0 with
                // spinnerTouched set, so if that selection reaches onItemSelected it is handled
                // like a user choice and calls controller.refreshItem(0). Then the bar leaves the
                // layout and the keyboard is hidden.
                if (!(Boolean)searchBar.getTag()) {
                    spinnerTouched = true;
                    categorySpinner.setSelection(0);
                    searchBar.setVisibility(View.GONE);
                    AppUtils.hideKeyboard(context);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        searchBar.startAnimation(animation);
    }

    /**
     * Brings the child views in line with controller.isReady() and the size of gifs. It also
     * installs a new editor listener on each call, replacing the previous one.
     */
    private void updateViews(){
        refreshLayout.setRefreshing(false);
        // Keeps whatever state the bar already has, so a bar opened for searching stays open
        // across reloads.
        searchBar.setVisibility(isSearchBarVisible()?View.VISIBLE:View.GONE);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                Logger.logDebug("gif.debug", "onEditorAction "+ actionId);
                // Only the keyboard's search action submits; other actions return false so their
                // default handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    submitSearch();
                    return true;
                }

                return false;
            }
        });
        // Drops any touch recorded before this refresh, so the next selection must come from a new
        // touch.
        spinnerTouched = false;
        if (controller.isReady()) {
            categorySpinner.setEnabled(true);
            searchInput.setEnabled(true);
            progressView.setVisibility(View.GONE);
            if (gifs.size() > 0) {
                noResultsText.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                noGifsView.setVisibility(View.GONE);
                AppUtils.setTransientState(gridView, true);
            } else {
                // An empty list is shown as "no gifs" unless the spinner is on the search entry.
                // In that case the query found nothing, and the message is formatted with the
                // current input text.
                if (!isCategorySearch()) {
                    noResultsText.setVisibility(View.GONE);
                    noGifsView.setVisibility(View.VISIBLE);
                } else {
                    noResultsText.setVisibility(View.VISIBLE);
                    noResultsText.setText(String.format(context.getString(R.string.no_results_found_for), searchInput.getText()));
                    noGifsView.setVisibility(View.GONE);
                }
                gridView.setVisibility(View.GONE);
                AppUtils.setTransientState(gridView, false);
            }
        } else {
            // While the controller is not ready, input is disabled and only the progress view
            // shows.
            searchInput.setEnabled(false);
            categorySpinner.setEnabled(false);
            noResultsText.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
            noGifsView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            AppUtils.setTransientState(gridView, false);
            // Not ready
        }
    }

    /**
     * Hides the keyboard, then sends the raw input text, which may be empty, to
     * controller.searchGiphy.
     */
    private void submitSearch() {
        AppUtils.hideKeyboard(context);
        controller.searchGiphy(searchInput.getText().toString());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        spinnerTouched = true;
        return false;
    }

    private boolean isSearchBarVisible(){
        return searchBar.getVisibility() == View.VISIBLE;
    }

    // spinner position 4 is the search entry
    private boolean isCategorySearch(){
        return categorySpinner.getSelectedItemPosition() == 4;
    }

    @Override
    public void onRefresh() {
        controller.refreshItem(categorySpinner.getSelectedItemPosition());
    }

    /**
     * Must run before onCreateView sets up the spinner, since setupCategorySpinner builds
     * categoryAdapter from controller.getContext().
     */
    public void setController(MainGifController controller) {
        this.controller = controller;
        gifs = this.controller.getOtherItems();
        setupCategorySpinner();
    }

    /**
     * When the fragment is visible, the existing views and adapter are updated in place. Otherwise
     * detaching and reattaching makes the fragment manager rebuild the view, and onCreateView then
     * calls updateViews itself.
     */
    public void reloadData() {
        spinnerTouched = false;
        if (this.isVisible()) {
            updateViews();
            gifAdapter.notifyDataSetChanged();
        } else {
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        }
    }

    /**
     * Entries come from the category string array, and their order defines the positions passed to
     * refreshItem and checked by isCategorySearch.
     */
    public void setupCategorySpinner(){
        categories = controller.getContext().getResources().getStringArray(R.array.category);
        categoryAdapter = new ArrayAdapter<>(controller.getContext(),android.R.layout.simple_spinner_item,categories);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.giphy_search_button:
                submitSearch();
                break;
            case R.id.giphy_search_close:
                if (isSearchBarVisible()) animateSearchBar(false);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (controller == null) {
            if (getActivity() instanceof MainActivity) {
                MainActivity parent = (MainActivity) getActivity();
                setController(parent.getGifController());
            } else {
                return null;
            }
        }

        context = getContext();
        View view = inflater.inflate(R.layout.main_giphy_layout, container, false);

        searchBar = view.findViewById(R.id.giphy_search_layout);
        searchInput = (CustomEditText) view.findViewById(R.id.giphy_search_input);
        closeButton = view.findViewById(R.id.giphy_search_close);
        closeButton.setOnClickListener(this);

        view.findViewById(R.id.giphy_search_button).setOnClickListener(this);

        noResultsText = (CustomTextView) view.findViewById(R.id.tv_no_search_result);
        noResultsText.setVisibility(View.GONE);
        searchBar.setVisibility(View.GONE);

        categorySpinner = (CustomSpinner) view.findViewById(R.id.spinner_category);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnTouchListener(this);
        categorySpinner.setOnItemSelectedEvenIfUnchangedListener(this);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh_giphy);
        refreshLayout.setOnRefreshListener(this);
        gridView = (GridView) view.findViewById(R.id.grid_view);
        // Column width and count come from the controller, and recycled item views have their
        // image cleared.
        gifAdapter = new GridAdapter(getContext(), gifs, controller.getColumnWidth(), controller);
        gridView.setNumColumns(controller.getColumnCount());
        gridView.setAdapter(gifAdapter);
        gridView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                AppUtils.clearGridItemImage(view);
            }
        });

        noGifsView = view.findViewById(R.id.no_giphy_gifs);
        progressView = view.findViewById(R.id.progress_bar_loading);
        updateViews();
        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The flag is cleared whether or not the selection was acted on, so one touch covers one
        // selection.
        if (spinnerTouched) {
            // Position 4 only opens the search bar; the search itself waits for the search button
            // or the keyboard's search action.
            if (position == 4) {
                animateSearchBar(true);
            } else {
                controller.refreshItem(position);
            }
        }
        spinnerTouched = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onPause() {
        // Grid item images are cleared and the listener detached before the superclass pause runs.
        AppUtils.clearGridItems(gridView);
        AdEventHub.getInstance().removeListener(eventListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AdEventHub.getInstance().addListener(eventListener);
    }

}
