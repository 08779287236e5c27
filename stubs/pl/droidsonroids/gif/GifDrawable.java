// Stands in for android-gif-drawable's GifDrawable: an animated GIF Drawable, decoded in Java by GifInfoHandle.
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Plays as soon as it is made. The frame task RenderTask renders each next frame into mBuffer on one
 * background thread, schedules itself after the frame's duration while the drawable is visible
 * and running, and asks the main thread to invalidate (message -1).
 */
public class GifDrawable extends Drawable implements Animatable {
  private static final ScheduledThreadPoolExecutor RENDERING_EXECUTOR =
      new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
          Thread thread = new Thread(runnable, "GifRenderingExecutor");
          thread.setDaemon(true);
          return thread;
        }
      });

  static {
    RENDERING_EXECUTOR.setRemoveOnCancelPolicy(true);
  }

  // The package fields are the ones that the frame task RenderTask reads; each notes its role.
  /** The rendering executor. */
  final ScheduledThreadPoolExecutor mExecutor = RENDERING_EXECUTOR;
  /** Whether the animation runs. */
  volatile boolean mIsRunning = true;
  /** When RenderTask renders the next frame (uptime ms); Long.MIN_VALUE while it renders none. */
  long mNextFrameRenderTime = Long.MIN_VALUE;
  /** The shown frame. */
  final Bitmap mBuffer;
  /** The decoder. */
  final GifInfoHandle mInfoHandle;
  /** Animation listeners: nothing in the app adds one, so RenderTask never sends a loop message. */
  final List<Object> mListeners = Collections.emptyList();
  /** Whether draw() schedules the next frame: never, RenderTask schedules it itself. */
  final boolean mIsRenderingTriggeredOnDraw = false;
  /** Invalidates on the main thread for message -1. */
  final Handler mInvalidationHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == -1 && !isRecycled()) {
        invalidateSelf();
      }
    }
  };
  /** The pending run of RenderTask. */
  ScheduledFuture<?> mRenderTaskSchedule;
  private final RenderTask mRenderTask = new RenderTask(this);
  private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

  public GifDrawable(String filePath) throws IOException {
    this(new FileInputStream(filePath));
  }

  public GifDrawable(File file) throws IOException {
    this(new FileInputStream(file));
  }

  /** For the built-in GIF stickers, which are assets (GifOverlay). */
  public GifDrawable(AssetManager assets, String assetName) throws IOException {
    this(assets.open(assetName));
  }

  private GifDrawable(InputStream in) throws IOException {
    mInfoHandle = new GifInfoHandle(in);
    mBuffer = Bitmap.createBitmap(mInfoHandle.width, mInfoHandle.height, Bitmap.Config.ARGB_8888);
    scheduleRender(mInfoHandle.renderFrame(mBuffer));
  }

  /** Callers hold this drawable's lock, or the constructor runs. */
  private void scheduleRender(long delayMillis) {
    if (mRenderTaskSchedule != null) {
      mRenderTaskSchedule.cancel(false);
    }
    mRenderTaskSchedule = mExecutor.schedule(mRenderTask, delayMillis, TimeUnit.MILLISECONDS);
  }

  /** The next frame follows after the shown frame's duration. */
  @Override
  public synchronized void start() {
    if (!mIsRunning && !isRecycled()) {
      mIsRunning = true;
      scheduleRender(getFrameDuration(getCurrentFrameIndex()));
    }
  }

  @Override
  public synchronized void stop() {
    mIsRunning = false;
    if (mRenderTaskSchedule != null) {
      mRenderTaskSchedule.cancel(false);
    }
  }

  @Override
  public boolean isRunning() {
    return mIsRunning;
  }

  public void pause() {
    stop();
  }

  public boolean isPlaying() {
    return mIsRunning;
  }

  /** The frame task stops while hidden; showing the drawable again resumes a running animation. */
  @Override
  public synchronized boolean setVisible(boolean visible, boolean restart) {
    boolean changed = super.setVisible(visible, restart);
    if (visible && changed && mIsRunning && !isRecycled()) {
      scheduleRender(0);
    }
    return changed;
  }

  public int getNumberOfFrames() {
    return mInfoHandle.getNumberOfFrames();
  }

  /** In ms. */
  public int getFrameDuration(int index) {
    return mInfoHandle.getFrameDuration(index);
  }

  public int getCurrentFrameIndex() {
    return mInfoHandle.getCurrentFrameIndex();
  }

  public int getCurrentLoop() {
    return mInfoHandle.getCurrentLoop();
  }

  /** Shows the frame at once; a running animation goes on from it. */
  public void seekToFrame(int frameIndex) {
    mInfoHandle.seekToFrame(frameIndex, mBuffer);
    mInvalidationHandler.sendEmptyMessageAtTime(-1, 0);
  }

  /** A new Bitmap each call. */
  public Bitmap seekToFrameAndGet(int frameIndex) {
    synchronized (mInfoHandle) {
      seekToFrame(frameIndex);
      return getCurrentFrame();
    }
  }

  /** A copy of the shown frame. */
  public Bitmap getCurrentFrame() {
    synchronized (mInfoHandle) {
      return mBuffer.copy(mBuffer.getConfig(), mBuffer.isMutable());
    }
  }

  public synchronized void recycle() {
    stop();
    mInvalidationHandler.removeMessages(-1);
    synchronized (mInfoHandle) {
      mInfoHandle.recycle();
      mBuffer.recycle();
    }
  }

  public boolean isRecycled() {
    return mInfoHandle.isRecycled();
  }

  @Override
  public void draw(Canvas canvas) {
    canvas.drawBitmap(mBuffer, null, getBounds(), mPaint);
  }

  @Override
  public int getIntrinsicWidth() {
    return mInfoHandle.width;
  }

  @Override
  public int getIntrinsicHeight() {
    return mInfoHandle.height;
  }

  @Override
  public void setAlpha(int alpha) {
    mPaint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    mPaint.setColorFilter(colorFilter);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
