package pl.droidsonroids.gif;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

class k extends l {
  k(final GifDrawable helper) {
    super(helper);
  }

  @Override
  public void doWork() {
    long nextFrameAt = c.f.renderFrame(c.e);
    // A negative result ends scheduling and leaves c.c at Long.MIN_VALUE.
    if (nextFrameAt >= 0) {
      c.c = SystemClock.uptimeMillis() + nextFrameAt;
      if (c.isVisible() && c.b && !c.h) {
        c.a.remove(this);//just to make sure only one task is scheduled
        c.j = c.a.schedule(this, nextFrameAt, TimeUnit.MILLISECONDS);
      }
      if (!c.g.isEmpty() && c.getCurrentFrameIndex() == c.f.getNumberOfFrames() - 1) {
        c.i.sendEmptyMessageAtTime(c.getCurrentLoop(), c.c);
      }
    } else {
      c.c = Long.MIN_VALUE;
      c.b = false;
    }
    // The hasMessages check keeps at most one -1 message queued. Time 0 makes it run as soon as
    // possible.
    if (c.isVisible() && !c.i.hasMessages(-1)) {
      c.i.sendEmptyMessageAtTime(-1, 0);
    }
  }
}
