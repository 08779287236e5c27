/*
 * Turns a text label into a bitmap sticker. setLabel stores the text, colour, alpha and font,
 * measures each line with a Paint at 40 dp and draws the lines into a new contentBitmap, which
 * drawFrame paints on every frame. On a relabel it resizes the bounds around the old center at the
 * old on-screen scale, then recycles the previous bitmap. The constructor places the sticker only
 * when the text produced a bitmap.
 */
package com.pelteto.gifmaker.gifcreator.labeleditor.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.pelteto.gifmaker.gifcreator.labeleditor.MaskManager;
import com.pelteto.gifmaker.gifcreator.labeleditor.StickerItem;

import java.util.Locale;

/**
 * A text label: text drawn in its font (fonts/font_%02d.ttf, 1-based), colour and alpha
 * (0..255) into contentBitmap, one line per line of text. It shows the edit handle.
 */
public class LabelOverlay extends StickerItem {
    private static final int TEXT_SIZE_DP = 40;

    /**
     * These fields hold the values of the last setLabel call.
     */
    public String text;
    public int textColor;
    public int alpha;
    public int fontIndex;

    public LabelOverlay(Context context, MaskManager manager, RectF contentRect, String text,
                        int color, int alpha, int fontIndex) {
        super(context, manager);
        setShowBottomLeft(true);
        setLabel(text, color, alpha, fontIndex);
        if (contentBitmap != null) {
            placeContent(contentRect, contentBitmap.getWidth(), contentBitmap.getHeight());
        }
    }

    /**
     * The asset of a 1-based font index, written with ASCII digits whatever the device language.
     */
    public static String fontAssetPath(int fontIndex) {
        // Index 3 gives fonts/font_03.ttf.
        return String.format(Locale.US, "fonts/font_%02d.ttf", fontIndex);
    }

    /**
     * Renders the label again. A label already placed keeps its center, rotation and scale.
     */
    public void setLabel(String text, int color, int alpha, int fontIndex) {
        this.text = text;
        this.textColor = color;
        this.alpha = alpha;
        this.fontIndex = fontIndex;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 40 dp in pixels, e.g. 80 px at density 2.
        paint.setTextSize(TEXT_SIZE_DP * context.getResources().getDisplayMetrics().density);
        // A missing or unreadable font asset leaves the default typeface in place instead of
        // failing the label.
        try {
            paint.setTypeface(Typeface.createFromAsset(context.getAssets(),
                    fontAssetPath(fontIndex)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        paint.setColor(color);
        paint.setAlpha(alpha);

        // split drops trailing empty strings, so a trailing newline adds no blank line, while
        // empty text still yields one empty line of width 0.
        String[] lines = text.split("\n");
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is negative, so this is the full line height. Line i's baseline sits at i *
        // lineHeight - ascent, which puts the first line's top at y = 0.
        float lineHeight = metrics.descent - metrics.ascent;
        float textWidth = 0;
        for (String line : lines) {
            textWidth = Math.max(textWidth, paint.measureText(line));
        }
        int width = (int) Math.ceil(textWidth);
        int height = (int) Math.ceil(lineHeight * lines.length);

        Bitmap old = contentBitmap;
        // Cleared first so that zero-size text, such as empty text, leaves no bitmap rather than
        // the old one, which is recycled below.
        contentBitmap = null;
        if (width > 0 && height > 0) {
            contentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(contentBitmap);
            for (int i = 0; i < lines.length; i++) {
                canvas.drawText(lines[i], 0, i * lineHeight - metrics.ascent, paint);
            }
        }
        if (old != null) {
            if (contentBitmap != null) {
                // Keeps the on-screen scale. An old 200 px bitmap shown 300 wide gives 1.5, so a
                // new 260 x 80 bitmap gets 390 x 120 bounds around the same center.
                float scale = bounds.width() / old.getWidth();
                float cx = bounds.centerX(), cy = bounds.centerY();
                setBounds(new RectF(cx - width * scale / 2, cy - height * scale / 2,
                        cx + width * scale / 2, cy + height * scale / 2));
            }
            // Recycled only once contentBitmap no longer refers to it.
            old.recycle();
        }
    }

    @Override
    public void drawFrame(int frame, Canvas canvas) {
        drawContent(frame, canvas, contentBitmap);
    }
}
