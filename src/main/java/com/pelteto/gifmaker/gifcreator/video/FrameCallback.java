package com.pelteto.gifmaker.gifcreator.video;

/**
 * Hears how many frames a FrameExtractor call has done so far.
 */
public interface FrameCallback {
    void onProgress(int extracted);
}
