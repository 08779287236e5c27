package com.pelteto.gifmaker.gifcreator.labeleditor.overlay;

import android.content.Context;
import android.graphics.RectF;

import com.pelteto.gifmaker.gifcreator.labeleditor.MaskManager;

/**
 * A built-in GIF sticker (MaskManager passes an asset path under gif-stickers/).
 */
public class GifFileOverlay extends GifOverlay {

    public GifFileOverlay(Context context, MaskManager manager, RectF contentRect, String path,
                          boolean fromAssets) {
        super(context, manager, contentRect, path, fromAssets);
    }
}
