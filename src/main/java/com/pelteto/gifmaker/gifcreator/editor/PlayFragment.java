/*
 * Drives the playback tab: a frame seek bar and forward and repeat mode buttons. onCreateView sets
 * the bar's max to the host's last frame index, posts a task that sets the current frame after
 * layout, and shows the host's loop mode. While the fragment is resumed, hub events update the bar
 * and the buttons: 4097 with key 8193 sets the max, 4101 with key 8194 sets the progress, and 4128
 * with key 8192 sets the mode. User input flows back the other way, through formatProgress and the
 * tracking callbacks.
 */
package com.pelteto.gifmaker.gifcreator.editor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AdEventHub;
import com.pelteto.gifmaker.gifcreator.view.seekbar.SeekBarPlay;

import java.util.HashMap;

public class PlayFragment extends Fragment implements SeekBarPlay.ProgressListener {


  private SeekBarPlay seekBar;


  private View forwardButton;


  private View repeatButton;


  /**
   * Each case needs its payload key to be present; a missing key or a null map leaves the views
   * unchanged.
   */
  AdEventHub.AdEventListener eventListener = new AdEventHub.AdEventListener() {
    @Override
    public void onEvent(int event, HashMap<Integer, Integer> value) {
      switch (event) {
        case 4097:
          if (PlayFragment.this.seekBar != null && value != null && value.get(8193) != null) {
            PlayFragment.this.seekBar.setMax(value.get(8193).intValue());
            return;
          }
          return;
        case 4101:
          if (PlayFragment.this.seekBar != null && value != null && value.get(8194) != null) {
            PlayFragment.this.seekBar.setProgress(value.get(8194).intValue());
            return;
          }
          return;
        case 4128:
          if (value != null && value.get(8192) != null) {
            PlayFragment.this.setPlayMode(value.get(8192).intValue());
            return;
          }
          return;
        default:
          return;
      }
    }
  };


  @Override
  public String formatProgress(SeekBarPlay seek, int progress) {
    // Every progress value the bar asks to format is sent to the hub as a dragged play position.
    AdEventHub.getInstance().notifyPlayPositionDragged(progress);
    return null;
  }


  @Override
  public void onTrackingStart() {
    // A drag starts with state 4098 and ends with state 4100, which lets listeners tell a drag
    // apart from playback.
    AdEventHub.getInstance().notifyStateChanged(4098);
  }


  @Override
  public void onTrackingStop() {
    super.onStop();
    AdEventHub.getInstance().notifyStateChanged(4100);
  }


  public void setPlayMode(int modeType) {
    // Until onCreateView has found both buttons, this does nothing.
    if (this.forwardButton != null && this.repeatButton != null) {
      // Mode 1 selects forward and clears repeat, and mode 2 does the reverse; any other value
      // leaves both buttons as they are.
      switch (modeType) {
        case 1:
          this.forwardButton.setSelected(true);
          this.repeatButton.setSelected(false);
          return;
        case 2:
          this.forwardButton.setSelected(false);
          this.repeatButton.setSelected(true);
          return;
        default:
          return;
      }
    }
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_play, container, false);

    this.seekBar = (SeekBarPlay) rootView.findViewById(R.id.seekbar_play_controler);
    this.seekBar.setPopupView(rootView.findViewById(R.id.popup_seekbar_text));
    this.forwardButton = rootView.findViewById(R.id.btn_forward_mode);
    this.repeatButton = rootView.findViewById(R.id.btn_repeat_mode);
    if (getActivity() instanceof BottomTabsController.EditorHost) {
      // The max is the host's last frame index, the same kind of value that the posted task below
      // uses as progress.
      this.seekBar.setMax(((BottomTabsController.EditorHost) getActivity()).getLastFrameIndex());
      this.seekBar.post(new Runnable() {
        @Override
        public void run() {
          // The task runs later, so it checks the host and the bar again before reading the
          // current frame.
          if (PlayFragment.this.getActivity() instanceof BottomTabsController.EditorHost && PlayFragment.this.seekBar != null) {
            PlayFragment.this.seekBar.setProgress(((BottomTabsController.EditorHost) PlayFragment.this.getActivity()).getCurrentFrameIndex());
          }
        }
      });
      setPlayMode(((BottomTabsController.EditorHost) getActivity()).getLoopMode());
    }
    // The listener is attached after the initial max and mode are applied.
    this.seekBar.setListener(this);
    return rootView;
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
