package com.pelteto.gifmaker.gifcreator.editor;

import android.os.Bundle;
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
 * Shows the host's items of kind 5 as a list, or the empty view when there are none.
 */
public class StickerFragment extends Fragment {


  private ArrayList<StickerItem> stickers;


  private StickerAdapter adapter;


  private int lastFrameIndex;


  private View emptyView;


  private ListView listView;


  AdEventHub.AdEventListener eventListener = new AdEventHub.AdEventListener() {

    @Override
    public void onEvent(int type, HashMap<Integer, Integer> values) {
      switch (type) {
        // Events 4097, 4105 and 4113 each trigger a full reload from the host; a new frame count
        // (4097) also takes a new adapter, so the range bars reach every frame.
        case 4097:
          StickerFragment.this.adapter = null;
        case 4105:
        case 4113:
          StickerFragment.this.updateList();
          return;
        default:
          return;
      }
    }
  };


  private void updateList() {
    // Outside an EditorHost, stickers and lastFrameIndex keep their previous values. At first these
    // are null and 0, so the empty view shows.
    if (getActivity() instanceof BottomTabsController.EditorHost) {
      this.stickers = ((BottomTabsController.EditorHost) getActivity()).getImages(5);
      this.lastFrameIndex = ((BottomTabsController.EditorHost) getActivity()).getLastFrameIndex();
    }
    Logger.logInfo("mArraySticker = " + (this.stickers != null ? this.stickers.size() : 0) + ", " + this.lastFrameIndex);
    if (this.stickers == null || this.stickers.size() == 0) {
      this.emptyView.setVisibility(View.VISIBLE);
      this.listView.setVisibility(View.GONE);
      return;
    }
    this.emptyView.setVisibility(View.GONE);
    this.listView.setVisibility(View.VISIBLE);
    // The adapter is built with the list instance and last frame index from that call. Other reloads
    // only notify it.
    if (this.adapter == null) {
      this.adapter = new StickerAdapter(getContext(), this.stickers, this.lastFrameIndex);
      this.listView.setAdapter(this.adapter);
      return;
    }
    this.adapter.notifyDataSetChanged();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_sticker, container, false);

    this.emptyView = rootView.findViewById(R.id.btn_add_sticker_fragment);
    this.listView = (ListView) rootView.findViewById(R.id.scroll_sticker_content);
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
    AdEventHub.getInstance().removeListener(this.eventListener);
  }


  @Override
  public void onResume() {
    super.onResume();
    AdEventHub.getInstance().addListener(this.eventListener);
  }
}
