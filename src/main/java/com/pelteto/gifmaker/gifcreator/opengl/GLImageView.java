package com.pelteto.gifmaker.gifcreator.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelteto.gifmaker.gifcreator.effect.EffectCatalog;
import com.pelteto.gifmaker.gifcreator.effect.EffectRenderer;
import com.pelteto.gifmaker.gifcreator.util.AdEventHub;

/**
 * The editor's preview. Frames are fitted in the view; with a colour effect selected they go
 * through the same EffectShader and EffectRenderer as the saved GIF, without one they are drawn
 * as they are.
 */
public class GLImageView extends ImageView {
    private int effectId = EffectCatalog.EFFECT_NONE;
    private EffectShader effectShader;
    private EffectRenderer effectRenderer;
    private int[] frame;
    private int frameWidth;
    private int frameHeight;
    private Bitmap frameBitmap;

    public GLImageView(Context context) {
        super(context);
    }

    public GLImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getEffect() {
        return effectId;
    }

    /**
     * Selects the effect, redraws the shown frame with it and tells the effect list (event 4119).
     */
    public void setEffect(int effectId) {
        this.effectId = effectId;
        releaseEffect();
        if (frame != null) {
            drawFrame();
        }
        AdEventHub.getInstance().notifyEffectChosen(effectId);
    }

    /**
     * Shows a frame of ARGB pixels (stride = width). The pixels are copied, so the caller may reuse
     * the array; null (no such frame) leaves the shown frame.
     */
    public void showFrame(int[] pixels, int width, int height) {
        if (pixels == null) {
            return;
        }
        if (frame == null || frame.length != width * height) {
            frame = new int[width * height];
        }
        System.arraycopy(pixels, 0, frame, 0, width * height);
        if (width != frameWidth || height != frameHeight) {
            frameWidth = width;
            frameHeight = height;
            frameBitmap = null;
            releaseEffect();
        }
        drawFrame();
    }

    public void clearImage() {
        releaseEffect();
        setImageDrawable(null);
        frame = null;
        frameBitmap = null;
    }

    private void drawFrame() {
        if (effectId == EffectCatalog.EFFECT_NONE) {
            if (frameBitmap == null) {
                frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
            }
            frameBitmap.setPixels(frame, 0, frameWidth, 0, 0, frameWidth, frameHeight);
            setImageBitmap(frameBitmap);
        } else {
            if (effectRenderer == null) {
                effectShader = new EffectShader(effectId);
                effectRenderer = new EffectRenderer(frameWidth, frameHeight);
                effectRenderer.setShader(effectShader);
            }
            effectShader.apply(frame, frameWidth, frameHeight);
            setImageBitmap(effectRenderer.render());
        }
    }

    private void releaseEffect() {
        if (effectRenderer != null) {
            effectRenderer.release();
            effectRenderer = null;
            effectShader = null;
        }
    }
}
