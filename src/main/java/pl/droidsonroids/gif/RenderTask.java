/*
 * Renders the next GIF frame into the drawable's buffer on the executor, then reschedules itself
 * after that frame's delay and asks the invalidation handler to redraw.
 */
package pl.droidsonroids.gif;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

class RenderTask extends SafeRunnable {
  RenderTask(final GifDrawable gifDrawable) {
    super(gifDrawable);
  }

  @Override
  public void doWork() {
    long nextFrameAt = mGifDrawable.mInfoHandle.renderFrame(mGifDrawable.mBuffer);
    // A negative result ends scheduling and leaves mNextFrameRenderTime at Long.MIN_VALUE.
    if (nextFrameAt >= 0) {
      mGifDrawable.mNextFrameRenderTime = SystemClock.uptimeMillis() + nextFrameAt;
      if (mGifDrawable.isVisible() && mGifDrawable.mIsRunning && !mGifDrawable.mIsRenderingTriggeredOnDraw) {
        mGifDrawable.mExecutor.remove(this);//just to make sure only one task is scheduled
        mGifDrawable.mRenderTaskSchedule = mGifDrawable.mExecutor.schedule(this, nextFrameAt, TimeUnit.MILLISECONDS);
      }
      // On the last frame, with listeners present, the current loop number is posted as a message
      // timed for when the next frame is due.
      if (!mGifDrawable.mListeners.isEmpty() && mGifDrawable.getCurrentFrameIndex() == mGifDrawable.mInfoHandle.getNumberOfFrames() - 1) {
        mGifDrawable.mInvalidationHandler.sendEmptyMessageAtTime(mGifDrawable.getCurrentLoop(), mGifDrawable.mNextFrameRenderTime);
      }
    } else {
      mGifDrawable.mNextFrameRenderTime = Long.MIN_VALUE;
      mGifDrawable.mIsRunning = false;
    }
    // Message -1 asks for a redraw; checking hasMessages first means this code adds no second -1
    // while one is still pending.
    if (mGifDrawable.isVisible() && !mGifDrawable.mInvalidationHandler.hasMessages(-1)) {
      mGifDrawable.mInvalidationHandler.sendEmptyMessageAtTime(-1, 0);
    }
  }
}
