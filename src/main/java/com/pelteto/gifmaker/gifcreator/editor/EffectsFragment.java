/*
 * Shows the effect choices in a horizontal list and keeps its highlighted entry in step with the
 * editor. When its view is built, a Runnable posted to the list selects the host's current effect,
 * or EFFECT_NONE without an EditorHost. While the fragment is resumed, it also selects the effect
 * id that hub event 4119 carries under key 8194. Selecting finds the id's index in
 * EffectCatalog.supportedEffectIds, marks that index in the adapter and scrolls to it.
 */
package com.pelteto.gifmaker.gifcreator.editor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.adapter.EffectAdapter;
import com.pelteto.gifmaker.gifcreator.effect.EffectCatalog;
import com.pelteto.gifmaker.gifcreator.util.AdEventHub;

import java.util.HashMap;

public class EffectsFragment extends Fragment {

    private RecyclerView recyclerView;
    private EffectAdapter adapter;
    LinearLayoutManager layoutManager;
    AdEventHub.AdEventListener eventListener = new AdEventHub.AdEventListener() {
        @Override
        public void onEvent(int type, HashMap<Integer, Integer> params) {
            switch (type) {
                case 4119:
                    if (params != null && params.get(8194) != null) {
                        selectEffect(params.get(8194));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The null checks cover calls that arrive before onCreateView has built the list.
     */
    private void scrollToEffect(int pos) {
        if (recyclerView != null && layoutManager != null) {
            layoutManager.scrollToPosition(pos);
        }
    }

    /**
     * An id missing from supportedEffectIds falls back to index 0. If the id sits at index 3,
     * position 3 is marked and scrolled to. Nothing happens before the adapter exists.
     */
    public void selectEffect(int effectConstant) {
        if (adapter != null) {
            int idx = 0;
            for (int i = 0; i < EffectCatalog.supportedEffectIds.length; i++) {
                if (EffectCatalog.supportedEffectIds[i] == effectConstant) {
                    idx = i;
                    break;
                }
            }
            adapter.setSelectedPosition(idx);
            // A full refresh redraws both the old and the new highlight.
            adapter.notifyDataSetChanged();
            scrollToEffect(idx);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_effects, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.effect_scroll_view);
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new EffectAdapter(getContext());
        recyclerView.setAdapter(adapter);
        // Deferred so the selection runs after onCreateView returns and the list and adapter are
        // in place; the activity is read at that time.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() instanceof BottomTabsController.EditorHost) {
                    selectEffect(((BottomTabsController.EditorHost) getActivity()).getSelectedEffect());
                } else {
                    selectEffect(EffectCatalog.EFFECT_NONE);
                }
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hub events are handled only between onResume and onPause, and this removal pairs with
        // the add in onResume.
        AdEventHub.getInstance().removeListener(eventListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        AdEventHub.getInstance().addListener(eventListener);
    }
}
