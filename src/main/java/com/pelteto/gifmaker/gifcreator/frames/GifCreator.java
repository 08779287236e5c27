/*
 * Loads the frames for a GIF from one of several sources on background threads and hands them one
 * at a time to a ProgressListener, or hands a single bitmap to a BitmapCallback. A caller first
 * stores a task code and its inputs with one of the setup methods, then sets the listener or
 * callback, then calls execute, which starts the AsyncTask matching the code. Each task sets the
 * shared running flag and calls listener.onStart on the UI thread. It then sends frames, each with
 * a delay and a 0–100 progress value, from the background thread, and on completion calls
 * onFinished or onBitmapReady unless cancelled is set. All tasks read the outer fields: path,
 * items, cropRect, the start and end times, and the maximum width and height.
 */
package com.pelteto.gifmaker.gifcreator.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.bumptech.glide.Glide;
import com.pelteto.gifmaker.gifcreator.video.FrameCallback;
import com.pelteto.gifmaker.gifcreator.video.FrameExtractor;
import com.pelteto.gifmaker.gifcreator.imagepicker.model.ImageItem;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class GifCreator {
    private Context context;
    private ArrayList<ImageItem> items;
    /**
     * Selects the task in execute: 250 extracts video frames, 251 and 255 decode a GIF, 252 scans
     * and then loads images, 254 loads images, and 1104 loads a single bitmap; any other code
     * starts nothing.
     */
    private int taskType;
    private String path;
    private Rect cropRect;
    /**
     * Used only by the video task, where their difference divided by AppUtils.defaultLimit gives
     * the frame count used for progress.
     */
    private int startTime, endTime;
    /**
     * The box that Glide fits each image into. setupSizedImagesTask sets it directly, and
     * ScanAndEncodeTask resets it to zero and grows it from each image it measures.
     */
    private int maxWidth, maxHeight;
    private boolean running;
    /**
     * When true, frame loops stop at the next check and no listener or callback calls are made.
     */
    private boolean cancelled;
    private long startedAt;
    private ProgressListener listener;
    private BitmapCallback callback;

    public GifCreator(Context context) {
        this.context = context;
    }

    /**
     * Makes the box fit every image measured so far. It swaps the dimensions for 90 and 270 degree
     * EXIF rotations so the upright size counts, scales oversize images down, and then raises
     * maxWidth and maxHeight to the largest values seen. An outWidth or outHeight of -1 from a
     * failed decode never raises either value.
     */
    private void updateMaxSize(int width, int height, int orientation) {
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90
                || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            int temp = width;
            width = height;
            height = temp;
        }
        // constrain size
        if (width > AppUtils.maxSize || height > AppUtils.maxSize) {
            // Width is limited to maxSize but height to 1.5 times maxSize. With maxSize 500, a
            // 1000x600 image gives scale max(2.0, 0.8) = 2.0 and becomes 500x300. A 400x1200 image
            // gives scale max(0.8, 1.6) = 1.6 and becomes 250x750.
            float scale = Math.max(1.0f * width / AppUtils.maxSize,
                    height / (AppUtils.maxSize * 1.5f));
            width = Math.round(width / scale);
            height = Math.round(height / scale);
        }

        if (width > maxWidth) {
            maxWidth = width;
        }
        if (height > maxHeight) {
            maxHeight = height;
        }
    }

    /**
     * Compares the text after the last dot with jpg, png, bmp and jpeg, ignoring case. "a.JPG"
     * passes and "a.gif" fails, a path with no dot is compared as a whole, and null gives false.
     */
    private boolean isSupportedImage(String path) {
        if (path != null) {
            String[] parts = path.split("\\.");
            if (parts[parts.length - 1].equalsIgnoreCase("jpg")
                    || parts[parts.length - 1].equalsIgnoreCase("png")
                    || parts[parts.length - 1].equalsIgnoreCase("bmp")
                    || parts[parts.length - 1].equalsIgnoreCase("jpeg")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Crop and scale a bitmap
     */
    public Bitmap cropAndScale(Bitmap input) {
        // crop to the selected area
        Bitmap cropped = Bitmap.createBitmap(input, cropRect.left, cropRect.top,
                cropRect.width(), cropRect.height());

        // scale to max size
        int croppedWidth = cropped.getWidth();
        // cropRect must be set and lie inside the input, or createBitmap throws
        // IllegalArgumentException. The video task catches that exception and ends with false.
        int croppedHeight = cropped.getHeight();
        Bitmap result = cropped;
        // createBitmap can return the input itself when the crop covers it whole, so the input is
        // recycled only when a new bitmap was made. In both cases the caller must not reuse the
        // bitmap it passed in.
        if (!input.equals(cropped)) {
            if (!input.isRecycled()) {
                input.recycle();
            }
        }
        // The longer side becomes maxSize and the shorter side is scaled by integer division. With
        // maxSize 500, an 800x1200 crop gives 500*800/1200 = 333, so 333x500. Crops that already
        // fit are returned unscaled.
        if (croppedHeight > AppUtils.maxSize || croppedWidth > AppUtils.maxSize) {
            int newWidth;
            int newHeight;
            if (croppedWidth < croppedHeight) {
                newWidth = AppUtils.maxSize * croppedWidth / croppedHeight;
                newHeight = AppUtils.maxSize;
            } else {
                newWidth = AppUtils.maxSize;
                newHeight = AppUtils.maxSize * croppedHeight / croppedWidth;
            }

            // scale
            result = Bitmap.createScaledBitmap(cropped, newWidth, newHeight, true);
            // createScaledBitmap can also return its source unchanged, so the crop is recycled
            // only when a distinct bitmap came back.
            if (!cropped.equals(result)) {
                if (!cropped.isRecycled()) {
                    cropped.recycle();
                }
            }
        }
        return result;
    }

    /**
     * Each call makes a new AsyncTask instance, and AsyncTask.execute must be called on the UI
     * thread. A second call while a task runs starts another task that shares the same fields.
     */
    public void execute() {
        switch (taskType) {
            case 250:
                new ExtractVideoFramesTask().execute();
                break;
            case 251:
            case 255:
                new DecodeGifFramesTask().execute();
                break;
            case 252:
                new ScanAndEncodeTask().execute();
                break;
            case 254:
                new EncodeImagesTask().execute();
                break;
            case 1104:
                new LoadBitmapTask().execute();
                break;
            default:
                break;
        }
    }

    /**
     * The video task applies cropAndScale to every frame, so cropRect is required here as well as
     * the time range.
     */
    public void setupVideoTask(int taskCode, int startTime, int endTime,
                               Rect cropRect, String path) {
        this.taskType = taskCode;
        this.startTime = startTime;
        this.endTime = endTime;
        this.cropRect = cropRect;
        this.path = path;
    }

    /**
     * Used for the GIF decode codes, where path names the GIF file.
     */
    public void setupFileTask(int taskCode, String path) {
        this.taskType = taskCode;
        this.path = path;
    }

    public void setupImagesTask(int taskCode, ArrayList<ImageItem> images) {
        this.taskType = taskCode;
        this.items = images;
    }

    /**
     * The given box is used unchanged by EncodeImagesTask. ScanAndEncodeTask discards it in
     * onPreExecute and measures the images instead.
     */
    public void setupSizedImagesTask(int taskCode, ArrayList<ImageItem> images,
                                     int maxWidth, int maxHeight) {
        this.taskType = taskCode;
        this.items = images;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public void setCallback(BitmapCallback callback) {
        this.callback = callback;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Fixes the code to 1104, and only the first item in the list is loaded. LoadBitmapTask still
     * calls listener.onStart, so a listener must be set as well as the callback.
     */
    public void setSingleImageTask(ArrayList<ImageItem> images) {
        this.taskType = 1104;
        this.items = images;
    }

    public void setupGifTask(int taskType, String filePath) {
        this.taskType = taskType;
        this.path = filePath;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Has FrameExtractor write the video frames between startTime and endTime to files, then
     * decodes, crops and scales each file. It sends every frame with the single delay the
     * extractor stored in delays[0].
     */
    class ExtractVideoFramesTask extends AsyncTask<Void, Integer, Boolean> {
        private int totalSteps;
        private int frameIndex;

        /**
         * Returns a percentage of totalSteps, which counts two steps per frame. With totalSteps 20
         * (10 frames), step 5 gives 25.
         */
        private int frameProgress(int step) {
            return (int) (1.0f * step / totalSteps * 100);
        }

        /**
         * With defaultLimit 100 and a range from 0 to 3000, this gives 30 frames, capped at
         * AppUtils.maxFrame, and doubled to 60 steps.
         */
        private void computeTotalSteps() {
            frameIndex = 0;
            totalSteps = (endTime - startTime) / AppUtils.defaultLimit;
            // cap the number of frames
            if (totalSteps > AppUtils.maxFrame) {
                totalSteps = AppUtils.maxFrame;
            }
            // progress counts both extraction and decoding of each frame
            totalSteps = totalSteps * 2;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Holds a screen-bright wake lock during the work. It is released on the early return
            // below and in the finally block.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GIF_LOCK");
            wl.acquire();

            startedAt = System.currentTimeMillis();
            // A one-element array lets extractFrames hand back the frame delay alongside the list
            // of files.
            int[] delays = new int[1];
            ArrayList<String> result = FrameExtractor.extractFrames(context, path,
                    startTime, endTime, delays, new FrameCallback() {
                        @Override
                        public void onProgress(int extracted) {
                            // Progress continues from the extracted count into the decoding phase.
                            // With 10 frames and totalSteps 20, extraction ends at 50 and decoding
                            // then advances frameIndex from 11 to 20, reaching 100.
                            if (extracted != 0) {
                                frameIndex = extracted;
                                if (!cancelled) {
                                    listener.onFrame(null, 0, frameProgress(frameIndex));
                                }
                            }
                        }
                    }
            );

            Logger.logDebug("gif.debug", "Time decode = " + (System.currentTimeMillis() - startedAt));
            // A null list means extraction failed. The lock is released here because this return
            // comes before the try/finally.
            if (result == null) {
                if (wl.isHeld()) {
                    wl.release();
                }
                return false;
            }

            try {

                Logger.logDebug("gif.debug", "delay = " + delays[0]);
                // add frames to encoder
                for (int i = 0; i < result.size() && !cancelled; i++) {
                    // A file that fails to decode gives null, and the exception this raises in
                    // cropAndScale ends the task with false through the RuntimeException handler.
                    Bitmap temp = BitmapFactory.decodeFile(result.get(i));
                    temp = cropAndScale(temp);
                    if (!cancelled) {
                        // Pre-increment so that each decoded frame advances progress by one step.
                        listener.onFrame(temp, delays[0], frameProgress(++frameIndex));
                    }
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            } catch (RuntimeException e) {
                e.printStackTrace();
                return false;
            } finally {
                // The extracted frame files are deleted whether decoding finished, failed or was
                // cancelled.
                AppUtils.deleteTempFolder();
                if (wl.isHeld()) {
                    wl.release();
                }
            }
            return true;
        }

        /**
         * Runs on the UI thread after doInBackground. running is cleared last, even when the
         * result is suppressed by cancelled.
         */
        protected void finish(Boolean result) {
            super.onPostExecute(result);
            Logger.logDebug("gif.debug", "Time decode all = " + (System.currentTimeMillis() - startedAt));
            // Asks for a collection after the many bitmaps the task has created.
            System.gc();
            if (!cancelled) {
                listener.onFinished(result);
            }
            running = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground.
            running = true;
            listener.onStart();
            // Called here so totalSteps is set before any progress callback arrives.
            computeTotalSteps();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finish(result);
        }
    }

    /**
     * Decodes a GIF file with GifDrawable from android-gif-drawable, seeking to each frame in turn
     * and sending it with that frame's own duration.
     */
    class DecodeGifFramesTask extends AsyncTask<Void, Void,
            Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                pl.droidsonroids.gif.GifDrawable decoder = new pl.droidsonroids.gif.GifDrawable(path);
                Bitmap temp = null;
                int delay = 0;

                // Declared float so i / frames is floating-point division. With 4 frames, progress
                // reads 0, 25, 50, 75, and 100 is never sent through onFrame.
                float frames = decoder.getNumberOfFrames();
                for (int i = 0; i < frames; i++) {
                    temp = decoder.seekToFrameAndGet(i);
                    delay = decoder.getFrameDuration(i);
                    if (!cancelled) {
                        listener.onFrame(temp, delay, (int) (i / frames * 100));
                    }
                }

                // release the decoder
                decoder.recycle();

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        protected void finish(Boolean result) {
            super.onPostExecute(result);
            if (!cancelled) {
                listener.onFinished(result);
            }
            running = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            running = true;
            listener.onStart();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finish(result);
        }
    }

    /**
     * Loads each supported image through Glide, fitted into maxWidth by maxHeight with both caches
     * bypassed, and blocks on get() in the background thread. Every frame gets delay 100.
     * Unsupported or failed images are skipped without notice, and the task returns true.
     */
    class EncodeImagesTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Bitmap temp;
            if (!cancelled) {
                for (int i = 0; i < items.size() && !cancelled; i++) {
                    ImageItem ii = items.get(i);

                    if (isSupportedImage(ii.path)) {
                        try {
                            temp = Glide.with(context).load(new File(ii.path)).asBitmap()
                                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true).fitCenter().into(maxWidth, maxHeight).get();
                            // Only images that decoded to a non-empty bitmap become frames.
                            // Progress uses the item position, so with 4 items it reads 0, 25, 50,
                            // 75 even if some are skipped.
                            if (temp != null && temp.getWidth() > 0 && temp.getHeight() > 0) {

                                if (!cancelled) {
                                    listener.onFrame(temp, 100, (int) ((float) i / items.size() * 100f));
                                }

                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }

            return true;
        }

        protected void finish(Boolean result) {
            super.onPostExecute(result);
            if (!cancelled) {
                listener.onFinished(result);
            }
            running = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            running = true;
            listener.onStart();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finish(result);
        }
    }

    /**
     * Works in two passes. First it reads each supported file's bounds and EXIF orientation to
     * build the common box, which it reports through onSize. Then it loads each image into that
     * box as EncodeImagesTask does, with delay 200.
     */
    class ScanAndEncodeTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Bitmap temp;

            // measure images size
            for (ImageItem ii : items) {
                // Only headers and EXIF data are read here, not pixels.
                readImageSize(ii.path);
            }
            if (!cancelled) {
                // The listener learns the final frame size before the first frame arrives.
                listener.onSize(maxWidth, maxHeight);
                for (int i = 0; i < items.size() && !cancelled; i++) {
                    ImageItem ii = items.get(i);

                    if (isSupportedImage(ii.path)) {

                        try {
                            temp = Glide.with(context).load(new File(ii.path)).asBitmap()
                                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true).fitCenter().into(maxWidth, maxHeight).get();
                            if (temp != null && temp.getWidth() > 0
                                    && temp.getHeight() > 0) {

                                if (!cancelled) {
                                    listener.onFrame(temp, 200,
                                            (int) ((float) i / items.size() * 100f));
                                }

                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return true;
        }

        protected void finish(Boolean result) {
            super.onPostExecute(result);
            if (!cancelled) {
                listener.onFinished(result);
            }
            running = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            running = true;
            // Reset on the UI thread before the scan, so the box reflects only this run's images.
            maxWidth = 0;
            maxHeight = 0;
            listener.onStart();
        }

        /**
         * Unsupported paths leave the box unchanged.
         */
        private void readImageSize(String path) {
            int orientation = ExifInterface.ORIENTATION_NORMAL;

            // add only supported images
            if (isSupportedImage(path)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the dimensions are decoded into outWidth and outHeight; on a decode error
                // they are set to -1.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);

                try {
                    ExifInterface exif = new ExifInterface(path);
                    // If the EXIF data cannot be read, orientation stays normal and the dimensions
                    // are used as stored.
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                updateMaxSize(options.outWidth, options.outHeight, orientation);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finish(result);
        }
    }

    /**
     * Loads only the first item, fitted into a maxSize square, and gives it to the callback. It
     * delivers null when cancelled, when the item is unsupported, or when loading fails. items
     * must not be empty, because get(0) is called unchecked.
     */
    class LoadBitmapTask extends AsyncTask<Void, Integer, Bitmap> {
        protected Bitmap loadBitmap(Void... params) {
            if (!cancelled) {
                ImageItem ii = items.get(0);

                // load bitmap scaled down to the max size
                if (isSupportedImage(ii.path)) {
                    Bitmap result = null;
                    try {
                        result = Glide.with(context).load(new File(ii.path)).asBitmap()
                                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                                .skipMemoryCache(true).fitCenter().into(AppUtils.maxSize, AppUtils.maxSize).get();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (result != null && result.getWidth() > 0
                            && result.getHeight() > 0) {
                        return result;
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread. It calls the callback instead of onFinished, so the listener
         * never receives a finish call for this task.
         */
        protected void deliverBitmap(Bitmap result) {
            super.onPostExecute(result);
            if (!cancelled) {
                callback.onBitmapReady(result);
            }
            running = false;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            deliverBitmap(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            running = true;
            listener.onStart();
        }
    }

    /**
     * onStart and onFinished are called on the UI thread; onSize and onFrame are called from the
     * background thread.
     */
    public interface ProgressListener {
        void onStart();

        void onSize(int w, int h);

        void onFrame(Bitmap frame, int delay, int progress);

        void onFinished(Boolean result);
    }

    public interface BitmapCallback {
        void onBitmapReady(Bitmap result);
    }
}
