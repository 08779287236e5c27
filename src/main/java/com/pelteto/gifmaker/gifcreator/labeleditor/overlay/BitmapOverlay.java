package com.pelteto.gifmaker.gifcreator.labeleditor.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.pelteto.gifmaker.gifcreator.labeleditor.MaskManager;
import com.pelteto.gifmaker.gifcreator.labeleditor.StickerItem;

/**
 * A picture the user picked, shown as a sticker. The caller has already rejected null or
 * recycled bitmaps.
 */
public class BitmapOverlay extends StickerItem {

    public BitmapOverlay(Context context, MaskManager manager, RectF contentRect, Bitmap bitmap) {
        super(context, manager);
        contentBitmap = bitmap;
        placeContent(contentRect, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public void drawFrame(int frame, Canvas canvas) {
        drawContent(frame, canvas, contentBitmap);
    }
}
