package com.pelteto.gifmaker.gifcreator.editor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.adapter.LabelAdapter;
import com.pelteto.gifmaker.gifcreator.labeleditor.StickerItem;
import com.pelteto.gifmaker.gifcreator.util.AdEventHub;
import com.pelteto.gifmaker.gifcreator.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the host's items of kind 4 as a list, or the empty view when there are none.
 */
public class LabelFragment extends Fragment {


  private ArrayList<StickerItem> labels;


  private LabelAdapter adapter;


  private int lastFrameIndex;


  private View emptyView;


  private ListView listView;


  AdEventHub.AdEventListener eventListener = new AdEventHub.AdEventListener() {


    @Override
    public void onEvent(int type, HashMap<Integer, Integer> values) {
      switch (type) {
        // Events 4097, 4104 and 4113 each trigger a full reload from the host; a new frame count
        // (4097) also takes a new adapter, so the range bars reach every frame.
        case 4097:
          LabelFragment.this.adapter = null;
        case 4104:
        case 4113:
          LabelFragment.this.updateList();
          return;
        default:
          return;
      }
    }
  };


  private void updateList() {
    // Outside an EditorHost, labels and lastFrameIndex keep their previous values. At first these are
    // null and 0, so the empty view shows.
    if (getActivity() instanceof BottomTabsController.EditorHost) {
      this.labels = ((BottomTabsController.EditorHost) getActivity()).getImages(4);
      this.lastFrameIndex = ((BottomTabsController.EditorHost) getActivity()).getLastFrameIndex();
    }
    Logger.logInfo("mArrayLabel = " + (this.labels != null ? this.labels.size() : 0) + ", " + this.lastFrameIndex);
    if (this.labels == null || this.labels.size() == 0) {
      this.emptyView.setVisibility(View.VISIBLE);
      this.listView.setVisibility(View.GONE);
      return;
    }
    this.emptyView.setVisibility(View.GONE);
    this.listView.setVisibility(View.VISIBLE);
    // The adapter is built with the list instance and last frame index from that call. Other reloads
    // only call notifyDataSetChanged.
    if (this.adapter == null) {
      this.adapter = new LabelAdapter(getContext(), this.labels, this.lastFrameIndex);
      this.listView.setAdapter(this.adapter);
      return;
    }
    this.adapter.notifyDataSetChanged();
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_label, container, false);

    this.emptyView = rootView.findViewById(R.id.btn_add_label_fragment);
    this.listView = (ListView) rootView.findViewById(R.id.scroll_label_content);
    // Must run after emptyView and listView are assigned, because updateList uses both without
    // null checks.
    updateList();
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The next view's list takes a new adapter.
    this.adapter = null;
  }


  @Override
  public void onPause() {
    super.onPause();
    // Paired with onResume, so reloads happen only while the fragment is resumed.
    AdEventHub.getInstance().removeListener(this.eventListener);
  }


  @Override
  public void onResume() {
    super.onResume();
    AdEventHub.getInstance().addListener(this.eventListener);
  }
}
