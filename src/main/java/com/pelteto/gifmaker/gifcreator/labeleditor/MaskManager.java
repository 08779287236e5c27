/*
 * Keeps an ordered list of overlay items (text labels, asset stickers, image and GIF stickers)
 * placed over a GIF preview. It draws them, with an optional decorative frame bitmap, onto the
 * preview canvas and routes touch gestures to them. Geometry flows one way: parentRect comes from
 * the content view bounds or its first layout, targetWidth/targetHeight come from setTargetSize,
 * and computeDrawRect fits the target aspect ratio inside the parent to give contentRect and two
 * shaded free bands. Items are created against contentRect, so each add path calls ensureRects
 * first. Playback frame numbers are pushed to GIF items through the frame methods, and renderMask
 * rasterises everything at target resolution.
 */
package com.pelteto.gifmaker.gifcreator.labeleditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.activities.GifActivity;
import com.pelteto.gifmaker.gifcreator.labeleditor.overlay.BitmapOverlay;
import com.pelteto.gifmaker.gifcreator.labeleditor.overlay.GifAssetOverlay;
import com.pelteto.gifmaker.gifcreator.labeleditor.overlay.GifFileOverlay;
import com.pelteto.gifmaker.gifcreator.labeleditor.overlay.GifOverlay;
import com.pelteto.gifmaker.gifcreator.labeleditor.overlay.LabelOverlay;
import com.pelteto.gifmaker.gifcreator.labeleditor.overlay.StickerOverlay;
import com.pelteto.gifmaker.gifcreator.util.AdEventHub;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.Logger;
import com.pelteto.gifmaker.gifcreator.view.DialogFactory;
import com.pelteto.gifmaker.gifcreator.view.WatermarkContentView;

import java.util.ArrayList;

/**
 * Mask manager.
 * Manages sticker bitmaps, render using canvas, and handle touch input.
 */
public class MaskManager {

    // Resource IDs for frame overlays (index 0 = none)
    private static final int[] FRAME_RESOURCES = new int[]{0, R.raw.frame1, R.raw.frame2, R.raw.frame3, R.raw.frame4,
            R.raw.frame5, R.raw.frame6, R.raw.frame7, R.raw.frame8, R.raw.frame9,
            R.raw.frame10, R.raw.frame11, R.raw.frame12};

    // Resource IDs for frame selection UI buttons
    private static final int[] FRAME_IDS = new int[]{R.id.frame_none, R.id.frame_1, R.id.frame_2, R.id.frame_3, R.id.frame_4, R.id.frame_5,
            R.id.frame_6, R.id.frame_7, R.id.frame_8, R.id.frame_9, R.id.frame_10,
            R.id.frame_11, R.id.frame_12};

    // Touch mode indicator
    private static final int TOUCH_MODE_NONE = 0;

    /**
     * Loaded from drawables in the constructor, exposed through the getters below and recycled in
     * releaseBitmaps; the manager owns these, not the items.
     */
    protected Bitmap handleBitmap; // Sticker indicator
    protected Bitmap handlePressBitmap;
    protected Bitmap rotateBitmap; // Handle resize rotate
    protected Bitmap rotatePressBitmap;
    protected Bitmap removeBitmap; // Handle remove sticker
    protected Bitmap removePressBitmap;
    protected Bitmap editBitmap; // Handle edit sticker
    protected Bitmap editPressBitmap;
    private Context context;
    private WatermarkContentView contentView;
    /**
     * The item grabbed on ACTION_DOWN; it is non-null only for the length of one gesture and is
     * cleared on ACTION_UP or ACTION_CANCEL.
     */
    private StickerItem pressedSticker;
    /**
     * Set only when a label's bottom-left handle is released, and cleared by the next
     * updateTextSticker call whatever its outcome.
     */
    private StickerItem editingSticker;
    /**
     * List order is draw order: the last item is drawn on top and is hit-tested first.
     * addTextSticker and addAssetSticker check the limit of 10 themselves; canAddSticker lets a
     * caller check it before other adds.
     */
    private ArrayList<StickerItem> stickers;
    private GifActivity.EditorCallback callback;

    /**
     * Playback frame used by drawStickers, by the visibility check in hit testing and by
     * renderMask.
     */
    private int currentFrame = 0;
    /**
     * Output frame size in pixels; while either value is zero, computeDrawRect returns early and
     * contentRect stays null.
     */
    private int targetWidth, targetHeight;
    /**
     * View bounds in the parent's coordinates, the canvas space that stickers and contentRect live
     * in.
     */
    private RectF parentRect;
    private RectF contentRect;
    /**
     * The letterbox bands of parentRect outside contentRect, shaded over anything that spills out
     * of the content area.
     */
    private RectF freeRect1, freeRect2;
    private Paint overlayPaint;
    /**
     * Null when no border is chosen; frameBounds is the whole bitmap and is used as the source
     * rect when it is stretched onto contentRect.
     */
    private Bitmap frameBitmap = null;
    private Rect frameBounds = null;
    /**
     * Index into FRAME_RESOURCES, where 0 means no border.
     */
    private int frameIndex = 0;
    /**
     * Reused result lists for the get*Stickers methods; each call clears and refills its list, so
     * a caller's earlier copy changes too.
     */
    private ArrayList<StickerItem> textStickers;
    private ArrayList<StickerItem> assetStickers;
    private ArrayList<StickerItem> imageStickers;

    public MaskManager(Context context, WatermarkContentView view, GifActivity.EditorCallback editorCallback) {
        this.context = context;
        this.contentView = view;
        // Registers this manager with the view so the view can forward drawing, layout and touch
        // to it.
        this.contentView.setMaskManager(this);
        this.stickers = new ArrayList<>();
        this.callback = editorCallback;

        // updateParentRect leaves parentRect null if the view has not been laid out yet;
        // setParentBounds then fills it on the first layout.
        loadHandleBitmaps();
        updateParentRect();
        initPaint();
    }

    /** Ensure parent and content rects are computed. */
    private void ensureRects() {
        // contentRect can still stay null here if the target size has not been set, because
        // computeDrawRect needs both rects and sizes.
        if (parentRect == null) updateParentRect();
        if (contentRect == null) computeDrawRect();
    }

    /** Add a text sticker, up to 10 stickers. */
    public LabelOverlay addTextSticker(String text, int color, int alpha, int fontIndex) {
        ensureRects();
        LabelOverlay sticker = null;
        // Returns null on null or empty text, when 10 items already exist, or when the label
        // produced no bitmap.
        if (text == null || text.equals("")) return sticker;

        if (stickers.size() < 10) {
            sticker = new LabelOverlay(context, this, contentRect, text, color, alpha, fontIndex);
            if (sticker.hasBitmap()) {
                stickers.add(sticker);
                contentView.invalidate();
                AdEventHub.getInstance().notifyStateChanged(4104);
            } else {
                sticker = null;
                // A label without a bitmap shows the same max-number toast as a full list.
                Toast.makeText(context, String.format(context.getString(R.string.max_number_sticker), 10), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, String.format(context.getString(R.string.max_number_sticker), 10), Toast.LENGTH_LONG).show();
        }

        return sticker;
    }

    public void initPaint() {
        overlayPaint = new Paint();
        // ARGB with alpha 0xb3 (179 of 255, about 70%), so the free bands dim the area under them
        // rather than hide it.
        overlayPaint.setColor(0xb3ececec);
    }

    /** Set the current frame and apply it to stickers when none is pressed. */
    public void setCurrentFrame(int frame) {
        currentFrame = frame;

        // While a sticker is being dragged, only the number is stored; GIF items are not shown or
        // hidden until a later frame call.
        if (contentView != null && pressedSticker == null) {
            applyCurrentFrame(frame);
            contentView.invalidate();
        }
    }

    /** Set target content size, and compute draw rect when needed. */
    public void setTargetSize(int width, int height) {
        targetWidth = width;
        targetHeight = height;
        computeDrawRect();
    }

    public void addBitmapSticker(Bitmap bitmap) {
        ensureRects();
        if (bitmap == null || bitmap.isRecycled() || contentRect == null) {
            Toast.makeText(context, context.getString(R.string.decode_fail), Toast.LENGTH_LONG).show();
            return;
        }

        BitmapOverlay sticker = new BitmapOverlay(context, this, contentRect, bitmap);
        stickers.add(sticker);
        contentView.invalidate();
        AdEventHub.getInstance().notifyStateChanged(4112);
    }

    /** Render effect masks. */
    public void drawStickers(Canvas canvas) {
        // freeRect1 and freeRect2 are always set together with contentRect by computeDrawRect, so
        // this check covers them too.
        if (parentRect == null || contentRect == null) return;

        // Draw stickers
        for (int i = 0; i < stickers.size(); i++) {
            canvas.save();
            StickerItem sticker = stickers.get(i);
            if (sticker != null) sticker.drawFrame(currentFrame, canvas);
            canvas.restore();
        }

        // Draw free area
        canvas.save();
        canvas.drawRect(freeRect1, overlayPaint);
        canvas.drawRect(freeRect2, overlayPaint);
        canvas.restore();

        // Draw frame bitmap
        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            canvas.save();
            // Drawn last, so the border covers the stickers and is stretched from its full size to
            // the content area.
            canvas.drawBitmap(frameBitmap, frameBounds, contentRect, null);
            canvas.restore();
        }
    }

    public void onFrameSelected(View target) {
        int selectId = target.getId();
        // FRAME_IDS and FRAME_RESOURCES line up index by index, so the button for frame_none gives
        // index 0 and clears the border; an unknown id does nothing.
        for (int i = 0; i < FRAME_IDS.length; i++) {
            if (FRAME_IDS[i] == selectId) {
                setFrame(i);
                break;
            }
        }
    }

    public void addAssetSticker(String name) {
        ensureRects();
        StickerOverlay sticker = new StickerOverlay(context, name, contentRect, this);
        // The item is built before the limit check, so a rejected one must be released here; an
        // item without a bitmap is dropped with no toast.
        if (sticker.hasBitmap()) {
            if (stickers.size() < 10) {
                stickers.add(sticker);
                AdEventHub.getInstance().notifyStateChanged(4105);
            } else {
                Toast.makeText(context, String.format(context.getString(R.string.max_number_sticker), 10), Toast.LENGTH_LONG).show();
                sticker.release();
            }
        }

        contentView.invalidate();
    }

    /** Set parent rect once, on the first layout change. */
    public void setParentBounds(boolean hasChanged, int l, int t, int r, int b) {
        // Only the first changed layout sets the rect; later size changes of the view are ignored
        // here.
        if (hasChanged && parentRect == null) {
            parentRect = new RectF(l, t, r, b);

            // Compute draw rect if it is not set yet
            if (contentRect == null) {
                computeDrawRect();
            }
        }
    }

    /** On touch event for masks. */
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Find the touched sticker
                for (int i = stickers.size() - 1; i >= 0; i--) {
                    StickerItem sticker = stickers.get(i);
                    if (sticker.selectTouchMode(x, y) != TOUCH_MODE_NONE && sticker.isVisibleAt(currentFrame)) {
                        pressedSticker = sticker;
                        break;
                    }
                }

                // Touch start on pressed sticker
                if (pressedSticker != null) {
                    // Removing and re-adding moves the pressed item to the end of the list, on top
                    // in drawing and first in the next hit test.
                    stickers.remove(pressedSticker);
                    for (StickerItem item : stickers) {
                        item.resetTouchMode();

                        // GIF items are attached for the whole gesture and detached again after
                        // ACTION_UP or ACTION_CANCEL below.
                        if (item instanceof GifOverlay) {
                            item.onAttach();
                        }
                    }
                    stickers.add(pressedSticker);

                    if (callback != null) callback.onScrubStart();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedSticker != null) {
                    pressedSticker.onTouchMove(x, y);
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedSticker != null) {

                    // The top-left handle deletes the item and releases its resources; the
                    // bottom-left handle opens editing.
                    if (pressedSticker.isTopLeftMode()) {
                        stickers.remove(pressedSticker);
                        pressedSticker.release();
                        AdEventHub.getInstance().notifyStateChanged(4113);
                    } else if (pressedSticker.isBottomLeftMode()) {
                        pressedSticker.finishTouch();

                        // Only labels open the editor, and the cast requires the context to be a
                        // GifActivity.
                        if (pressedSticker instanceof LabelOverlay) {
                            ((GifActivity) context).editLabel((LabelOverlay) pressedSticker);
                            // Kept so that a later updateTextSticker call applies the edited text
                            // to this label.
                            editingSticker = pressedSticker;
                        }
                    } else {
                        pressedSticker.finishTouch();
                    }

                    if (callback != null) callback.onScrubEnd();
                }

                // Detach all GIF stickers
                for (StickerItem item : stickers) {
                    if (item instanceof GifOverlay) {
                        item.onDetach();
                    }
                }

                pressedSticker = null;
                break;
        }

        contentView.invalidate();
        // True only while a sticker is held, so the view keeps receiving the rest of that gesture;
        // a down that hits nothing returns false.
        return (pressedSticker != null);
    }

    /** Update text sticker and reset editing sticker. */
    public LabelOverlay updateTextSticker(String text, int color, int alpha, int fontIndex) {
        LabelOverlay sticker = null;

        // Applies only to the label captured by the bottom-left handle. Null or empty text cancels
        // the edit and returns null.
        if (editingSticker != null && text != null && !text.equals("") && editingSticker instanceof LabelOverlay) {
            ((LabelOverlay) editingSticker).setLabel(text, color, alpha, fontIndex);
            contentView.invalidate();
            sticker = (LabelOverlay) editingSticker;
            editingSticker = null;
            AdEventHub.getInstance().notifyStateChanged(4104);
        } else {
            // Clearing in both branches allows one update per edit tap.
            editingSticker = null;
        }

        return sticker;
    }

    /** Update parent rect from the content view bounds. */
    public void updateParentRect() {
        // getLeft and getTop give the view's position in its parent, so parentRect uses parent
        // coordinates, not the view's own.
        int left = contentView.getLeft();
        int top = contentView.getTop();
        int width = contentView.getWidth();
        int height = contentView.getHeight();

        // Before layout, width and height are 0 and any earlier parentRect is kept.
        if (width != 0 && height != 0) {
            parentRect = new RectF(left, top, left + width, top + height);
        }
    }

    public void applyCurrentFrame(int currentFrame) {
        // Unlike updateCurrentFrame, this does not redraw; setCurrentFrame invalidates after
        // calling it.
        this.currentFrame = currentFrame;
        for (int i = 0; i < stickers.size(); i++) {
            StickerItem sticker = stickers.get(i);
            if (sticker instanceof GifOverlay) {
                // Frame 0 shows GIF frames. Any other frame hides them.
                if (currentFrame == 0) {
                    sticker.onFrameShown(currentFrame);
                } else {
                    sticker.onFrameHidden(currentFrame);
                }
            }
        }
    }

    public void onSizeInvalidated(int targetWidth, int targetHeight) {
        Logger.logInfo("invalidateSize " + targetWidth + ", " + targetHeight);
        // setTargetSize recomputes contentRect first, so each item is refitted to the new content
        // area before the redraw.
        setTargetSize(targetWidth, targetHeight);
        for (StickerItem item : stickers) {
            item.fitToLimit(contentRect);
        }
        contentView.invalidate();
    }

    public void addGifFromFile(String path) {
        ensureRects();
        // Works like addGifSticker but takes a path from the caller and passes false as the last
        // argument; no limit check is made.
        GifAssetOverlay sticker = new GifAssetOverlay(context, this, contentRect, path, false);
        if (sticker.hasBitmap()) {
            showGifStickerNotice();
            stickers.add(sticker);
            contentView.invalidate();
            AdEventHub.getInstance().notifyStateChanged(4112);
        } else {
            Toast.makeText(context, context.getString(R.string.decode_fail), Toast.LENGTH_LONG).show();
        }
    }

    /** Update rect when target frame size invalidated. */
    public void computeDrawRect() {
        // Example: parent 1080x1920 at the origin, target 480x360. ratioX = 0.444, ratioY =
        // 0.1875, and the larger ratio wins.
        if (parentRect == null || targetWidth == 0 || targetHeight == 0) return;

        Logger.logDebug("dev.mask", "mParentRect = " + parentRect);
        float ratioX = targetWidth / parentRect.width();
        float ratioY = targetHeight / parentRect.height();
        // Dividing by the larger ratio scales the target down to fit inside the parent with one
        // side touching. In the example this gives about 1080x810; the int casts truncate.
        float ratio = Math.max(ratioX, ratioY);
        // These locals shadow the fields and hold the on-screen content size, not the output size.
        int targetWidth = (int) (this.targetWidth / ratio);
        int targetHeight = (int) (this.targetHeight / ratio);
        // Centres the content in the parent; in the example l = 0 and t = (1920 - 810) / 2 = 555,
        // so contentRect is (0, 555, 1080, 1365).
        float l = parentRect.left + (parentRect.width() - targetWidth) / 2;
        float t = parentRect.top + (parentRect.height() - targetHeight) / 2;

        // Cache content draw rect on canvas
        contentRect = new RectF(l, t, l + targetWidth, t + targetHeight);

        // Cache the empty area
        if (ratioX >= ratioY) {
            freeRect1 = new RectF(parentRect.left, parentRect.top, parentRect.right, contentRect.top);
            freeRect2 = new RectF(parentRect.left, contentRect.bottom, parentRect.right, parentRect.bottom);
        } else {
            freeRect1 = new RectF(parentRect.left, parentRect.top, contentRect.left, parentRect.bottom);
            freeRect2 = new RectF(contentRect.right, parentRect.top, parentRect.right, parentRect.bottom);
        }

        Logger.logDebug("dev.mask", "mDrawRect = " + contentRect);
        Logger.logDebug("dev.mask", "mFreeRect1 = " + freeRect1);
        Logger.logDebug("dev.mask", "mFreeRect2 = " + freeRect2);
    }

    public void updateCurrentFrame(int currentFrame) {
        // Frame 0 restarts GIF items with onFrameShown; any other frame calls onFrameTick, and
        // then the view is redrawn.
        this.currentFrame = currentFrame;
        for (int i = 0; i < stickers.size(); i++) {
            StickerItem sticker = stickers.get(i);
            if (sticker instanceof GifOverlay) {
                // Frame 0 shows GIF frames. Any other frame advances them by a tick.
                if (currentFrame == 0) {
                    sticker.onFrameShown(currentFrame);
                } else {
                    sticker.onFrameTick(currentFrame);
                }
            }
        }

        contentView.invalidate();
    }

    public void addGifSticker(String name) {
        ensureRects();
        // The name is looked up under the gif-stickers folder with a .gif suffix. The notice is
        // shown before the item is added, and no limit check is made here.
        GifFileOverlay sticker = new GifFileOverlay(context, this, contentRect, "gif-stickers/" + name + ".gif", true);
        if (sticker.hasBitmap()) {
            showGifStickerNotice();
            stickers.add(sticker);
            contentView.invalidate();
            AdEventHub.getInstance().notifyStateChanged(4105);
        } else {
            Toast.makeText(context, context.getString(R.string.decode_fail), Toast.LENGTH_LONG).show();
        }
    }

    /** Load handler bitmaps. */
    public void loadHandleBitmaps() {
        Resources res = context.getResources();
        handleBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_handler);
        handlePressBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_handler_press);
        rotateBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_handler_rotate);
        rotatePressBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_handler_rotate_press);
        removeBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_handler_remove);
        removePressBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_handler_remove_press);
        editBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_handler_edit);
        editPressBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_handler_edit_press);
    }

    /** Set the mask's current frame. */
    public void refreshCurrentFrame(int frame) {
        this.currentFrame = frame;
        for (int i = 0; i < stickers.size(); i++) {
            StickerItem sticker = stickers.get(i);
            if (sticker instanceof GifOverlay) {
                // Unlike updateCurrentFrame, this ticks for every frame and does not redraw.
                sticker.onFrameTick(currentFrame);
            }
        }
    }

    public Bitmap getHandleBitmap() {
        return handleBitmap;
    }

    /** Apply the total time to every sticker. */
    public void applyTimeToStickers(int totalTime) {
        for (StickerItem sticker : stickers) {
            sticker.clampRange(totalTime);
        }
    }

    public Bitmap getHandlePressBitmap() {
        return handlePressBitmap;
    }

    public void setFrame(int index) {
        // The previous border bitmap is recycled before any change, so it must not be drawn after
        // this point.
        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            frameBitmap.recycle();
        }

        // Index 0, negative values and values past the end all clear the border; frameBounds is
        // left as it was but is unused while frameBitmap is null.
        if (index <= 0 || index >= FRAME_RESOURCES.length) {
            frameBitmap = null;
            frameIndex = 0;
        } else {
            frameIndex = index;
            frameBitmap = BitmapFactory.decodeResource(context.getResources(), FRAME_RESOURCES[index]);
            frameBounds = new Rect(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight());
        }

        contentView.invalidate();
        // Reports the resulting index, so an out-of-range request reports 0.
        AdEventHub.getInstance().notifyBorderChosen(frameIndex);
    }

    public Bitmap getEditBitmap() {
        return editBitmap;
    }

    public Bitmap getEditPressBitmap() {
        return editPressBitmap;
    }

    public Bitmap getRemoveBitmap() {
        return removeBitmap;
    }

    public Bitmap getRemovePressBitmap() {
        return removePressBitmap;
    }

    public Bitmap getRotateBitmap() {
        return rotateBitmap;
    }

    public Bitmap getRotatePressBitmap() {
        return rotatePressBitmap;
    }

    public boolean canAddSticker() {
        // Shows the max-number toast itself when it refuses, so callers need only test the result.
        if (stickers == null || stickers.size() >= 10) {
            Toast.makeText(context, String.format(context.getString(R.string.max_number_sticker), 10), Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    public void endEditing() {
        // Mirrors the detach after a touch gesture, letting a caller stop GIF items outside a
        // drag; startEditing below attaches them again.
        for (int i = 0; i < stickers.size(); i++) {
            StickerItem sticker = stickers.get(i);
            if (sticker instanceof GifOverlay) {
                sticker.onDetach();
            }
        }
    }

    public void startEditing() {
        for (int i = 0; i < stickers.size(); i++) {
            StickerItem sticker = stickers.get(i);
            if (sticker instanceof GifOverlay) {
                sticker.onAttach();
            }
        }
    }

    public void refreshStickers() {
        // Clears every item's touch state without drawing; the caller redraws if needed.
        for (StickerItem sticker : stickers) {
            sticker.resetTouchMode();
        }
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public ArrayList<StickerItem> getTextStickers() {
        // Returns the shared cached list described at the field, rebuilt from the current
        // stickers.
        if (textStickers == null) {
            textStickers = new ArrayList<>();
        } else {
            textStickers.clear();
        }
        for (StickerItem item : stickers) {
            if (item instanceof LabelOverlay) {
                textStickers.add(item);
            }
        }

        return textStickers;
    }

    public ArrayList<StickerItem> getAssetStickers() {
        if (assetStickers == null) {
            assetStickers = new ArrayList<>();
        } else {
            assetStickers.clear();
        }
        for (StickerItem item : stickers) {
            // Collects the items made by addAssetSticker and addGifSticker.
            if (item instanceof StickerOverlay || item instanceof GifFileOverlay) {
                assetStickers.add(item);
            }
        }

        return assetStickers;
    }

    public ArrayList<StickerItem> getImageStickers() {
        if (imageStickers == null) {
            imageStickers = new ArrayList<>();
        } else {
            imageStickers.clear();
        }
        for (StickerItem item : stickers) {
            // Collects the items made by addBitmapSticker and addGifFromFile.
            if (item instanceof BitmapOverlay || item instanceof GifAssetOverlay) {
                imageStickers.add(item);
            }
        }

        return imageStickers;
    }

    /** Show GIF sticker notice unless the user chose not to see it again. */
    public void showGifStickerNotice() {
        // The dialog does not block: the sticker is added right after this returns, and the pref
        // is set only when the listener reports result 2.
        if (!AppUtils.getBooleanPref(context, "notice_gif_sticker")) {
            DialogFactory.showCustomDialog(context,
                    context.getResources().getString(R.string.notice) + " !",
                    context.getResources().getString(R.string.gif_sticker_or_image_notice),
                    context.getResources().getString(R.string.ok),
                    context.getResources().getString(R.string.do_not_show_again),
                    null,
                    false,
                    new DialogFactory.OnDialogActionListener() {
                        @Override
                        public void onAction(int result) {
                            if (result == 2) {
                                AppUtils.putBooleanPref(context, "notice_gif_sticker", true);
                            }
                        }
                    });
        }
    }

    public boolean hasEditingSticker() {
        return editingSticker != null;
    }

    public boolean hasModifiedStickers() {
        for (StickerItem sticker : stickers) {
            // Any GIF item counts as modified, as does any item whose start or end frame is not
            // -1, so -1 on both ends is treated as the unmodified state.
            if (sticker instanceof GifOverlay || sticker.getStartFrame() != -1 || sticker.getEndFrame() != -1) {
                return true;
            }
        }

        return false;
    }

    public Bitmap renderMask() {
        Bitmap result = null;

        // Returns null when there are no items and no border. It needs parentRect and contentRect
        // to be set, because it reads their sizes directly.
        if (stickers.size() > 0 || hasFrame()) {
            int width = (int) parentRect.width();
            int height = (int) parentRect.height();

            Bitmap source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(source);

            // Draws at view size and then crops contentRect out of it; in the computeDrawRect
            // example that crops (0, 555) with size 1080x810 from a 1080x1920 canvas.
            drawStickers(canvas);
            Bitmap trimmed = Bitmap.createBitmap(source,
                    Math.round(contentRect.left - parentRect.left), Math.round(contentRect.top - parentRect.top),
                    Math.round(contentRect.width()), Math.round(contentRect.height()));
            // Scales the crop to the output size, 480x360 in the example, so the mask matches the
            // GIF frames pixel for pixel.
            result = Bitmap.createScaledBitmap(trimmed, targetWidth, targetHeight, true);

            // createBitmap and createScaledBitmap can hand back their input when nothing changes,
            // so intermediates are recycled only when they are not the returned bitmap.
            if (!source.equals(result)) source.recycle();
            if (!trimmed.equals(result)) trimmed.recycle();
        }

        return result;
    }

    public boolean hasFrame() {
        return frameBitmap != null && !frameBitmap.isRecycled();
    }

    public void releaseBitmaps() {
        // Releases every item's resources, then the manager-owned handle and border bitmaps;
        // nothing here should be drawn afterwards.
        for (StickerItem sticker : stickers) {
            sticker.release();
        }

        handleBitmap = AppUtils.recycleBitmap(handleBitmap);
        handlePressBitmap = AppUtils.recycleBitmap(handlePressBitmap);
        rotateBitmap = AppUtils.recycleBitmap(rotateBitmap);
        rotatePressBitmap = AppUtils.recycleBitmap(rotatePressBitmap);
        removeBitmap = AppUtils.recycleBitmap(removeBitmap);
        removePressBitmap = AppUtils.recycleBitmap(removePressBitmap);
        editBitmap = AppUtils.recycleBitmap(editBitmap);
        editPressBitmap = AppUtils.recycleBitmap(editPressBitmap);
        frameBitmap = AppUtils.recycleBitmap(frameBitmap);
    }
}
