/*
 * Keeps the ordered list of frames for a GIF being edited. Each added frame is written to its own
 * file in AppUtils.dataFolder through Engine.write and keeps a small thumbnail in memory. The
 * frame size comes from the first frame added, or from setSize or limitSize beforehand, and every
 * later render uses that width and height. Crop, flip and rotation settings from setAdjustment are
 * applied when frames are read back through Engine.cropFlipRotate into a pixel buffer that is
 * reused between calls. The listener hears the new frame count after each add or remove.
 */
package com.pelteto.gifmaker.gifcreator.frames;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pelratra.studio.gifmaker.encoder.Engine;
import com.pelteto.gifmaker.gifcreator.activities.GifActivity;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class FrameStore {

    /**
     * Index 7 formats as "gif007". Parts of a file name are joined by separator.
     */
    public static String fileNamePattern = "gif%03d";
    public static String separator = "--";

    private int fileCounter;
    private int[] pixels, pixelBuffer;
    private Bitmap previewBitmap, cropPreview;
    private boolean transparent;
    private ArrayList<FrameEntry> frames;
    /**
     * -1 means each frame's own delay is used. The constructor sets it to -1, replacing this
     * initial 0.
     */
    private int fixedDelay = 0;
    /**
     * currentIndex is set by loadPixels and renderCropPreview and read by getCurrentPreview.
     * selectedIndex is the frame that moveFrame takes out.
     */
    private int currentIndex, selectedIndex;

    private boolean sizeInitialized = false;
    private boolean needsScaling = false;
    private int maxDimension,width,height;
    private int flipHorizontal, flipVertical, rotation;
    private Rect cropRect;
    private GifActivity.EditorCallback listener;

    public FrameStore(GifActivity.EditorCallback listener) {
        frames = new ArrayList<FrameEntry>();
        fixedDelay = -1;
        transparent = false;
        fileCounter = 0;
        clearTempDir();
        sizeInitialized = false;
        needsScaling = false;
        // The thumbnail edge is AppUtils.maxSize minus 300, capped at 100, so it never goes above
        // 100.
        maxDimension = AppUtils.maxSize - 300;
        if(maxDimension > 100){
            maxDimension = 100;
        }
        this.listener = listener;
    }

    /**
     * Scales by the smaller of the two ratios so the longer side becomes maxDimension. With
     * maxDimension 100, a 400x200 frame gives sx 0.25 and sy 0.5, so it scales by 0.25 to 100x50.
     */
    private Bitmap scaleBitmap(Bitmap srcBmp){
        Matrix matrix = new Matrix();
        float sx = maxDimension / (float)srcBmp.getWidth();
        float sy = maxDimension / (float)srcBmp.getHeight();
        if(sx > sy){
            matrix.setScale(sy,sy);
        } else {
            matrix.setScale(sx,sx);
        }
        return Bitmap.createBitmap(srcBmp, 0,0,srcBmp.getWidth(),srcBmp.getHeight(),matrix, true);
    }

    /**
     * Returns null when Engine.write fails, so a FrameEntry path can be null, which later path
     * checks allow for. Index 3, size 320x240 with transparency gives the name
     * gif003--320--240--true inside the data folder.
     */
    private String writeBitmap(int index, Bitmap bmp, boolean transparent){
        int len = bmp.getWidth() * bmp.getHeight();
        int[] pixels = new int[len];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        // The file name encodes index, width, height and the transparency flag
        String fileName = AppUtils.dataFolder+ File.separator + String.format(fileNamePattern, index)+ separator +bmp.getWidth()+ separator +bmp.getHeight()+ separator +Boolean.toString(transparent);
        Logger.logDebug("phi.hd", "writeBitmap " + fileName);
        boolean ok = Engine.write(fileName, len, pixels);
        return ok ? fileName : null;
    }

    private void renderFrame(String filePath, int[] buffer) {
        if(filePath != null) {
            // With no crop set, it passes rotation 0, both flips at 1 and the full frame
            // rectangle, which setAdjustment treats as no adjustment. The buffer must hold the
            // crop area, or width*height when there is no crop.
            if(cropRect != null){
                Engine.cropFlipRotate(filePath, width, height, rotation, flipHorizontal, flipVertical, cropRect.left, cropRect.top, cropRect.right, cropRect.bottom, buffer, this.pixels, transparent);
            } else {
                Engine.cropFlipRotate(filePath, width, height, 0, 1, 1, 0, 0, width, height, buffer, this.pixels, transparent);
            }
        }
    }

    /**
     * Scales the source to fit inside width x height and centres it. For a 320x240 frame and a
     * 640x360 image, r = min(0.5, 0.667) = 0.5, so the image becomes 320x180 with offset (0, 30).
     */
    private Matrix fitMatrix(Bitmap source) {
        Matrix mat = new Matrix();
        int imageWidth = source.getWidth(), imageHeight = source.getHeight();
        float r = Math.min(width / (float)imageWidth, height / (float)imageHeight);
        mat.postScale(r, r);
        int scWidth = Math.round(imageWidth * r), scHeight = Math.round(imageHeight * r);
        int offsetX = (width - scWidth) / 2, offsetY = (height - scHeight) / 2;
        mat.postTranslate(offsetX, offsetY);
        return mat;
    }

    /**
     * Deletes only the files directly inside the folder. If the folder is missing, it creates that
     * single folder without any missing parents.
     */
    private void clearTempDir() {
        File dir = new File(AppUtils.dataFolder);
        if (dir.exists() && dir.isDirectory()) {
            String[] fileNames = dir.list();
            if(fileNames != null) {
                for (int i = 0; i < fileNames.length; i++) {
                    new File(dir, fileNames[i]).delete();
                }
            }
        } else {
            dir.mkdir();
        }
    }

    private void notifyListener(int size){
        if(listener != null){
            listener.onFrameCountChanged(size);
        }
    }

    public int getDelay(int index) {
        // Returns 0 for an index out of range. Otherwise it returns fixedDelay, unless that is -1,
        // in which case it returns the frame's own delay.
        return (frames != null) && (index < frames.size()) && (index >= 0) ? (fixedDelay == -1 ? frames.get(index).delay : fixedDelay) : 0;
    }

    /**
     * Always renders the whole frame without crop, flip or rotation, using a new buffer on each
     * call. An out-of-range currentIndex falls back to 0. The transparency argument is passed as
     * true only when rerender is true and the store is marked transparent.
     */
    public Bitmap getCurrentPreview(boolean rerender) {
        if((currentIndex >= frames.size()) || (currentIndex < 0)){
            currentIndex = 0;
        }
        if(previewBitmap == null){
            previewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        int[] pixelBuffer = new int[width * height];
        Engine.cropFlipRotate(frames.get(currentIndex).path, width, height, 0, 1, 1, 0, 0, width, height, pixelBuffer, this.pixels, rerender && transparent);
        previewBitmap.setPixels(pixelBuffer, 0, width , 0, 0, width, height);
        return previewBitmap;
    }

    public FrameEntry addFrame(Bitmap bmp, int delay) {
        // Works on a mutable ARGB_8888 copy, so the caller's bitmap is never recycled here. Only
        // the first frame added sets width and height.
        bmp = bmp.copy(Bitmap.Config.ARGB_8888,true);
        if(!sizeInitialized){
            setSize(bmp.getWidth(), bmp.getHeight());
        }
        // fileCounter is incremented before use, so the first file is gif001. The flag comes from
        // AppUtils.hasTransparentCorner on the copied bitmap.
        String path = writeBitmap(++fileCounter, bmp, AppUtils.hasTransparentCorner(bmp));
        Bitmap thumb = scaleBitmap(bmp);
        FrameEntry fe = new FrameEntry(path, delay, thumb);
        bmp.recycle();
        frames.add(fe);
        notifyListener(frames.size());
        return fe;
    }

    /**
     * Allocates only when the buffer is null. setAdjustment nulls or resizes it whenever the crop
     * changes, so its length matches the crop area or the full frame.
     */
    public void allocatePixelBuffer(){
        if(pixelBuffer == null){
            if(cropRect != null){
                pixelBuffer = new int[cropRect.width()*cropRect.height()];
            } else {
                pixelBuffer = new int[width*height];
            }
        }
    }

    public void setSize(int iw, int ih) {
        width = iw;
        height = ih;
        pixels = new int[width * height];
        sizeInitialized = true;
    }

    public void setAdjustment(Rect cropRect, int flipX, int flipY, int rotation){
        Logger.logInfo("setAdjustment "+cropRect + ", "+flipX+", "+flipY+", "+rotation);
        // A crop equal to the full frame, with both flips at 1 and rotation 0, counts as no
        // adjustment, the same as a null rect. Otherwise the rect is copied so later changes by
        // the caller have no effect, and the buffer and preview bitmap are resized to the crop.
        if(cropRect == null ||  ((cropRect.left == 0 && cropRect.right == width && cropRect.top == 0 && cropRect.bottom == height) && (flipX == 1) && (flipY == 1) && (rotation == 0))){
            this.cropRect = null;
            pixelBuffer = null;
            cropPreview = null;
        } else {
            if(this.cropRect == null){
                this.cropRect = new Rect(cropRect);
            } else {
                this.cropRect.set(cropRect);
            }
            this.flipHorizontal = flipX;
            this.flipVertical = flipY;
            this.rotation = rotation;
            pixelBuffer = new int[this.cropRect.width()*this.cropRect.height()];
            cropPreview = Bitmap.createBitmap(this.cropRect.width(), this.cropRect.height(), Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * The array is kept by reference, not copied. Any pixel equal to 0 (ARGB fully transparent
     * black) marks the store as transparent.
     */
    public void setPixelData(int[] pixels){
        transparent = false;
        this.pixels = pixels;
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == 0) {
                transparent = true;
                break;
            }
        }
    }

    public int getFrameCount() {
        return frames == null ? 0 : frames.size();
    }

    /**
     * Draws the bitmap fitted and centred on a frame of the current size filled with
     * AppUtils.bgGifColor, so setSize or a first frame must come first. The frame is also flagged
     * transparent when the image is letterboxed and the background colour is 0, because the border
     * pixels are then transparent. The caller's bitmap is not recycled.
     */
    public FrameEntry addFittedFrame(Bitmap bitmap, int delay) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.setHasAlpha(true);
        Matrix mat = fitMatrix(bitmap);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(AppUtils.bgGifColor);
        canvas.drawBitmap(bitmap, mat, new Paint());
        String path = writeBitmap(++fileCounter, frame, AppUtils.hasTransparentCorner(frame) || (!mat.isIdentity() && AppUtils.bgGifColor == 0));
        Bitmap thumb = scaleBitmap(frame);
        FrameEntry fe = new FrameEntry(path, delay, thumb);
        frame.recycle();
        frames.add(fe);
        notifyListener(frames.size());
        return fe;
    }

    public void setFixedDelay(int delay) {
        fixedDelay = delay;
    }

    /**
     * Changes the size only when a side goes over AppUtils.maxSize, keeping the aspect ratio. With
     * a limit of 800, a 1600x800 input gives 800x400. It does not mark the size as set, so the
     * first frame added still calls setSize with the scaled bitmap's size.
     */
    public void limitSize(int iw, int ih){
        if(iw > AppUtils.maxSize || ih > AppUtils.maxSize){
            float ratio = (float)iw/(float)ih;
            if(iw > ih){
                width = AppUtils.maxSize;
                height = (int)((float)width/ratio);
            } else {
                height = AppUtils.maxSize;
                width = (int)((float)height*ratio);
            }
            needsScaling = true;
        }
        Logger.logDebug("phi.hd","setReSize = " + iw+", "+ih+"; "+width+", "+height);
    }

    public int getCurrentIndex(){
        return currentIndex;
    }

    public void addScaledFrame(Bitmap bitmap, int delay){
        if(needsScaling){
            // The scaled copy can be recycled here because addFrame works on its own copy.
            Bitmap scaledBmp = Bitmap.createScaledBitmap(bitmap, width, height, true);
            addFrame(scaledBmp, delay);
            scaledBmp.recycle();
        } else {
            addFrame(bitmap, delay);
        }
    }

    /**
     * Returns the shared pixelBuffer, which the next load or preview overwrites, or null for an
     * index out of range.
     */
    public int[] loadPixels(int index) {
        if(frames != null && index < frames.size() && index >= 0) {
            currentIndex = index;
            allocatePixelBuffer();
            renderFrame(frames.get(index).path, pixelBuffer);
            return pixelBuffer;
        }
        return null;
    }

    public Bitmap renderCropPreview(int index){
        if(frames != null && index < frames.size() && index >= 0) {
            // When a crop is active, setAdjustment has already made a bitmap of crop size. Only
            // with no crop is a full-size bitmap created here. A frame with a null path returns
            // the bitmap unchanged.
            if(cropPreview == null) {
                cropPreview = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                cropPreview.setHasAlpha(true);
            }
            String path = frames.get(index).path;
            if(path != null){
                currentIndex = index;
                allocatePixelBuffer();
                renderFrame(path, pixelBuffer);
                if(cropRect != null) {
                    cropPreview.setPixels(pixelBuffer, 0, cropRect.width(), 0, 0, cropRect.width(), cropRect.height());
                } else {
                    cropPreview.setPixels(pixelBuffer, 0, width, 0, 0, width, height);
                }
            }
            return cropPreview;
        }
        return null;
    }

    public boolean hasTransparentFrames() {
        // Apart from the flag set by setPixelData, this checks each frame's file name for the
        // "true" suffix written by writeBitmap.
        if (transparent) {
            return true;
        } else if (frames != null) {
            // Frame file names carry the transparency flag written by writeBitmap
            for (FrameEntry fe : frames) {
                if (fe.path != null && fe.path.endsWith("true")) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getWidth(){
        // Gives the width after cropping; getHeight does the same for the height.
        return cropRect != null ? cropRect.width() : width;
    }

    public Bitmap getFrameBitmap(int index) {
        return frames != null && index < frames.size() && index >= 0 ? frames.get(index).thumbnail : null;
    }

    public int getHeight(){
        return cropRect != null ? cropRect.height() : height;
    }

    /**
     * release also deletes the frame's file, so a removed frame cannot be restored.
     */
    public void removeFrame(int index) {
        if (frames != null && index < frames.size() && index >= 0) {
            frames.remove(index).release();
            notifyListener(frames.size());
        }
    }

    /**
     * Recycles the thumbnails, then deletes all frame files through clearTempDir. Size, crop and
     * fileCounter are kept, so new file names continue numbering after a reset.
     */
    public void reset() {
        if (frames != null) {
            for (FrameEntry f : frames) {
                if(f != null) {
                    if(f.thumbnail != null && !f.thumbnail.isRecycled()) {
                        f.thumbnail.recycle();
                        f.thumbnail = null;
                    }
                }
            }
            frames.clear();
        }
        clearTempDir();
        if(cropPreview != null && !cropPreview.isRecycled()){
            cropPreview.recycle();
        }
        cropPreview = null;
        if(previewBitmap != null && !previewBitmap.isRecycled()){
            previewBitmap.recycle();
        }
        previewBitmap = null;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * newIndex refers to the list after removal. For example, A,B,C,D with selectedIndex 0 and
     * newIndex 2 becomes B,C,A,D.
     */
    public void moveFrame(int newIndex) {
        FrameEntry e = frames.remove(selectedIndex);
        frames.add(newIndex, e);
    }

}
