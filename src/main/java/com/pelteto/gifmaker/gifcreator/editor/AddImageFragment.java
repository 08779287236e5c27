package com.pelteto.gifmaker.gifcreator.editor;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.adapter.StickerAdapter;
import com.pelteto.gifmaker.gifcreator.labeleditor.StickerItem;
import com.pelteto.gifmaker.gifcreator.util.AdEventHub;
import com.pelteto.gifmaker.gifcreator.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Editor tab listing the host's type-6 images. It reloads them when the hub posts 4097, 4112 or
 * 4113.
 */
public class AddImageFragment extends Fragment {

    private ArrayList<StickerItem> images;
    private int lastFrameIndex;
    private View emptyView;
    private ListView listView;
    private StickerAdapter adapter;

    AdEventHub.AdEventListener eventListener = new AdEventHub.AdEventListener() {
        @Override
        public void onEvent(int type, HashMap<Integer, Integer> params) {
            switch (type) {
                case 4097:
                    // A new frame count takes a new adapter, so the range bars reach every frame.
                    adapter = null;
                case 4112:
                case 4113:
                    // Events from other threads are dropped, because refreshImages changes views.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        refreshImages();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void refreshImages(){
        // If the activity is not an EditorHost, the previous images and last frame index stay as they
        // were.
        if (getActivity() instanceof BottomTabsController.EditorHost){
            images = ((BottomTabsController.EditorHost) getActivity()).getImages(6);
            lastFrameIndex = ((BottomTabsController.EditorHost) getActivity()).getLastFrameIndex();
        }
        Logger.logInfo("mArrayImage = " + (images == null ? 0 : images.size()) + ", " + lastFrameIndex);
        // A null list and an empty list both show the empty view and hide the list.
        if (images == null || images.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The adapter is built on a non-empty load after a new frame count; other loads only
            // notify it.
            if (adapter == null) {
                adapter = new StickerAdapter(getContext(), images, lastFrameIndex);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_add_image, container, false);
        // Removed in onDestroyView, so the hub stops calling this listener once the views it
        // updates are gone.
        AdEventHub.getInstance().addListener(eventListener);

        emptyView = v.findViewById(R.id.btn_add_image_fragment);
        listView = (ListView) v.findViewById(R.id.scroll_add_image_content);

        // Must run after both views are found, since it sets their visibility.
        refreshImages();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AdEventHub.getInstance().removeListener(eventListener);
        // The next view's list takes a new adapter.
        adapter = null;
    }
}
