package com.pelteto.gifmaker.gifcreator.labeleditor.overlay;

import android.content.Context;
import android.graphics.RectF;

import com.pelteto.gifmaker.gifcreator.labeleditor.MaskManager;

/**
 * A GIF the user picked, as an animated sticker (MaskManager passes a file path).
 */
public class GifAssetOverlay extends GifOverlay {

    public GifAssetOverlay(Context context, MaskManager manager, RectF contentRect, String path,
                           boolean fromAssets) {
        super(context, manager, contentRect, path, fromAssets);
    }
}
