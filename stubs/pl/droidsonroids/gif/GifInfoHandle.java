// Stands in for android-gif-drawable's GifInfoHandle (its native GIF decoder state), here Glide 3.7's Java GIF decoder.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Frames are decoded in order, because each one is drawn over the one before. Every method that
 * touches the decoder holds this object's lock.
 */
final class GifInfoHandle {
  private final GifDecoder mDecoder = new GifDecoder(new GifDecoder.BitmapProvider() {
    @Override
    public Bitmap obtain(int width, int height, Bitmap.Config config) {
      return Bitmap.createBitmap(width, height, config);
    }

    @Override
    public void release(Bitmap bitmap) {
      bitmap.recycle();
    }
  });
  final int width;
  final int height;
  private final int mFrameCount;
  private final int[] mPixels;
  private int mLoop;
  private boolean mIsRecycled;

  /** Reads the whole stream and closes it. */
  GifInfoHandle(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      byte[] chunk = new byte[16384];
      for (int n; (n = in.read(chunk)) != -1; ) {
        out.write(chunk, 0, n);
      }
    } finally {
      in.close();
    }
    byte[] data = out.toByteArray();
    GifHeader header = new GifHeaderParser().setData(data).parseHeader();
    if (header.getNumFrames() <= 0) {
      throw new IOException("No GIF frames found, status " + header.getStatus());
    }
    mDecoder.setData(header, data);
    width = header.getWidth();
    height = header.getHeight();
    mFrameCount = header.getNumFrames();
    mPixels = new int[width * height];
  }

  /**
   * Renders the next frame (after the last, the first again) into buffer. Returns how long that
   * frame stays shown in ms, or -1 once recycled.
   */
  synchronized long renderFrame(Bitmap buffer) {
    if (mIsRecycled) {
      return -1;
    }
    if (mDecoder.getCurrentFrameIndex() == mFrameCount - 1) {
      mLoop++;
    }
    decodeNext(buffer);
    return mDecoder.getDelay(mDecoder.getCurrentFrameIndex());
  }

  /** An index past the last frame shows the last frame. */
  synchronized void seekToFrame(int frameIndex, Bitmap buffer) {
    if (frameIndex < 0) {
      throw new IndexOutOfBoundsException("Frame index is negative: " + frameIndex);
    }
    int target = Math.min(frameIndex, mFrameCount - 1);
    if (target < mDecoder.getCurrentFrameIndex()) {
      mDecoder.resetFrameIndex();
    }
    while (mDecoder.getCurrentFrameIndex() < target) {
      decodeNext(mDecoder.getCurrentFrameIndex() == target - 1 ? buffer : null);
    }
  }

  /** A null buffer only steps the decoder past the frame. */
  private void decodeNext(Bitmap buffer) {
    mDecoder.advance();
    Bitmap frame = mDecoder.getNextFrame();
    if (frame != null) {
      if (buffer != null) {
        frame.getPixels(mPixels, 0, width, 0, 0, width, height);
        buffer.setPixels(mPixels, 0, width, 0, 0, width, height);
      }
      frame.recycle();
    }
  }

  synchronized int getCurrentFrameIndex() {
    return mDecoder.getCurrentFrameIndex();
  }

  /** Loops completed so far. */
  synchronized int getCurrentLoop() {
    return mLoop;
  }

  /** 0 once recycled. */
  synchronized int getNumberOfFrames() {
    return mIsRecycled ? 0 : mFrameCount;
  }

  synchronized int getFrameDuration(int frameIndex) {
    return mDecoder.getDelay(frameIndex);
  }

  synchronized void recycle() {
    mIsRecycled = true;
    mDecoder.clear();
  }

  synchronized boolean isRecycled() {
    return mIsRecycled;
  }
}
