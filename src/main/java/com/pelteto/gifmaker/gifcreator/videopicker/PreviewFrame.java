/*
 * Draws a horizontal strip of video thumbnails across the view and fills it in as frames are
 * decoded in the background. setVideo stores the path and size and calls prepare. prepare waits
 * until the view has a nonzero size, which onLayout retries, then works out how many frames at the
 * view's height fit side by side and starts a FrameLoader task. The task decodes frames at evenly
 * spaced times, scales each to the view height, appends it to the shared frames list and asks for
 * a redraw. currentFrame records progress, so cancelLoading and resumeLoading can stop and
 * continue a load, and release recycles every held bitmap.
 */
package com.pelteto.gifmaker.gifcreator.videopicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.pelteto.gifmaker.gifcreator.video.FrameExtractor;
import com.pelteto.gifmaker.gifcreator.util.Logger;

import java.io.IOException;
import java.util.ArrayList;

public class PreviewFrame extends ImageView {

    private Context context;
    /**
     * Decoded frames scaled to viewHeight, in time order. The loader task appends to this list and
     * onDraw reads it. It is null until prepare starts a load and again after release.
     */
    private ArrayList<Bitmap> frames;
    private int viewWidth, viewHeight;
    /**
     * frameCount is the number of slots that cover the width, or -1 until computed. frameWidth is
     * the pixel width of one scaled frame.
     */
    private int frameCount, frameWidth;
    private int videoWidth, videoHeight;
    private String videoPath;

    /**
     * False means setVideo gave a video that prepare has not started loading yet. It goes back to
     * true once a load starts, so later layouts don't restart it.
     */
    private boolean isLayout = true;
    private FrameLoader loader;
    /**
     * Index of the next frame to decode. The loader advances it, and a new loader starts from it.
     */
    private int currentFrame;

    public PreviewFrame(Context context) {
        super(context);
        this.context = context;
    }

    public PreviewFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PreviewFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Called from setVideo and from every onLayout, but it only does work while isLayout is false.
     * With a zero width or height it returns and leaves isLayout false, so the next layout pass
     * tries again.
     */
    private void prepare() {
        if (!isLayout) {
            ((View) getParent()).setVisibility(View.VISIBLE);
            viewWidth = getWidth();
            viewHeight = getHeight();
            frameCount = -1;
            currentFrame = 0;
            if (viewWidth == 0 || viewHeight == 0) {
                return;
            } else {
                computeFrameCount();
                if (frameCount != -1) {
                    frames = new ArrayList<Bitmap>();
                    loader = new FrameLoader();
                    loader.execute(videoPath);
                }
                isLayout = true;
            }
        }
    }

    /**
     * Example: a 1920x1080 video in a 1000x90 view gives frameWidth 90*1920/1080 = 160 and
     * frameCount (int)(1000/160 + 1) = 7. Seven slots cover 1120 px, so the last one reaches past
     * the right edge.
     */
    private void computeFrameCount() {
        frameWidth = scaleWidth(videoWidth, videoHeight);
        frameCount = (int) ((float) viewWidth / (float) frameWidth + 1);
        Logger.logDebug("phi.hd", "mNumberFrame = " + frameCount + ", "
                + viewWidth + ", " + viewHeight + ", " + frameWidth);
    }

    /**
     * Keeps the aspect ratio at viewHeight with integer division, so the result is truncated.
     * height must be nonzero.
     */
    public int scaleWidth(int width, int height) {
        return viewHeight * width / height;
    }

    /**
     * The result is viewHeight tall with its width kept in proportion. The source is recycled
     * unless createScaledBitmap returned that same object, so callers must use only the returned
     * bitmap.
     */
    public Bitmap scaleBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap, w * viewHeight
                / h, viewHeight, false);
        if (!bitmap.equals(resizeBitmap) && bitmap.isRecycled() == false) {
            bitmap.recycle();
        }
        return resizeBitmap;
    }

    /**
     * Only raises the flag. The task stops at its next check, and currentFrame and frames stay as
     * they are for resumeLoading.
     */
    public void cancelLoading() {
        if (loader != null && loader.running) {
            loader.setCancelled(true);
        }
    }

    public void setVideo(String path, int width, int height) {
        // An earlier video's loader stops and its frames go before the new video's load.
        release();
        this.videoPath = path;
        this.videoWidth = width;
        this.videoHeight = height;
        // With isLayout false, prepare starts loading now if the view is already sized, or at the
        // next onLayout otherwise.
        isLayout = false;
        prepare();
    }

    public void resumeLoading() {
        // Restart only after an earlier loader has finished and frames remain. The new task
        // continues from currentFrame, the first frame not yet decoded.
        if (loader != null && !loader.running && currentFrame < frameCount) {
            loader = new FrameLoader();
            loader.execute(videoPath);
        }
    }

    /**
     * Cancels the task and recycles every held bitmap. Setting frames to null makes a loader still
     * finishing a frame skip adding it.
     */
    public void release() {
        if (loader != null && loader.running) {
            loader.setCancelled(true);
        }
        if (frames != null) {
            for (int i = 0; i < frames.size(); i++) {
                frames.get(i).recycle();
            }
            frames.clear();
            frames = null;
        }
        System.gc();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap;
        // Places bitmaps left to right, frameWidth apart, until the width is covered. Slots past
        // the decoded frames reuse frame 0, so with 3 of 7 frames decoded, slots 3 to 6 all show
        // the first frame.
        if (frames != null && frameWidth != 0 && frames.size() > 0) {
            int x = 0;
            int index = 0;
            while (x < viewWidth) {
                if (index < frames.size()) {
                    bitmap = frames.get(index);
                } else {
                    bitmap = frames.get(0);
                }
                if (bitmap != null && !bitmap.isRecycled()) {
                    canvas.drawBitmap(bitmap, x, 0, null);
                }
                x += frameWidth;
                index++;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Catches the first layout with a real size when setVideo ran before the view was
        // measured.
        prepare();
    }

    // Load bitmap to show
    class FrameLoader extends AsyncTask<String, Void, Void> {
        /**
         * True from onPreExecute until onPostExecute on the UI thread. resumeLoading only starts a
         * new task once it is false.
         */
        public boolean running;
        /**
         * Volatile because the UI thread sets it while the background thread reads it.
         */
        private volatile boolean cancelled;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            running = true;
        }

        protected Void extractFrames(String... videoPath) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoPath[0]);
                String time = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Example: a 10000 ms video with 7 frames gives 1428 ms steps, so frames are taken
                // at 0, 1428, and so on up to 8568 ms.
                long frameInterval = Long.parseLong(time) / frameCount;
                // Starting at currentFrame lets a resumed task skip frames that are already in the
                // list.
                for (int i = currentFrame; i < frameCount; i++) {
                    if (cancelled)
                        break;
                    long frameTime = i * frameInterval;
                    Bitmap source = FrameExtractor.extractFrame(context, videoPath[0], frameTime,
                            null);
                    // Cancelled while decoding: the frames and currentFrame are left to the next
                    // loader.
                    if (cancelled)
                        break;
                    // A frame that fails to decode is skipped but still counted in currentFrame,
                    // so the strip ends up with fewer bitmaps.
                    if (source != null) {
                        Bitmap resizeBitmap = scaleBitmap(source);
                        if (frames != null) {
                            frames.add(resizeBitmap);
                        }
                        // onProgressUpdate runs on the UI thread and calls invalidate, so each new
                        // frame appears as soon as it is added.
                        publishProgress();
                    }
                    currentFrame = i + 1;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Errors while releasing are ignored because the frames are already stored.
                    retriever.release();
                } catch (IOException | RuntimeException ex) {

                }
            }
            return null;
        }

        @Override
        protected Void doInBackground(String... params) {
            return extractFrames(params);
        }

        /**
         * Clearing running on the UI thread marks the task as done for resumeLoading and
         * cancelLoading.
         */
        protected void finishLoading(Void result) {
            super.onPostExecute(result);
            running = false;
        }

        @Override
        protected void onPostExecute(Void result) {
            finishLoading(result);
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        /**
         * Runs on the UI thread for each publishProgress call, so the redraw shows the latest
         * frame.
         */
        protected void onFrameProgress(Void... values) {
            super.onProgressUpdate(values);
            invalidate();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            onFrameProgress(values);
        }
    }
}
