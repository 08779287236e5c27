package com.pelteto.gifmaker.gifcreator.effect;

import android.graphics.Bitmap;
import android.media.effect.EffectContext;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.pelteto.gifmaker.gifcreator.opengl.EffectShader;
import com.pelteto.gifmaker.gifcreator.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Renders the shader's frame with its effect off screen, in an EGL context of its own that is
 * made current on the thread that uses the renderer, and reads it back as a width x height
 * bitmap.
 */
public class EffectRenderer {
    private int width;
    private int height;
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface surface;
    private EffectContext effectContext;
    private EffectShader shader;
    private int[] textures = new int[2];
    private int[] framebuffer = new int[1];
    private ByteBuffer pixelBuffer;
    private Bitmap bitmap;

    public EffectRenderer(int width, int height) {
        this.width = width;
        this.height = height;
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] configAttribs = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0);
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The frame is drawn into a texture behind a framebuffer, so the surface is only there to
        // make the context current.
        surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, surface, surface, context);

        GLES20.glGenTextures(2, textures, 0);
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        try {
            effectContext = EffectContext.createWithCurrentGlContext();
        } catch (RuntimeException e) {
            // The effect framework refuses a context it cannot use; frames then go through
            // unchanged.
            Logger.logError("EffectRenderer", e.getMessage());
        }
        pixelBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public void setShader(EffectShader shader) {
        this.shader = shader;
    }

    /**
     * The shader's last frame with its effect. The same bitmap is returned on every call.
     */
    public Bitmap render() {
        EGL14.eglMakeCurrent(display, surface, surface, context);
        int result = shader.draw(effectContext, textures[0], textures[1]);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, result, 0);
        pixelBuffer.rewind();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                pixelBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        pixelBuffer.rewind();
        bitmap.copyPixelsFromBuffer(pixelBuffer);
        return bitmap;
    }

    /**
     * Frees the shader's effect, the GL objects and the context. The display stays initialized,
     * since other renderers may use it.
     */
    public void release() {
        EGL14.eglMakeCurrent(display, surface, surface, context);
        if (shader != null) {
            shader.release();
        }
        if (effectContext != null) {
            effectContext.release();
        }
        GLES20.glDeleteFramebuffers(1, framebuffer, 0);
        GLES20.glDeleteTextures(2, textures, 0);
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
    }
}
