/*
 * Builds a still sticker from a raw resource looked up by name, sizes it into the given content
 * rectangle using the bitmap's own width and height, and draws that same bitmap for every frame
 * through StickerItem's drawContent.
 */
package com.pelteto.gifmaker.gifcreator.labeleditor.overlay;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.pelteto.gifmaker.gifcreator.labeleditor.MaskManager;
import com.pelteto.gifmaker.gifcreator.labeleditor.StickerItem;

/**
 * A built-in still sticker: the raw resource with the name the picker cell carries, as the
 * picker itself shows it.
 */
public class StickerOverlay extends StickerItem {

    public StickerOverlay(Context context, String name, RectF contentRect, MaskManager manager) {
        super(context, manager);
        // getIdentifier gives 0 when no raw resource has this name, and then no bitmap is decoded
        // here.
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (id != 0) {
            contentBitmap = BitmapFactory.decodeResource(context.getResources(), id);
        }
        // Decoding can also give null, so placement is skipped unless a bitmap exists.
        if (contentBitmap != null) {
            placeContent(contentRect, contentBitmap.getWidth(), contentBitmap.getHeight());
        }
    }

    @Override
    public void drawFrame(int frame, Canvas canvas) {
        drawContent(frame, canvas, contentBitmap);
    }
}
