/*
 * Plays a GIF as a sticker through GifDrawable. The constructor loads it from assets or a file,
 * keeps its current frame as contentBitmap and sizes the sticker. The frame callbacks seek the
 * drawable, so drawFrame paints the frame that matches the output frame. onAttach and onDetach
 * start and stop free playback, during which invalidateDrawable redraws the mask content view. If
 * loading fails, gifDrawable stays null and the lifecycle and frame methods skip it.
 */
package com.pelteto.gifmaker.gifcreator.labeleditor.overlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.labeleditor.MaskManager;
import com.pelteto.gifmaker.gifcreator.labeleditor.StickerItem;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

/**
 * An animated sticker. While attached (editing) it plays on its own and redraws the mask view;
 * otherwise it shows the frame that matches the GIF's frame, so the saved GIF moves in step.
 * contentBitmap keeps its first frame for the sticker lists.
 */
public abstract class GifOverlay extends StickerItem implements Drawable.Callback {
    protected GifDrawable gifDrawable;
    private View contentView;

    /** fromAssets: path names an asset; otherwise a file. */
    public GifOverlay(Context context, MaskManager manager, RectF contentRect, String path,
                      boolean fromAssets) {
        super(context, manager);
        try {
            gifDrawable = fromAssets ? new GifDrawable(context.getAssets(), path)
                    : new GifDrawable(path);
        } catch (IOException e) {
            e.printStackTrace();
            // Returning here leaves the sticker with no bitmap and no placement.
            return;
        }
        contentBitmap = gifDrawable.getCurrentFrame();
        // context must be an Activity whose layout holds the mask content view; any other Context
        // makes this cast throw.
        contentView = ((Activity) context).findViewById(R.id.mask_content_view);
        // Registering this object as the callback routes the drawable's redraw requests to
        // invalidateDrawable while it plays.
        gifDrawable.setCallback(this);
        placeContent(contentRect, contentBitmap.getWidth(), contentBitmap.getHeight());
    }

    private void showFrame(int frame) {
        if (gifDrawable != null && gifDrawable.getNumberOfFrames() > 0) {
            // The output frame index wraps around the GIF's length: a 10-frame GIF asked for frame
            // 23 seeks to frame 3.
            gifDrawable.seekToFrame(frame % gifDrawable.getNumberOfFrames());
        }
    }

    @Override
    public void onAttach() {
        if (gifDrawable != null) gifDrawable.start();
    }

    @Override
    public void onDetach() {
        if (gifDrawable != null) gifDrawable.stop();
    }

    @Override
    public void onFrameShown(int frame) {
        showFrame(frame);
    }

    @Override
    public void onFrameHidden(int frame) {
        showFrame(frame);
    }

    @Override
    public void onFrameTick(int frame) {
        showFrame(frame);
    }

    @Override
    public void drawFrame(int frame, Canvas canvas) {
        drawContent(frame, canvas, gifDrawable);
    }

    @Override
    protected void release() {
        if (gifDrawable != null) gifDrawable.recycle();
        super.release();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        if (contentView != null) contentView.invalidate();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
    }
}
