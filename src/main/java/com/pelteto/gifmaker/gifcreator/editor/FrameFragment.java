/*
 * Shows a horizontally scrolling row of frame thumbnails and moves a check marker onto the
 * selected one. onCreateView looks up the marker, the row and the scroll view, then posts a task
 * that selects the host's selected frame, or frame 0 if the activity is not an EditorHost. While
 * the fragment is resumed it listens on AdEventHub, and event 4118 with key 8194 selects the child
 * at that index. scrollToFrame places the marker and asks getScrollTarget whether the row must
 * scroll to show the child.
 */
package com.pelteto.gifmaker.gifcreator.editor;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AdEventHub;

import java.util.HashMap;

public class FrameFragment extends Fragment {

  private View checkView;
  private LinearLayout contentLayout;
  private HorizontalScrollView scrollView;


  /**
   * Only event 4118 is handled, and only once the views exist and the payload holds key 8194;
   * every other event is ignored.
   */
  AdEventHub.AdEventListener eventListener = new AdEventHub.AdEventListener() {

    @Override
    public void onEvent(int event, HashMap<Integer, Integer> value) {
      switch (event) {
        case 4118:
          if (FrameFragment.this.checkView != null && FrameFragment.this.contentLayout != null && value != null && value.get(8194) != null) {
            FrameFragment.this.scrollToFrame(value.get(8194).intValue());
            return;
          }
          return;
        default:
          return;
      }
    }
  };

  // Returns the x scroll position that brings the view fully into sight, or -1 if it is already visible.
  private int getScrollTarget(View view) {
    Rect scrollBounds = new Rect();
    this.scrollView.getDrawingRect(scrollBounds);
    float left = (float) view.getLeft();
    float right = ((float) view.getWidth()) + left;
    if (((float) scrollBounds.left) <= left) {
      if (((float) scrollBounds.right) >= right) {
        return -1;
      }
      // The child overhangs the right edge, so the result puts its right edge at the viewport's
      // right edge: with bounds 100..400 and a child at 350 that is 100 wide, this returns 100 +
      // 450 - 400 = 150.
      return (int) ((((float) scrollBounds.left) + right) - ((float) scrollBounds.right));
    }
    // The child starts left of the viewport, so its left edge becomes the new scroll x, for
    // example 50 for a child at 50.
    return (int) left;
  }


  private void scrollToFrame(int frameIndex) {
    View checkSelection;
    // An index outside the row makes getChildAt return null, and the call then does nothing.
    if (!(this.contentLayout == null || (checkSelection = this.contentLayout.getChildAt(frameIndex)) == null || this.checkView == null)) {
      // The cast requires the marker's parent to be a RelativeLayout; its margins copy the child's
      // left and top.
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.checkView.getLayoutParams();
      params.leftMargin = checkSelection.getLeft();
      params.topMargin = checkSelection.getTop();
      this.checkView.setLayoutParams(params);
      if (this.scrollView != null) {
        int scroll = getScrollTarget(checkSelection);
        // The value -1 means the child is already fully visible, so the scroll position is left as
        // it is.
        if (scroll != -1) {
          this.scrollView.scrollTo(scroll, checkSelection.getTop());
        }
      }
    }
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_frame, container, false);
    this.checkView = rootView.findViewById(R.id.frame_check);
    this.contentLayout = (LinearLayout) rootView.findViewById(R.id.frame_content);
    this.scrollView = (HorizontalScrollView) rootView.findViewById(R.id.scroll_frame);

    // Wait for layout before positioning the check marker
    this.checkView.post(new Runnable() {
      @Override
      public void run() {
        // Runs after layout so that the children have positions to copy.
        if (FrameFragment.this.getActivity() instanceof BottomTabsController.EditorHost) {
          FrameFragment.this.scrollToFrame(((BottomTabsController.EditorHost) FrameFragment.this.getActivity()).getSelectedFrame());
        } else {
          FrameFragment.this.scrollToFrame(0);
        }
      }
    });
    return rootView;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Events sent while the fragment is paused are not seen, so the marker can lag until the view
    // is created again.
    AdEventHub.getInstance().removeListener(this.eventListener);
  }

  @Override
  public void onResume() {
    super.onResume();
    AdEventHub.getInstance().addListener(this.eventListener);
  }
}
