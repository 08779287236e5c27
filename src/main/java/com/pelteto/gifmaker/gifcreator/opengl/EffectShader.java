package com.pelteto.gifmaker.gifcreator.opengl;

import android.graphics.Bitmap;
import android.media.effect.Effect;
import android.media.effect.EffectContext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.pelteto.gifmaker.gifcreator.effect.EffectCatalog;

/**
 * One colour effect of EffectCatalog and the next frame it is applied to. The android.media.effect
 * Effect needs a current GL context, so it is made on the first draw, in the renderer's context.
 */
public class EffectShader {
    private int effectId;
    private Effect effect;
    private Bitmap frame;

    public EffectShader(int effectId) {
        this.effectId = effectId;
    }

    /**
     * Takes the next frame (ARGB pixels, stride = width). They are copied at once, so the caller
     * may reuse the array.
     */
    public void apply(int[] pixels, int width, int height) {
        if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        frame.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Uploads the frame into inputTexture and applies the effect into outputTexture. Returns the
     * texture that holds the result: inputTexture when there is no effect context (the renderer
     * could not make one), so the frame then goes on unchanged.
     */
    public int draw(EffectContext effectContext, int inputTexture, int outputTexture) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frame, 0);
        if (effect == null && effectContext != null) {
            effect = effectContext.getFactory().createEffect(EffectCatalog.getEffectClass(effectId));
            EffectCatalog.setEffectParameters(effect, effectId);
        }
        if (effect == null) {
            return inputTexture;
        }
        effect.apply(inputTexture, frame.getWidth(), frame.getHeight(), outputTexture);
        return outputTexture;
    }

    /**
     * Frees the effect; must run with the context it was made in current.
     */
    public void release() {
        if (effect != null) {
            effect.release();
            effect = null;
        }
    }
}
