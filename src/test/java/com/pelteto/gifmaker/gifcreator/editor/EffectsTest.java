/*
 * Robolectric tests with native graphics for choosing colour effects in GifActivity. open writes a
 * real two-frame GIF with GifEncoder, launches the editor on it, waits until both frames are
 * loaded and then selects bottom tab 2. Helpers find effect rows in the RecyclerView and click
 * them. save presses save, confirms the dialog, waits for the activity to finish and decodes the
 * newest GIF in the save folder. Colours that went through GIF encoding are compared with a
 * per-channel tolerance.
 */
package com.pelteto.gifmaker.gifcreator.editor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import com.pelratra.studio.gifmaker.encoder.GifEncoder;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.activities.GifActivity;
import com.pelteto.gifmaker.gifcreator.effect.EffectCatalog;
import com.pelteto.gifmaker.gifcreator.opengl.GLImageView;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import pl.droidsonroids.gif.GifDrawable;

import static com.pelteto.gifmaker.gifcreator.labeleditor.EditorToolsTest.idle;
import static com.pelteto.gifmaker.gifcreator.labeleditor.EditorToolsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Colour effects as the user picks them in the editor's effects tab, and the GIF saved with them.
 * GL renders nothing on this host, so what an effect does to the pixels is not looked at here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectsTest {
    /**
     * An opaque ARGB colour that fills every pixel of both frames, so any change at a sampled
     * pixel shows that something altered the frames.
     */
    private static final int BLUE = 0xFF2040C0;
    private Context ctx;
    private GifActivity act;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // AppUtils must be initialised before save reads AppUtils.saveFolder.
        AppUtils.init(ctx);
    }

    /** Opens the editor on a GIF of two blue 60 x 40 frames and shows the effects tab. */
    private void open() throws Exception {
        File file = new File(ctx.getCacheDir(), "in.gif");
        int[] px = new int[60 * 40];
        Arrays.fill(px, BLUE);
        GifEncoder enc = new GifEncoder();
        // Frames are 60 by 40 and each lasts 100.
        enc.open(ctx, 60, 40, file.getPath());
        enc.addPixelFrame(px, 100);
        enc.addPixelFrame(px, 100);
        enc.close();
        Intent intent = new Intent(ctx, GifActivity.class).putExtra("mode", 251)
                .putExtra("path", file.getPath());
        act = Robolectric.buildActivity(GifActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The editor is ready when frame index 1 is loaded and the loading overlay is
                // hidden. Choosing a tab earlier could act on an editor with no frames.
                return act.getLastFrameIndex() == 1
                        && act.findViewById(R.id.loading_progress_layout).getVisibility() != View.VISIBLE;
            }
        });
        ((TabLayout) act.findViewById(R.id.tab_button_bottom_gif)).getTabAt(2).select();
        // Lets the tab switch and the binding of the list rows run before any row is looked up.
        idle();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) act.findViewById(R.id.effect_scroll_view);
        // findViewHolderForAdapterPosition returns null for a position that is not bound, so only
        // rows that are laid out can be used; otherwise this line throws a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapEffect(int position) {
        row(position).performClick();
        idle();
    }

    /** Saves at the original size; the first frame of the written GIF. */
    private Bitmap save() throws Exception {
        // The folder is resolved before the click because saving finishes the activity.
        File folder = new File(AppUtils.saveFolder);
        act.findViewById(R.id.btn_save).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_save_option_ok).performClick();
        // The activity finishing is taken as the signal that the GIF was written.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return act.isFinishing();
            }
        });
        File newest = null;
        // Keeps the most recently modified .gif. Because the test is >=, a tie goes to the file
        // listed later.
        for (File f : folder.listFiles()) {
            if (f.getName().endsWith(".gif") && (newest == null || f.lastModified() >= newest.lastModified())) {
                newest = f;
            }
        }
        GifDrawable gif = new GifDrawable(newest.getPath());
        // Both source frames must reach the saved file.
        assertEquals(2, gif.getNumberOfFrames());
        return gif.seekToFrameAndGet(0);
    }

    private static int thumbnailColour(View row) {
        Drawable drawable = ((ImageView) row.findViewById(R.id.effect_thumbnail)).getDrawable();
        // Drawing into a fixed 8 by 8 bitmap and sampling its centre reads the thumbnail whatever
        // kind of drawable it is.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 8, 8);
        drawable.draw(new android.graphics.Canvas(bitmap));
        return bitmap.getPixel(4, 4);
    }

    @Test
    public void effectIsPickedFromItsThumbnailAndSavedWithTheGif() throws Exception {
        open();
        final RecyclerView list = (RecyclerView) act.findViewById(R.id.effect_scroll_view);
        // The list has one row per supported effect.
        assertEquals(EffectCatalog.supportedEffectIds.length, list.getAdapter().getItemCount());
        // Thumbnails load asynchronously, so the test waits until row 2 has one before checking
        // the first three rows.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) row(2).findViewById(R.id.effect_thumbnail)).getDrawable() != null;
            }
        });
        for (int j = 0; j < 3; j++) {
            int effect = EffectCatalog.supportedEffectIds[j];
            assertEquals(EffectCatalog.getEffectName(effect),
                    ((TextView) row(j).findViewById(R.id.effect_name)).getText().toString());
            Bitmap own = BitmapFactory.decodeResource(ctx.getResources(), EffectCatalog.supportedThumbnailIds[j]);
            // The row's thumbnail must match its own resource, checked by comparing the resource's
            // corner pixel with the centre sample of the shown thumbnail.
            assertNear(own.getPixel(0, 0), thumbnailColour(row(j)));
        }
        // Row 0 holds EFFECT_NONE, as EffectCatalogTest requires, and it starts out checked.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.effect_check).getVisibility());

        int effect = EffectCatalog.supportedEffectIds[2];
        tapEffect(2);
        GLImageView preview = (GLImageView) act.findViewById(R.id.gif_imageview);
        assertEquals(effect, preview.getEffect());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.effect_check).getVisibility());
        // Picking row 2 moves the single check mark away from row 0.
        assertEquals(View.GONE, row(0).findViewById(R.id.effect_check).getVisibility());

        // The frames went through the effect rather than straight to the encoder.
        assertNotEquals(BLUE, save().getPixel(30, 20));
    }

    @Test
    public void withNoEffectThePreviewAndTheSavedGifShowTheFramesUnchanged() throws Exception {
        open();
        GLImageView preview = (GLImageView) act.findViewById(R.id.gif_imageview);
        // Another effect is picked first, so that tapping row 0 is a real switch back to no
        // effect.
        tapEffect(3);
        tapEffect(0);
        assertEquals(EffectCatalog.EFFECT_NONE, preview.getEffect());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.effect_check).getVisibility());
        idle();
        // The preview's drawable must be a BitmapDrawable holding the frame; the cast fails
        // otherwise. This pixel must equal BLUE exactly, while the saved pixel only has to be near
        // it after GIF encoding.
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals(BLUE, shown.getPixel(30, 20));
        assertNear(BLUE, save().getPixel(30, 20));
    }

    private static void assertNear(int expected, int actual) {
        // Alpha is ignored; each of red, green and blue may differ by at most 7.
        assertTrue(String.format("expected %08x, got %08x", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 8
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
    }
}
