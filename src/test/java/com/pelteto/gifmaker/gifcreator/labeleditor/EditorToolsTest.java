/*
 * Robolectric tests, with native graphics so that real pixels are drawn, that use GifActivity's
 * editing tools the way a user does and then check the GIF that saving writes. Each test encodes
 * its input frames with GifEncoder into a temporary folder, opens the editor on that file and
 * waits until every frame is loaded. Helpers switch bottom tabs, click, drag and answer the image
 * picker, and they pump the main looper after each step. save() confirms the save dialog, waits
 * for the activity to finish and decodes the only GIF written to the redirected save folder.
 * near() compares its pixels with a tolerance.
 */
package com.pelteto.gifmaker.gifcreator.labeleditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.encoder.GifEncoder;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.activities.GifActivity;
import com.pelteto.gifmaker.gifcreator.labeleditor.overlay.LabelOverlay;
import com.pelteto.gifmaker.gifcreator.imagepicker.model.ImageItem;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.view.colorpicker.ColorWheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifDrawable;

/**
 * The editor tools as a user runs them in GifActivity, each checked in the GIF that saving writes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorToolsTest {
    /**
     * Opaque ARGB colours. near() ignores the expected alpha but requires saved pixels to be fully
     * opaque.
     */
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00,
            YELLOW = 0xFFFFFF00, BLACK = 0xFF000000;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Context ctx;
    private File dir;
    private ActivityController<GifActivity> controller;
    private GifActivity act;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        dir = tmp.getRoot();
        // The static save, data and temp folders point into the per-test temporary folder, so
        // save() sees only this test's output. .data and .temp sit inside the save folder, but
        // listFiles is not recursive, so their files do not count against the single GIF expected.
        AppUtils.saveFolder = tmp.newFolder("GifAnimeFiles").getPath();
        AppUtils.dataFolder = AppUtils.saveFolder + "/.data";
        AppUtils.tempFolder = AppUtils.saveFolder + "/.temp";
    }

    @After
    public void tearDown() {
        // controller is null when a test never opens the editor, as in the colour wheel test. The
        // activity is taken down in pause, stop, destroy order.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** A GIF with one frame per pixel array, each w x h. */
    private String gif(String name, int w, int h, int[]... frames) throws Exception {
        File file = new File(dir, name);
        GifEncoder enc = new GifEncoder();
        enc.open(ctx, w, h, file.getPath());
        enc.setRepeat(0);
        // Each array becomes one frame, so the input GIF has as many frames as there are
        // arguments; fill() builds arrays of the needed w * h length.
        for (int[] frame : frames) {
            enc.addPixelFrame(frame, 100);
        }
        enc.close();
        return file.getPath();
    }

    private static int[] fill(int w, int h, int color) {
        // Also passed to Bitmap.createBitmap, which reads the array row by row as w-wide rows.
        int[] px = new int[w * h];
        Arrays.fill(px, color);
        return px;
    }

    /** Opens the editor on frames of 60 x 40 pixels. */
    private void open(int[]... frames) throws Exception {
        // At 60 x 40, the pixel checks in the tests use (30, 20) as the centre and (15 or 45, 10
        // or 30) as the quarter centres.
        open(60, 40, frames);
    }

    private void open(int w, int h, int[]... frames) throws Exception {
        Intent intent = new Intent(ctx, GifActivity.class).putExtra("mode", 251)
                .putExtra("path", gif("in.gif", w, h, frames));
        controller = Robolectric.buildActivity(GifActivity.class, intent).setup();
        act = controller.get();
        // Copied into a final local for the anonymous Callable. With two frames the editor must
        // report index 1, and the loading overlay must be gone, before any tool is used.
        final int last = frames.length - 1;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return act.getLastFrameIndex() == last
                        && act.findViewById(R.id.loading_progress_layout).getVisibility() != View.VISIBLE;
            }
        });
    }

    /** The editor tests' wait (EffectsTest's too): main-thread work 300 ms at a time until done, 500 rounds at most. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Each round runs up to 300 ms of main-looper work, then sleeps 20 ms of real time for
        // other threads. After at most 500 rounds the condition is checked once more, and a false
        // result fails with timed out.
        for (int i = 0; i < 500 && !done.call(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    public static void idle() {
        // Runs the main-looper tasks due within the next 300 ms of looper time, so short posted
        // delays can finish as well.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private void click(int id) {
        act.findViewById(id).performClick();
        // Idling after each click lets the work that the click posts run before the next step.
        idle();
    }

    private void tab(int position) {
        ((TabLayout) act.findViewById(R.id.tab_button_bottom_gif)).getTabAt(position).select();
        idle();
    }

    private void touch(View view, float x0, float y0, float x1, float y1) {
        // All events share one timestamp. When the start and end points are the same, the gesture
        // is a tap in place, which the tests use to hit sticker handles.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    private void touchCanvas(float x0, float y0, float x1, float y1) {
        // Sticker drags and handle taps go to this view over the canvas.
        touch(act.findViewById(R.id.mask_content_view), x0, y0, x1, y1);
    }

    /** Picks the first sticker of the built-in picker behind button (static or GIF). */
    private void pickSticker(int button, int picker) {
        // Tab 5 shows the sticker buttons. Grid child 0 exists only once the picker layout has
        // been laid out.
        tab(5);
        click(button);
        ViewGroup grid = (ViewGroup) act.findViewById(picker).findViewById(R.id.grid_view);
        grid.getChildAt(0).performClick();
        idle();
    }

    /** Answers the image picker that button starts with one file. */
    private void pickFile(int button, String path) {
        tab(6);
        click(button);
        // Robolectric records the picker start instead of launching it, so the test answers with
        // RESULT_OK and a one-item images list, the shape the picker returns.
        Intent started = shadowOf(act).getNextStartedActivityForResult().intent;
        ArrayList<ImageItem> images = new ArrayList<>();
        images.add(new ImageItem(1L, "", path, true));
        shadowOf(act).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("images", images));
        idle();
    }

    private void addLabel(String text, int swatch) {
        // Tab 4 holds the label tools. The new label takes the swatch colour and is added when
        // done is clicked.
        tab(4);
        click(R.id.btn_add_label);
        ((EditText) act.findViewById(R.id.text_preview)).setText(text);
        click(swatch);
        click(R.id.btn_label_editor_done);
    }

    /** Drags the sticker (on top where its center is) by dx, dy. */
    private void move(StickerItem item, float dx, float dy) {
        touchCanvas(item.bounds.centerX(), item.bounds.centerY(),
                item.bounds.centerX() + dx, item.bounds.centerY() + dy);
    }

    private StickerItem only(int type) {
        ArrayList<StickerItem> items = act.getImages(type);
        // Fails unless exactly one item of that type exists, so callers also confirm that an
        // action neither added nor dropped items.
        assertEquals(1, items.size());
        return items.get(0);
    }

    /** Saves at the original size and reads the written GIF back, frame by frame. */
    private Bitmap[] save() throws Exception {
        click(R.id.btn_save);
        // The editor finishes after writing, so isFinishing marks the end of the save.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_save_option_ok).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return act.isFinishing();
            }
        });
        File[] saved = new File(AppUtils.saveFolder).listFiles((d, name) -> name.endsWith(".gif"));
        // Exactly one .gif must be in the save folder; the input GIF lives in the temp root, not
        // here.
        assertEquals(1, saved.length);
        GifDrawable gif = new GifDrawable(saved[0].getPath());
        Bitmap[] frames = new Bitmap[gif.getNumberOfFrames()];
        for (int i = 0; i < frames.length; i++) {
            // Each frame index is decoded in turn, so callers can check every frame of the
            // animation.
            frames[i] = gif.seekToFrameAndGet(i);
        }
        gif.recycle();
        return frames;
    }

    private static boolean near(int expected, int actual) {
        // Each RGB channel may differ by at most 39. For example, BLUE against 0xFF1020E0 differs
        // by 16, 32 and 31, so it passes. The actual pixel must have alpha 255, so a transparent
        // pixel is never near any colour.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40
                && Color.alpha(actual) == 255;
    }

    private static void assertNear(int expected, int actual) {
        assertTrue(String.format("expected %08x, got %08x", expected, actual), near(expected, actual));
    }

    @Test
    public void borderFrameIsSavedAroundTheGif() throws Exception {
        open(fill(60, 40, BLUE), fill(60, 40, BLUE));
        tab(3);
        // Tab 3, then frame_1, applies the first border style.
        click(R.id.frame_1);

        for (Bitmap frame : save()) {
            // The left edge at mid height must be opaque and no longer blue, while the centre
            // keeps the picture, so the border covers only the outside.
            assertTrue(Color.alpha(frame.getPixel(0, 20)) == 255 && !near(BLUE, frame.getPixel(0, 20)));
            assertNear(BLUE, frame.getPixel(30, 20));
        }
    }

    @Test
    public void labelIsAddedEditedWithTheWheelAndOpacityAndSaved() throws Exception {
        open(fill(60, 40, BLACK), fill(60, 40, BLACK));
        // Swatch 03 gives the colour checked below, 0xFFF44336.
        addLabel("Hi", R.id.color_picker_03);
        LabelOverlay label = (LabelOverlay) only(4);
        assertEquals("Hi", label.text);
        assertEquals(0xFFF44336, label.textColor);

        // The edit handle (bottom left) opens the label again; a wheel colour, opacity and font
        // change it in place.
        touchCanvas(label.bounds.left, label.bounds.bottom, label.bounds.left, label.bounds.bottom);
        assertEquals("Hi", ((EditText) act.findViewById(R.id.text_preview)).getText().toString());
        click(R.id.color_picker_18);
        AlertDialog wheelDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The wheel has no id here, so it is found by searching the dialog's view tree.
        ColorWheelView wheel = findWheel(wheelDialog.getWindow().getDecorView());
        // r is one fifth of the wheel's smaller side. A tap r to the right of the centre is
        // expected to give hue 180, within 1 degree.
        float r = Math.min(wheel.getWidth(), wheel.getHeight()) / 5f;
        touch(wheel, wheel.getWidth() / 2f + r, wheel.getHeight() / 2f, wheel.getWidth() / 2f + r,
                wheel.getHeight() / 2f);
        wheelDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ((SeekBar) act.findViewById(R.id.alpha_seekBar)).setProgress(128);
        click(R.id.tv_style_03);
        click(R.id.btn_label_editor_done);

        // The same object as before, so the edit changed the existing label instead of adding a
        // second one.
        assertSame(label, only(4));
        float[] hsv = new float[3];
        Color.colorToHSV(label.textColor, hsv);
        assertEquals(180f, hsv[0], 1f);
        assertEquals(128, label.alpha);
        assertEquals(3, label.fontIndex);

        // Cyan at half opacity over black.
        boolean seen = false;
        // Cyan (0, 255, 255) at alpha 128 over black comes to about (0, 128, 128). So every pixel
        // must have green under 170 and red under 60, and at least one pixel must show green and
        // blue over 90.
        for (Bitmap frame : save()) {
            for (int x = 0; x < 60; x++) {
                for (int y = 0; y < 40; y++) {
                    int c = frame.getPixel(x, y);
                    assertTrue(Color.green(c) < 170 && Color.red(c) < 60);
                    seen |= Color.green(c) > 90 && Color.blue(c) > 90;
                }
            }
        }
        assertTrue(seen);
    }

    @Test
    public void aLabelOpenedAndLeftWithBackStaysWhenANewOneIsAdded() throws Exception {
        open(fill(60, 40, BLACK), fill(60, 40, BLACK));
        addLabel("ONE", R.id.color_picker_03);
        LabelOverlay one = (LabelOverlay) only(4);
        // The tap on the edit handle reopens ONE in the label editor, and back then leaves without
        // clicking done.
        touchCanvas(one.bounds.left, one.bounds.bottom, one.bounds.left, one.bounds.bottom);
        act.onBackPressed();
        idle();

        // This add must make a new label and must not write TWO into ONE, which was left open
        // before.
        addLabel("TWO", R.id.color_picker_03);
        ArrayList<StickerItem> labels = act.getImages(4);
        assertEquals(2, labels.size());
        assertEquals("ONE", one.text);
        assertEquals("TWO", ((LabelOverlay) labels.get(1)).text);
    }

    @Test
    public void framesPanelShownAgainWhileItSlidesOutStays() throws Exception {
        open(fill(60, 40, BLACK));
        click(R.id.btn_manager_images);
        // Clicked without idle, so the panel is still sliding out when it is shown again. The idle
        // that follows must not end with the panel hidden.
        act.findViewById(R.id.btn_hide_manager).performClick(); // shown again before it has slid out
        click(R.id.btn_manager_images);
        assertEquals(View.VISIBLE, act.findViewById(R.id.image_manager).getVisibility());
        click(R.id.btn_hide_manager);
        assertEquals(View.GONE, act.findViewById(R.id.image_manager).getVisibility());
    }

    @Test
    public void labelFontsLoadUnderADeviceLanguageWithItsOwnDigits() throws Exception {
        Locale before = Locale.getDefault();
        // Set before the editor opens, so that font loading runs under this locale. It is restored
        // in finally, so later tests in the JVM keep the original default.
        Locale.setDefault(new Locale("fa"));
        try {
            open(fill(60, 40, BLACK));
            tab(4);
            click(R.id.btn_add_label);
            click(R.id.tv_style_03);
            assertNotNull(((TextView) act.findViewById(R.id.text_preview)).getTypeface());
            // The label itself is drawn in that font too.
            ((EditText) act.findViewById(R.id.text_preview)).setText("Hi");
            click(R.id.btn_label_editor_done);
            Paint font = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Repeats the measurement the label is expected to use: font_03 at 40 density-scaled
            // pixels. The label bitmap must be exactly the rounded-up width of the text.
            font.setTextSize(40 * ctx.getResources().getDisplayMetrics().density);
            font.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/font_03.ttf"));
            assertEquals((int) Math.ceil(font.measureText("Hi")), only(4).getBitmap().getWidth());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void colorWheelDrawsOnlyItsNewRingsAfterASecondSize() {
        ColorWheelView wheel = new ColorWheelView(ctx);
        // Two layouts of different sizes give the view two size changes, and the later draw must
        // not keep any ring from the first.
        wheel.layout(0, 0, 200, 200);
        wheel.layout(0, 0, 400, 400);
        Bitmap drawn = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        wheel.draw(new android.graphics.Canvas(drawn));
        // Where the left ring of the 200 px wheel was, outside everything the 400 px wheel draws.
        assertEquals(0, Color.alpha(drawn.getPixel(22, 100)));
    }

    private static ColorWheelView findWheel(View view) {
        // Depth-first search that returns the first ColorWheelView found, or null when the tree
        // has none.
        if (view instanceof ColorWheelView) return (ColorWheelView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ColorWheelView found = findWheel(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void builtInAndPickedStickersAreSavedAndGifStickersFollowTheFrames() throws Exception {
        open(fill(60, 40, BLACK), fill(60, 40, BLACK));
        // A picked picture and a picked two-frame GIF (red, then green).
        File png = new File(dir, "pick.png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(fill(8, 8, BLUE), 8, 8, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // A two-frame 8 x 8 GIF, red then green, to check that a picked GIF sticker changes along
        // with the editor's frames.
        String picked = gif("pick.gif", 8, 8, fill(8, 8, RED), fill(8, 8, GREEN));

        // One sticker to each quarter of the canvas, newest on top.
        pickSticker(R.id.sub_btn_add_image_sticker, R.id.layout_sticker_tab_main);
        StickerItem item = only(5);
        // A copy of the limit rect, the canvas area in view units. A quarter of its size maps to
        // 15 by 10 pixels of the 60 x 40 output, the distance from the centre (30, 20) to each
        // quarter's centre.
        RectF content = new RectF(item.limitRect);
        move(item, -content.width() / 4, -content.height() / 4);
        pickSticker(R.id.sub_btn_add_gif_sticker, R.id.layout_gif_sticker_tab_main);
        assertEquals(2, act.getImages(5).size());
        move(act.getImages(5).get(1), content.width() / 4, -content.height() / 4);
        pickFile(R.id.sub_btn_add_image, png.getPath());
        // The test waits until the picked picture has arrived as an item before dragging it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return act.getImages(6).size() == 1;
            }
        });
        move(only(6), -content.width() / 4, content.height() / 4);
        pickFile(R.id.sub_btn_add_gif, picked);
        assertEquals(2, act.getImages(6).size());
        move(act.getImages(6).get(1), content.width() / 4, content.height() / 4);

        Bitmap[] frames = save();
        assertEquals(2, frames.length);
        for (Bitmap frame : frames) {
            // The built-in stickers' colours are not fixed here, so their quarters only have to
            // differ from the black background.
            assertTrue(!near(BLACK, frame.getPixel(15, 10)) && !near(BLACK, frame.getPixel(45, 10)));
            assertNear(BLUE, frame.getPixel(15, 30));
        }
        // Frame 0 of the picked GIF is red and frame 1 is green, so each saved frame must show the
        // matching sticker frame.
        assertNear(RED, frames[0].getPixel(45, 30));
        assertNear(GREEN, frames[1].getPixel(45, 30));
    }

    @Test
    public void labelStickerAndImageListsShowTheirItemsAgainWhenTheirTabsComeBack() throws Exception {
        open(fill(60, 40, BLACK), fill(60, 40, BLACK));
        addLabel("A", R.id.color_picker_01);
        pickSticker(R.id.sub_btn_add_image_sticker, R.id.layout_sticker_tab_main);
        File png = new File(dir, "pick.png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(fill(8, 8, BLUE), 8, 8, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        pickFile(R.id.sub_btn_add_image, png.getPath());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return act.getImages(6).size() == 1;
            }
        });
        // Page 0 is far enough that the other pages' views are destroyed and made again.
        int[][] lists = {{4, R.id.scroll_label_content}, {5, R.id.scroll_sticker_content},
                {6, R.id.scroll_add_image_content}};
        for (int[] list : lists) {
            // Visiting tab 0 first forces the list's page to be built again before the test
            // returns to it.
            tab(0);
            tab(list[0]);
            assertEquals("tab " + list[0], 1, ((ListView) act.findViewById(list[1])).getChildCount());
        }
    }

    @Test
    public void stickersAreDeletedMovedResizedRotatedAndLimitedToFrames() throws Exception {
        open(fill(60, 40, BLACK), fill(60, 40, BLACK));
        pickSticker(R.id.sub_btn_add_image_sticker, R.id.layout_sticker_tab_main);
        StickerItem item = only(5);
        // A copy, because item.bounds changes as the sticker is moved and resized.
        RectF start = new RectF(item.bounds);

        // The edit handle of a sticker that is no label leaves the next label a new one, which
        // its remove handle deletes again.
        touchCanvas(start.left, start.bottom, start.left, start.bottom);
        addLabel("A", R.id.color_picker_01);
        StickerItem label = only(4);
        // A tap on the top-left handle removes the label and leaves the sticker in place.
        touchCanvas(label.bounds.left, label.bounds.top, label.bounds.left, label.bounds.top);
        assertEquals(0, act.getImages(4).size());
        assertEquals(1, act.getImages(5).size());

        move(item, 20, 0);
        // The centre must follow the 20 px drag to within 1 px.
        assertEquals(start.centerX() + 20, item.bounds.centerX(), 1);
        // Dragging the bottom-right handle 6 px outward must make the sticker wider.
        touchCanvas(item.bounds.right, item.bounds.bottom, item.bounds.right + 6, item.bounds.bottom + 6);
        assertTrue(item.bounds.width() > start.width());
        // Dragging from the top-right corner straight down to the bottom-right corner must turn
        // the sticker by exactly 90 degrees.
        touchCanvas(item.bounds.right, item.bounds.top, item.bounds.right, item.bounds.bottom);
        assertEquals(90, item.rotation);

        // Only the first of the two frames shows it.
        tab(5);
        View bar = act.findViewById(R.id.sticker_item_range_seek_bar);
        // The drag runs from 13 px inside the right end to 13 px from the left, which pulls the
        // end thumb back onto frame 0 of the two frames.
        touch(bar, bar.getWidth() - 13, bar.getHeight() / 2f, 13, bar.getHeight() / 2f);
        assertEquals(0, item.getStartFrame());
        assertEquals(0, item.getEndFrame());

        Bitmap[] frames = save();
        // Maps the sticker centre from view units to the 60 px wide GIF. For example, a limit rect
        // 600 wide starting at 0 with a centre at 320 gives x = 320 * 60 / 600 = 32.
        int x = Math.round((item.bounds.centerX() - item.limitRect.left) * 60 / item.limitRect.width());
        // Frame 0 must still show the sticker at that column, while frame 1 shows only black.
        assertTrue(!near(BLACK, frames[0].getPixel(x, 20)));
        assertNear(BLACK, frames[1].getPixel(x, 20));
    }

    @Test
    public void cropRotateAndFlipChangeTheSavedFrames() throws Exception {
        // Quarters: red top left, blue top right, green bottom left, yellow bottom right.
        int[] px = new int[60 * 40];
        for (int i = 0; i < px.length; i++) {
            // A row-major index: i % 60 is the column and i / 60 the row of the 60 x 40 frame.
            boolean right = i % 60 >= 30, bottom = i / 60 >= 20;
            px[i] = bottom ? (right ? YELLOW : GREEN) : (right ? BLUE : RED);
        }
        open(px, px);
        click(R.id.btn_adjustment);
        // Rotate, then flip, then a 1:1 ratio; the order decides where each colour ends up.
        click(R.id.btn_adjustment_rotate);
        click(R.id.btn_adjustment_flip_horizontal);
        click(R.id.btn_adjustment_ratio);
        click(R.id.btn_ration_1_1);
        click(R.id.adjustment_btn_apply);

        for (Bitmap frame : save()) {
            // Turned to 40 x 60, mirrored, then cut square from the middle.
            assertEquals(40, frame.getWidth());
            assertEquals(40, frame.getHeight());
            // A clockwise turn gives a 40 x 60 frame with green top left, red top right, yellow
            // bottom left and blue bottom right. The horizontal flip swaps the columns, and the
            // square cut from the middle keeps rows 10 to 49. So (5, 5) lies in the red area and
            // (5, 35) in the blue one.
            assertNear(RED, frame.getPixel(5, 5));
            assertNear(GREEN, frame.getPixel(35, 5));
            assertNear(BLUE, frame.getPixel(5, 35));
            assertNear(YELLOW, frame.getPixel(35, 35));
        }
    }

    @Test
    public void applyingAnUnchangedCropKeepsEveryPixel() throws Exception {
        // At this size the crop once came out a row short.
        open(21, 20, fill(21, 20, BLUE));
        click(R.id.btn_adjustment);
        // Applies with no rotation, flip or ratio chosen; the saved frame must keep both
        // dimensions.
        click(R.id.adjustment_btn_apply);
        Bitmap frame = save()[0];
        assertEquals(21, frame.getWidth());
        assertEquals(20, frame.getHeight());
    }

    @Test
    public void erasedStrokeIsTransparentInTheSavedGif() throws Exception {
        open(fill(60, 40, BLUE), fill(60, 40, BLUE));
        click(R.id.btn_remove_bg);
        View view = act.findViewById(R.id.remove_bg_view);
        // A horizontal stroke from 30% to 70% of the view width at mid height, which crosses the
        // centre of the picture.
        touch(view, view.getWidth() * 0.3f, view.getHeight() / 2f, view.getWidth() * 0.7f,
                view.getHeight() / 2f);
        click(R.id.remove_bg_apply);

        for (Bitmap frame : save()) {
            // After the erase is applied, the centre must be fully transparent, while a corner far
            // from the stroke stays opaque blue.
            assertEquals(0, Color.alpha(frame.getPixel(30, 20)));
            assertNear(BLUE, frame.getPixel(2, 2));
        }
    }
}
