/*
 * Sets the per-frame delay with a seek bar whose progress runs from 0 to 950, where the delay in
 * ms is 1000 minus the progress. The label shows the result as frames per second and as seconds.
 * The starting progress comes from the host's getSpeedProgress, and while the fragment is resumed,
 * hub event 4103 with key 8196 moves the bar. Only user changes are sent to the hub, through
 * notifySpeedChosen.
 */
package com.pelteto.gifmaker.gifcreator.editor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AdEventHub;
import com.pelteto.gifmaker.gifcreator.view.CustomTextView;

import java.util.HashMap;

public class SpeedFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {


  private SeekBar seekBar;


  private CustomTextView speedInfoText;


  AdEventHub.AdEventListener eventListener = new AdEventHub.AdEventListener() {
    @Override
    public void onEvent(int event, HashMap<Integer, Integer> value) {
      // The other events are ignored.
      if (event == 4103 && value != null && value.get(8196) != null && SpeedFragment.this.seekBar != null) {
        SpeedFragment.this.seekBar.setProgress(value.get(8196).intValue());
      }
    }
  };


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_speed, container, false);

    this.seekBar = (SeekBar) rootView.findViewById(R.id.seek_bar_speed);
    this.speedInfoText = (CustomTextView) rootView.findViewById(R.id.tv_speed_information);
    // A max of 950 keeps the delay between 50 and 1000 ms, so the division below never divides by
    // zero.
    this.seekBar.setMax(950);
    // The listener is attached before the initial progress is set, so the label follows the host's
    // value.
    this.seekBar.setOnSeekBarChangeListener(this);
    if (getActivity() instanceof BottomTabsController.EditorHost) {
      this.seekBar.setProgress(((BottomTabsController.EditorHost) getActivity()).getSpeedProgress());
    }
    return rootView;
  }

  @Override
  public void onPause() {
    super.onPause();
    AdEventHub.getInstance().removeListener(this.eventListener);
  }

  @Override
  public void onStartTrackingTouch(SeekBar bar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar bar) {
  }


  @Override
  public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    // Progress 750 gives time 250, which shows as "4.00 frame/s - 0.25s"; progress 0 gives "1.00
    // frame/s - 1.00s".
    int time = 1000 - progress;
    this.speedInfoText.setText(String.format("%.2f frame/s - %.2fs", Float.valueOf(1000.0f / ((float) time)), Float.valueOf(((float) time) / 1000.0f)));
    // Changes made in code, from onCreateView or a hub event, update only the label and are not
    // echoed back to the hub.
    if (fromUser) {
      AdEventHub.getInstance().notifySpeedChosen(time);
    }
  }


  @Override
  public void onResume() {
    super.onResume();
    AdEventHub.getInstance().addListener(this.eventListener);
  }
}
