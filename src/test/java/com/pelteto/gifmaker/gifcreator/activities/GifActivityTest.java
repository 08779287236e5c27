/*
 * Drives GifActivity through its launch intents and user actions under Robolectric, then reads the
 * saved GIF back with ImageIO. The checks cover frame sizes, colours, delays and transparency.
 * Test GIFs are made by GifEncoder with solid-colour frames, and PNGs by ImageIO, all in a
 * temporary folder. AppUtils' static folders and maxSize are captured when the test instance is
 * built, pointed at the temporary folder before each test, and restored after it. Every controller
 * that open made is paused, stopped and destroyed after each test. A test usually calls open,
 * which waits for the loading layout to hide, then acts on views. It then calls save, which clicks
 * through the size dialog and waits out the progress dialog.
 */
package com.pelteto.gifmaker.gifcreator.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.support.design.widget.TabLayout;

import com.pelratra.studio.gifmaker.encoder.GifEncoder;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.imagepicker.model.ImageItem;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.view.seekbar.RangeSeekBar;
import com.pelteto.gifmaker.gifcreator.view.seekbar.SeekBarPlay;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GifActivityTest {
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Holds every activity that open builds, so close can take each one through pause, stop and
     * destroy.
     */
    private final ArrayList<ActivityController<GifActivity>> opened = new ArrayList<>();
    /**
     * Captured at construction, before folders() changes them. These fields are static, so without
     * restoring they would carry into later tests.
     */
    private final String[] folders = {AppUtils.saveFolder, AppUtils.dataFolder, AppUtils.tempFolder,
            AppUtils.giphyFolder, AppUtils.videoFolder};
    private final int maxSize = AppUtils.maxSize;

    @Before
    public void folders() throws Exception {
        // A new folder per test, so the saves of one test never meet those of another.
        AppUtils.saveFolder = tmp.newFolder("GifAnimeFiles").getPath();
        AppUtils.dataFolder = AppUtils.saveFolder + "/.data";
        AppUtils.tempFolder = AppUtils.saveFolder + "/.temp";
    }

    @After
    public void close() {
        for (ActivityController<GifActivity> c : opened) c.pause().stop().destroy();
        AppUtils.saveFolder = folders[0];
        AppUtils.dataFolder = folders[1];
        AppUtils.tempFolder = folders[2];
        AppUtils.giphyFolder = folders[3];
        AppUtils.videoFolder = folders[4];
        AppUtils.maxSize = maxSize;
    }

    /**
     * Delays are given in milliseconds; the written GIF holds them in hundredths, so 100 reads
     * back as 10.
     */
    private File gif(int w, int h, int[] colors, int[] delays) throws Exception {
        File f = tmp.newFile();
        GifEncoder enc = new GifEncoder();
        enc.open(null, w, h, f.getPath());
        for (int i = 0; i < colors.length; i++) {
            int[] px = new int[w * h];
            Arrays.fill(px, colors[i]);
            enc.addPixelFrame(px, delays[i]);
        }
        enc.close();
        return f;
    }

    private String png(int w, int h) throws Exception {
        // newFile throws if the name already exists, so nanoTime keeps two calls apart. A new
        // TYPE_INT_RGB image is all black.
        File f = tmp.newFile(System.nanoTime() + ".png");
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        return f.getPath();
    }

    private static Intent editor(int mode, String path) {
        return new Intent().putExtra("mode", mode).putExtra("path", path);
    }

    private GifActivity open(Intent intent) {
        // setup takes the activity to resumed and visible before loading is awaited.
        ActivityController<GifActivity> c = Robolectric.buildActivity(GifActivity.class, intent).setup();
        opened.add(c);
        waitLoaded(c.get());
        return c.get();
    }

    private void waitLoaded(Activity a) {
        View loading = a.findViewById(R.id.loading_progress_layout);
        long end = System.currentTimeMillis() + 30000;
        // A do-while, so the looper is idled at least once even when loading hides at once. The 5
        // ms sleep leaves time for work off the main thread. After 30 s of wall time the test
        // fails.
        do {
            shadowOf(getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("still loading");
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        } while (loading.getVisibility() == View.VISIBLE && !a.isFinishing());
    }

    private static String label(Activity a) {
        return ((TextView) a.findViewById(R.id.label_image_manager_text)).getText().toString();
    }

    /** Saves through the size dialog (resize progress -1 keeps the size); returns the file. A null
     *  activity means the size dialog is already open. */
    private File save(GifActivity a, int resize) {
        // Old GIFs are deleted first because the result is the first GIF found in the folder
        // afterwards.
        File[] old = new File(AppUtils.saveFolder).listFiles((dir, name) -> name.endsWith(".gif"));
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        if (a != null) a.findViewById(R.id.btn_save).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Progress -1 leaves the size option untouched.
        if (resize >= 0) {
            d.findViewById(R.id.option_re_size).performClick();
            ((SeekBar) d.findViewById(R.id.seekbar_re_size)).setProgress(resize);
        }
        d.findViewById(R.id.option_high_quality).performClick();
        d.findViewById(R.id.btn_save_option_ok).performClick();
        long end = System.currentTimeMillis() + 30000;
        // After OK, the latest dialog is the progress dialog. The loop idles until it closes or 30
        // s pass, and it does not fail on timeout.
        Dialog progress = ShadowDialog.getLatestDialog();
        while (progress.isShowing() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
        }
        File[] gifs = new File(AppUtils.saveFolder).listFiles((dir, name) -> name.endsWith(".gif"));
        // listFiles gives null when the folder is gone, which the failed-save test relies on. An
        // empty folder also yields null.
        return gifs == null || gifs.length == 0 ? null : gifs[0];
    }

    /** Each frame as {width, height, colour at 0,0, delay in hundredths, 1 if transparent}. */
    private static int[][] frames(File gif) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            int[][] out = new int[reader.getNumImages(true)][];
            for (int i = 0; i < out.length; i++) {
                BufferedImage img = reader.read(i);
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                out[i] = new int[] {img.getWidth(), img.getHeight(), img.getRGB(0, 0),
                        Integer.parseInt(gce.getAttribute("delayTime")), "TRUE".equals(gce.getAttribute("transparentColorFlag")) ? 1 : 0};
            }
            return out;
        }
    }

    private static int[] column(int[][] frames, int c) {
        int[] out = new int[frames.length];
        for (int i = 0; i < frames.length; i++) out[i] = frames[i][c];
        return out;
    }

    private static int[] shown(GifActivity a) {
        SeekBar play = a.findViewById(R.id.seekbar_play_controler);
        Bitmap b = ((BitmapDrawable) ((android.widget.ImageView) a.findViewById(R.id.gif_imageview)).getDrawable()).getBitmap();
        return new int[] {play.getProgress(), b.getPixel(0, 0)};
    }

    /** The next n frames the player shows (seek bar position), each checked against its colour. */
    private static int[] ticks(GifActivity a, int n) {
        int[] seen = new int[n];
        int last = shown(a)[0];
        for (int i = 0, waited = 0; i < n && waited < 200 * n; waited++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            int[] now = shown(a);
            if (now[0] != last) {
                assertEquals(new int[] {RED, GREEN, BLUE}[now[0]], now[1]);
                seen[i++] = last = now[0];
            }
        }
        return seen;
    }

    @Test
    public void imagesOpenAsFramesOfTheirBoundingSize() throws Exception {
        ArrayList<ImageItem> images = new ArrayList<>();
        // Images of 40x20 and 30x30: the widest is 40 and the tallest 30, so both saved frames are
        // 40x30.
        images.add(new ImageItem(1L, "", png(40, 20), false));
        images.add(new ImageItem(2L, "", png(30, 30), false));
        GifActivity a = open(editor(252, null).putParcelableArrayListExtra("images", images));
        assertEquals("2 image(s)", label(a));
        int[][] saved = frames(save(a, -1));
        assertArrayEquals(new int[] {40, 40}, column(saved, 0));
        assertArrayEquals(new int[] {30, 30}, column(saved, 1));
        // Both frames get a delay of 20 hundredths.
        assertArrayEquals(new int[] {20, 20}, column(saved, 3));
    }

    @Test
    public void videoRangeOpensAsCroppedFramesOneEvery50ms() throws Exception {
        String video = tmp.newFile("clip.mp4").getPath();
        int[] colors = {RED, GREEN, BLUE, RED};
        for (int i = 0; i < 4; i++) {
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colors[i]);
            // Frame times are in microseconds: 1,000,000, 1,050,000, 1,100,000 and 1,150,000, that
            // is frames at 1000 to 1150 ms.
            ShadowMediaMetadataRetriever.addFrame(video, (1000 + 50 * i) * 1000L, frame);
        }
        // The range 1000 to 1200 ms in 50 ms steps takes the four frames. The crop 8..48 by 8..38
        // gives 40x30.
        GifActivity a = open(editor(250, video).putExtra("start", 1000).putExtra("end", 1200)
                .putExtra("left", 8f).putExtra("top", 8f).putExtra("right", 48f).putExtra("bottom", 38f));
        assertEquals("4 image(s)", label(a));
        int[][] saved = frames(save(a, -1));
        assertArrayEquals(new int[] {40, 40, 40, 40}, column(saved, 0));
        assertArrayEquals(new int[] {30, 30, 30, 30}, column(saved, 1));
        // 50 ms is 5 hundredths.
        assertArrayEquals(new int[] {5, 5, 5, 5}, column(saved, 3));
        assertFalse("temp frames are deleted", new File(AppUtils.tempFolder).exists());
    }

    @Test
    public void gifFilesOpenWithTheirOwnDelaysAndDownloadsAreFittedToMaxSize() throws Exception {
        // Delays of 100, 200 and 300 ms come back as 10, 20 and 30 hundredths, so the file's own
        // delays are kept.
        GifActivity a = open(editor(251, gif(20, 10, new int[] {RED, GREEN, BLUE}, new int[] {100, 200, 300}).getPath()));
        int[][] saved = frames(save(a, -1));
        assertArrayEquals(new int[] {RED, GREEN, BLUE}, column(saved, 2));
        assertArrayEquals(new int[] {10, 20, 30}, column(saved, 3));
        assertEquals(20, saved[0][0]);

        // 600x300 fitted into 450 keeps its 2:1 shape and becomes 450x225.
        AppUtils.maxSize = 450;
        GifActivity d = open(editor(255, gif(600, 300, new int[] {RED, BLUE}, new int[] {70, 70}).getPath()));
        saved = frames(save(d, -1));
        assertArrayEquals(new int[] {450, 450}, column(saved, 0));
        assertArrayEquals(new int[] {225, 225}, column(saved, 1));
        assertArrayEquals(new int[] {RED, BLUE}, column(saved, 2));
    }

    @Test
    public void filesSharedByOtherAppsOpen() throws Exception {
        Uri gif = Uri.fromFile(gif(8, 8, new int[] {RED, GREEN, BLUE}, new int[] {100, 100, 100}));
        // A single stream, then edit data, then a list of two; each check counts the frames
        // loaded.
        GifActivity a = open(new Intent(Intent.ACTION_SEND).setType("image/gif").putExtra(Intent.EXTRA_STREAM, gif));
        assertEquals("3 image(s)", label(a));
        GifActivity e = open(new Intent(Intent.ACTION_EDIT).setDataAndType(gif, "image/gif"));
        assertEquals("3 image(s)", label(e));
        ArrayList<Uri> pictures = new ArrayList<>();
        pictures.add(Uri.fromFile(new File(png(10, 10))));
        pictures.add(Uri.fromFile(new File(png(10, 10))));
        GifActivity m = open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures));
        assertEquals("2 image(s)", label(m));
    }

    @Test
    public void playsScrubsAndLoopsBackAndForth() throws Exception {
        // Long delays: the player takes the real time a frame took to draw off the next delay.
        GifActivity a = open(editor(251, gif(8, 8, new int[] {RED, GREEN, BLUE}, new int[] {800, 800, 800}).getPath()));
        a.findViewById(R.id.btn_repeat_mode).performClick();
        assertTrue(a.findViewById(R.id.btn_repeat_mode).isSelected());
        assertFalse(a.findViewById(R.id.btn_forward_mode).isSelected());
        // Playback starts on frame 0 and turns at each end: 1, 2, 1, 0, 1, 2.
        assertArrayEquals("the loaded GIF plays at once, back and forth", new int[] {1, 2, 1, 0, 1, 2}, ticks(a, 6));

        a.findViewById(R.id.btn_play_gif).performClick(); // pause
        SeekBarPlay bar = a.findViewById(R.id.seekbar_play_controler);
        // These are the calls a user drag makes, with fromUser true, so the activity treats it as
        // a scrub.
        bar.onStartTrackingTouch(bar);
        bar.setProgress(0);
        bar.onProgressChanged(bar, 0, true);
        bar.onStopTrackingTouch(bar);
        // A second of looper time with playback paused must not move it off frame 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertArrayEquals("a paused scrub stays on its frame", new int[] {0, RED}, shown(a));
        // Opening and cancelling background removal redraws the current frame.
        a.findViewById(R.id.btn_remove_bg).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        a.findViewById(R.id.remove_bg_cancel).performClick();
        assertArrayEquals("and is redrawn as it is", new int[] {0, RED}, shown(a));
        a.findViewById(R.id.btn_forward_mode).performClick();
        a.findViewById(R.id.btn_play_gif).performClick(); // play
        assertEquals(R.drawable.ic_btn_pause, shadowOf(((android.widget.ImageView) a.findViewById(R.id.btn_play_gif)).getDrawable()).getCreatedFromResId());
        // Forward mode wraps from the last frame back to the first.
        assertArrayEquals(new int[] {1, 2, 0}, ticks(a, 3));
    }

    @Test
    public void aSingleFramePlayedBackAndForthWaitsOutItsDelay() throws Exception {
        GifActivity a = open(editor(251, gif(8, 8, new int[] {RED}, new int[] {100}).getPath()));
        a.findViewById(R.id.btn_repeat_mode).performClick();
        long start = SystemClock.uptimeMillis();
        // runOneTask moves the clock to each task's time. If the player posted tasks with no
        // delay, 1000 tasks would run before a second passed. Reaching a second therefore shows
        // that each step waits out the 100 ms delay.
        for (int i = 0; i < 1000 && SystemClock.uptimeMillis() - start < 1000; i++) {
            shadowOf(getMainLooper()).runOneTask();
        }
        assertTrue(SystemClock.uptimeMillis() - start >= 1000);
        assertArrayEquals(new int[] {0, RED}, shown(a));
    }

    @Test
    public void speedSetsOneDelayForAllFramesAlsoForAddedOnes() throws Exception {
        GifActivity a = open(editor(251, gif(8, 8, new int[] {RED, GREEN}, new int[] {100, 300}).getPath()));
        SeekBar speed = a.findViewById(R.id.seek_bar_speed);
        // Progress 900 stands for the first frame's 100 ms. Progress 800 stands for 200 ms, which
        // the label shows as 5 frames a second.
        assertEquals("slider set from the first delay", 900, speed.getProgress());
        shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 800, true);
        assertEquals("5.00 frame/s - 0.20s", ((TextView) a.findViewById(R.id.tv_speed_information)).getText().toString());
        addImage(a);
        // The two loaded frames and the added one all get 20 hundredths.
        assertArrayEquals(new int[] {20, 20, 20}, column(frames(save(a, -1)), 3));
    }

    private void addImage(GifActivity a) throws Exception {
        // The click starts a picker for a result. The picked list goes back under "images", and
        // the new frame is loaded before this returns.
        a.findViewById(R.id.add_image_manager).performClick();
        ArrayList<ImageItem> picked = new ArrayList<>();
        picked.add(new ImageItem(3L, "", png(8, 8), false));
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", picked));
        waitLoaded(a);
    }

    @Test
    public void framesAreAddedMovedAndRemoved() throws Exception {
        GifActivity a = open(editor(251, gif(8, 8, new int[] {RED, GREEN, BLUE}, new int[] {100, 200, 300}).getPath()));
        a.findViewById(R.id.btn_manager_images).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        ViewGroup strip = a.findViewById(R.id.button_control_layout);
        View red = strip.getChildAt(0), green = strip.getChildAt(1), blue = strip.getChildAt(2);

        // long-press blue and drop it on red's place
        long t = SystemClock.uptimeMillis();
        // Blue is held for a second, past the long-press timeout, so the drag starts.
        blue.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        View layer = a.findViewById(R.id.activity_layout);
        // Blue is dropped at red's centre, taken from red's bounds in the strip.
        float x = red.getLeft() + red.getWidth() / 2f, y = red.getTop() + red.getHeight() / 2f;
        t = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));

        // green still refers to its own view after the move, so this removes the green frame.
        green.findViewById(R.id.image_item_remove).performClick();
        addImage(a);
        assertEquals("3 image(s)", label(a));
        int[][] saved = frames(save(a, -1));
        assertEquals(3, saved.length);
        // Only the first two frames are checked by colour, since the added PNG is black.
        assertArrayEquals(new int[] {BLUE, RED}, Arrays.copyOf(column(saved, 2), 2));
        // Blue keeps 300 ms and red keeps 100 ms. The added frame copies the new first frame,
        // which is blue, so it gets 30.
        assertArrayEquals("an added frame takes the first frame's delay", new int[] {30, 10, 30}, column(saved, 3));
    }

    @Test
    public void savingWritesTheChosenSizeAndOffersTheFileToMediaStore() throws Exception {
        GifActivity a = open(editor(251, gif(20, 10, new int[] {RED, GREEN, BLUE}, new int[] {100, 200, 300}).getPath()));
        File out = save(a, 40); // 50 %
        int[][] saved = frames(out);
        // Progress 40 halves 20x10 to 10x5.
        assertArrayEquals(new int[] {10, 10, 10}, column(saved, 0));
        assertArrayEquals(new int[] {5, 5, 5}, column(saved, 1));
        assertArrayEquals(new int[] {RED, GREEN, BLUE}, column(saved, 2));
        assertArrayEquals(new int[] {10, 20, 30}, column(saved, 3));
        assertTrue(out.getName().startsWith("gifanime_"));
        // The first insert the resolver saw must be the saved file.
        ContentValues row = shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(a.getContentResolver()).getInsertStatements().get(0).getUri());
        assertEquals(out.getPath(), row.getAsString("_data"));
        assertEquals("image/gif", row.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));
        // DATE_ADDED is compared in seconds, within 60 of now.
        assertEquals("added in seconds", System.currentTimeMillis() / 1000, row.getAsLong(MediaStore.Images.ImageColumns.DATE_ADDED), 60);
        Intent scan = shadowOf(a.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void pingPongSavesEachTurnOnceOpaqueFramesStayOpaqueAndAFailedSaveKeepsTheEditorOpen() throws Exception {
        // A save folder named true, with its data folder inside it.
        AppUtils.saveFolder = tmp.newFolder("true").getPath();
        AppUtils.dataFolder = AppUtils.saveFolder + "/.data";
        GifActivity a = open(editor(251, gif(8, 8, new int[] {RED, GREEN, BLUE}, new int[] {100, 100, 100}).getPath()));
        a.findViewById(R.id.btn_repeat_mode).performClick();
        int[][] saved = frames(save(a, -1));
        // Back and forth is written once per turn: 0, 1, 2, 1. The loop then wraps to 0 without
        // repeating the ends.
        assertArrayEquals(new int[] {RED, GREEN, BLUE, GREEN}, column(saved, 2));
        // new int[4] is all zeros, so no frame has the transparency flag.
        assertArrayEquals("no transparency in a folder named true", new int[4], column(saved, 4));

        GifActivity b = open(editor(251, gif(8, 8, new int[] {RED}, new int[] {100}).getPath()));
        for (File f : new File(AppUtils.saveFolder).listFiles()) if (f.isFile()) f.delete();
        // .data is moved out so the now-empty folder can be deleted, since File.delete fails on a
        // folder with contents.
        new File(AppUtils.saveFolder, ".data").renameTo(new File(tmp.getRoot(), "data"));
        assertTrue(new File(AppUtils.saveFolder).delete());
        // The insert count before the failing save, to show that the save adds no row.
        int rows = shadowOf(b.getContentResolver()).getInsertStatements().size();
        // With the folder gone, save finds no file.
        assertEquals(null, save(b, -1));
        assertEquals(b.getString(R.string.decode_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(b.isFinishing());
        assertEquals(rows, shadowOf(b.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void aLabelRangeReachesAddedFramesAndIsSavedOnItsFramesOnly() throws Exception {
        GifActivity a = open(editor(251, gif(40, 40, new int[] {RED, RED, RED}, new int[] {100, 100, 100}).getPath()));
        ((TabLayout) a.findViewById(R.id.tab_button_bottom_gif)).getTabAt(4).select();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        a.findViewById(R.id.btn_add_label).performClick();
        ((TextView) a.findViewById(R.id.text_preview)).setText("WWW");
        a.findViewById(R.id.btn_label_editor_done).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        a.findViewById(R.id.add_gif_manager).performClick();
        ArrayList<ImageItem> picked = new ArrayList<>();
        picked.add(new ImageItem(3L, "", gif(40, 40, new int[] {RED}, new int[] {100}).getPath(), false));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("images", picked));
        waitLoaded(a);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        RangeSeekBar range = a.findViewById(R.id.label_item_range_seek_bar);
        // Three frames loaded plus one added give positions 0 to 3.
        assertEquals("the range bar reaches the added frame", 3, range.getAbsoluteMaxValue());
        a.getImages(4).get(0).setFrameRange(1, 1); // as moving its range bar does
        File out = save(a, -1);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(out)) {
            reader.setInput(in);
            boolean[] labelled = new boolean[4];
            for (int i = 0; i < 4; i++) {
                BufferedImage img = reader.read(i);
                // Any pixel that is not RED marks the frame as carrying the label.
                for (int p = 0; p < 40 * 40; p++) labelled[i] |= img.getRGB(p % 40, p / 40) != RED;
            }
            // Only frame 1, the range set above, is labelled; the added frame 3 is not.
            assertArrayEquals(new boolean[] {false, true, false, false}, labelled);
        }
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        GifActivity a = open(editor(251, gif(8, 8, new int[] {RED}, new int[] {100}).getPath()));
        a.onBackPressed();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.save_change_before_back),
                ((TextView) d.findViewById(R.id.custom_dialog_message)).getText().toString());
        d.findViewById(R.id.btn_custom_dialog_1).performClick(); // cancel
        assertFalse(a.isFinishing());
        a.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_dialog_2).performClick(); // back
        assertTrue(a.isFinishing());

        GifActivity b = open(editor(251, gif(8, 8, new int[] {RED}, new int[] {100}).getPath()));
        b.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_dialog_3).performClick(); // save
        // The size dialog is already open, so save is called without an activity; one frame is
        // written.
        assertEquals(1, frames(save(null, -1)).length);
        assertEquals("a single frame is 100 %", "100%",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_progress_dialog_progress_number)).getText().toString());
        assertTrue(b.isFinishing());
    }

    @Test
    public void aLaunchWithoutItsSourceFailsOnce() throws Exception {
        // With no mode and no source, the activity finishes cancelled with one toast.
        GifActivity a = open(new Intent());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(1, ShadowToast.shownToastCount());
        // A mode given without its images also finishes, with a second toast.
        GifActivity b = open(editor(252, null));
        assertTrue(b.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
