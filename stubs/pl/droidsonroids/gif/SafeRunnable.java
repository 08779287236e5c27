// Stands in for android-gif-drawable's SafeRunnable: the base of GifDrawable's frame task (RenderTask).
package pl.droidsonroids.gif;

import android.util.Log;

abstract class SafeRunnable implements Runnable {
  /** The drawable whose frames the task renders. */
  final GifDrawable mGifDrawable;

  SafeRunnable(GifDrawable gifDrawable) {
    mGifDrawable = gifDrawable;
  }

  /**
   * Holds the drawable's lock, so start, stop, setVisible and recycle never fall in the middle of
   * a step. Nothing runs once the drawable is stopped or recycled, so no frame slips in after a
   * pause.
   */
  @Override
  public final void run() {
    synchronized (mGifDrawable) {
      try {
        if (mGifDrawable.mIsRunning && !mGifDrawable.isRecycled()) {
          doWork();
        }
      } catch (RuntimeException e) {
        // The executor would keep it in a future that nothing reads.
        Log.e("GifDrawable", "Frame task failed", e);
      }
    }
  }

  abstract void doWork();
}
