/*
 * Exercises the GIF viewer opened from the home grid under Robolectric. Setup writes two GIFs with
 * GifEncoder and registers them, older with date 1000 and newest with 2000, and the grid's first
 * cell is expected to be the newest. It also serves a copy of the newest from a StubWebServer that
 * replaces the Giphy base URL, starts home, taps that cell and waits until it plays. page() finds
 * the visible detail fragment and shown() finds its GifDrawable, and touch() sends gestures
 * through the window, as a finger would. The tests cover playback, pausing and seeking, capture,
 * the info panel, delete, edit, share, and Giphy downloads that fail, succeed or stall. Teardown
 * destroys home, stops the server and restores the static URL.
 */
package com.pelteto.gifmaker.gifcreator.detail;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.encoder.GifEncoder;
import com.pelteto.gifmaker.gifcreator.HomeTestKit;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.activities.GifActivity;
import com.pelteto.gifmaker.gifcreator.activities.MainActivity;
import com.pelteto.gifmaker.gifcreator.fragment.GiphySearchFragment;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.ServiceUrls;
import com.pelteto.gifmaker.gifcreator.view.dialog.ShareUploadDialog;
import com.pelteto.gifmaker.gifcreator.view.dialog.ShowUrlDialog;
import com.pelteto.gifmaker.webstub.StubWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import pl.droidsonroids.gif.GifDrawable;

import static com.pelteto.gifmaker.gifcreator.HomeTestKit.idle;
import static com.pelteto.gifmaker.gifcreator.HomeTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The viewer, opened by tapping the newest GIF (8x6: red, green, blue) in the home grid. */
@RunWith(RobolectricTestRunner.class)
public class DetailViewerTest {
    /**
     * Opaque ARGB values, so pixels read back from decoded frames compare exactly with the fill
     * colours.
     */
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;
    private ActivityController<MainActivity> controller;
    private MainActivity home;
    private File newest, older, web;
    /**
     * The static base URL as it was, kept so teardown can restore it after the stub replaces it.
     */
    private final String giphyApi = ServiceUrls.giphyApi;

    @Before
    public void openNewestFromGrid() throws Exception {
        HomeTestKit.MediaStoreRows.install();
        File folder = new File(Environment.getExternalStorageDirectory(), AppUtils.defaultFolderName);
        folder.mkdirs();
        older = writeGif(folder, "older.gif", 4, 4, BLUE, RED);
        newest = writeGif(folder, "newest.gif", 8, 6, RED, GREEN, BLUE);
        HomeTestKit.addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, older.getPath(), 1000);
        HomeTestKit.addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, newest.getPath(), 2000);
        web = Files.createTempDirectory("webstub").toFile();
        new File(web, "gifs").mkdirs();
        Files.copy(newest.toPath(), new File(web, "gifs/funny_cat.gif").toPath());
        // The returned base URL, port included, becomes the Giphy address. A test later restarts
        // the server on that same port.
        ServiceUrls.giphyApi = StubWebServer.start(0, web);
        controller = HomeTestKit.startHome(null);
        home = controller.get();
        // Both files must be listed before the first cell is tapped. Otherwise the tap could land
        // on a grid that is still loading.
        waitFor(() -> grid() != null && grid().getChildCount() == 2);
        grid().getChildAt(0).performClick();
        waitFor(() -> shown() != null && shown().isPlaying());
    }

    @After
    public void closeHome() {
        // It also stops the GIF animation threads, so they cannot touch the next test.
        controller.pause().stop().destroy(); // its pages leave the app-wide event hub
        StubWebServer.stop();
        ServiceUrls.giphyApi = giphyApi;
    }

    @Test
    public void opensOnTheTappedGifAndAnimates() throws Exception {
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_detail_preview).getVisibility());
        assertEquals(8, shown().getIntrinsicWidth());
        final int first = shown().getCurrentFrameIndex();
        // A change in the frame index shows the drawable is really animating, not just flagged as
        // playing.
        waitFor(() -> shown().getCurrentFrameIndex() != first);
        assertTrue(shown().getCurrentFrameIndex() != first);
    }

    @Test
    public void tapPausesAndSeekBarMovesFrames() throws Exception {
        // Tapping the middle of the preview pauses playback, which brings up the seek controls and
        // the capture button.
        touch(page().findViewById(R.id.main_gif_preview), 0.5f);
        assertFalse(shown().isPlaying());
        assertEquals(View.VISIBLE, page().findViewById(R.id.play_control_layout).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.action_bar_button_capture_image).getVisibility());
        SeekBar seek = (SeekBar) page().findViewById(R.id.seek_bar_play_control);
        // Three frames give seek positions 0 to 2.
        assertEquals(2, seek.getMax());
        // A touch at 99% of the width seeks to the last frame, index 2, which is blue, and the
        // position label follows.
        touch(seek, 0.99f);
        assertEquals(2, shown().getCurrentFrameIndex());
        assertEquals(BLUE, shown().getCurrentFrame().getPixel(3, 3));
        assertEquals("2", ((TextView) page().findViewById(R.id.tv_play_position)).getText().toString());
        touch(seek, 0.01f);
        assertEquals(RED, shown().getCurrentFrame().getPixel(3, 3));
    }

    @Test
    public void captureWritesThePausedFrameAsPng() throws Exception {
        final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        touch(page().findViewById(R.id.main_gif_preview), 0.5f);
        // Keeps the paused frame's top-left pixel to compare with the saved PNG.
        int frame = shown().getCurrentFrame().getPixel(0, 0);
        home.findViewById(R.id.action_bar_button_capture_image).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        FilenameFilter captures = (dir, name) -> name.startsWith("capture_gif_") && name.endsWith(".png");
        // Assumes exactly one capture file, so the pictures folder must not hold captures from
        // elsewhere.
        File png = pictures.listFiles(captures)[0];
        assertEquals("Saved successfully : " + png.getName(), ShadowToast.getTextOfLatestToast());
        assertEquals(8, ImageIO.read(png).getWidth());
        assertEquals(frame, ImageIO.read(png).getRGB(0, 0));
        Cursor rows = home.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data", MediaStore.Images.ImageColumns.DATE_ADDED}, null, null, null);
        // Scans the media rows until the capture's path is found. The next check then reads that
        // row's date.
        while (rows.moveToNext() && !png.getPath().equals(rows.getString(0))) { }
        // DATE_ADDED must be in seconds near now. A value in ms would miss by far more than 60.
        assertEquals("added in seconds", System.currentTimeMillis() / 1000, rows.getLong(1), 60);
    }

    @Test
    public void infoPanelShowsSizeDimensionsAndFrames() {
        home.findViewById(R.id.action_bar_button_detail).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_detail_more_info_gif_layout).getVisibility());
        assertEquals("newest.gif", text(R.id.more_detail_title));
        // The size uses 1024 * 1024 bytes per MB and two decimals, matching the file's real
        // length.
        assertEquals(String.format("%.2fMB", newest.length() / (1024 * 1024f)), text(R.id.more_detail_size));
        assertEquals("8x6", text(R.id.more_detail_resolution));
        assertEquals("3", text(R.id.more_detail_number_of_frame));
        home.onBackPressed();
        assertEquals(View.GONE, home.findViewById(R.id.main_detail_more_info_gif_layout).getVisibility());
    }

    @Test
    public void reopeningWhileTheCloseRunsShowsTheGif() {
        home.onBackPressed();
        // The tap comes while the closing zoom from back is still running. The viewer must still
        // end up showing the GIF with both pages.
        grid().getChildAt(0).performClick(); // while the closing zoom runs
        idle(500);
        assertEquals(2, ((ViewPager) home.findViewById(R.id.main_detail_viewpager)).getAdapter().getCount());
        assertEquals(8, shown().getIntrinsicWidth());
    }

    @Test
    public void deleteRemovesTheFileAndShowsTheNext() throws Exception {
        home.findViewById(R.id.btn_item_delete).performClick();
        // Confirms the delete in the custom dialog. The viewer then moves to the remaining GIF,
        // which is 4 px wide.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_dialog_1).performClick();
        idle(500);
        assertFalse(newest.exists());
        assertTrue(older.exists());
        waitFor(() -> shown() != null);
        assertEquals(4, shown().getIntrinsicWidth());
    }

    @Test
    public void editOpensTheEditorWithModeAndPath() {
        home.findViewById(R.id.btn_item_edit).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(GifActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(251, started.intent.getIntExtra("mode", 0));
        assertEquals(newest.getPath(), started.intent.getStringExtra("path"));
        assertEquals(1107, started.requestCode);
    }

    @Test
    public void shareOffersTargetsForTheShownGif() {
        home.findViewById(R.id.btn_item_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareUploadDialog && dialog.isShowing());
        // More options starts a chooser that wraps an ACTION_SEND with the shown file as its
        // stream.
        dialog.findViewById(R.id.btn_share_more_option).performClick();
        idle(500);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/newest.gif"));
    }

    @Test
    public void giphyItemDownloadsOnPlayAgainAfterAFailureAndSharesItsLink() throws Exception {
        openGiphyPage();
        // Giphy items cannot be deleted, so the delete button is hidden on their page.
        assertEquals(View.GONE, home.findViewById(R.id.btn_item_delete).getVisibility());
        View play = page().findViewById(R.id.button_play_gif);
        String base = ServiceUrls.giphyApi;
        // With the server stopped the first download fails, shows the failure toast and leaves the
        // play button without its animation.
        StubWebServer.stop();
        play.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertNull(page().findViewById(R.id.bound_button_gif).getAnimation());
        // Restarting on the same port makes the stored Giphy URL valid again, so pressing play
        // once more downloads and plays the GIF.
        StubWebServer.start(new URL(base).getPort(), web);
        play.performClick();
        waitFor(() -> shown() != null && shown().isPlaying());
        assertEquals(8, shown().getIntrinsicWidth());

        home.findViewById(R.id.btn_item_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShowUrlDialog && dialog.isShowing());
        // A Giphy item is shared as a link, the base plus /gifs/funny_cat, not as a file.
        assertEquals(base + "/gifs/funny_cat", ((TextView) dialog.findViewById(R.id.dialog_show_url_link)).getText().toString().trim());
    }

    @Test
    public void leavingAGiphyPageDoesNotWaitForAStalledDownload() throws Exception {
        openGiphyPage();
        int port = new URL(ServiceUrls.giphyApi).getPort();
        StubWebServer.stop();
        CountDownLatch started = new CountDownLatch(1);
        AtomicBoolean released = new AtomicBoolean();
        byte[] gif = Files.readAllBytes(newest.toPath());
        // The stub is stopped, and a raw socket takes its port. Reuse-address lets it bind right
        // after the stub's socket closes.
        try (ServerSocket slow = new ServerSocket()) {
            slow.setReuseAddress(true);
            slow.bind(new InetSocketAddress("127.0.0.1", port));
            new Thread(() -> { // answers the GIF's request with its first bytes and the rest 3 s later
                try {
                    while (true) {
                        try (Socket s = slow.accept()) {
                            // Only the request for the GIF itself is answered slowly, and other
                            // connections are dropped. The first 6 bytes sent are the GIF
                            // signature and version.
                            if (!new BufferedReader(new InputStreamReader(s.getInputStream())).readLine().contains("/giphy.gif")) continue;
                            s.getOutputStream().write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n".getBytes());
                            s.getOutputStream().write(gif, 0, 6);
                            started.countDown();
                            Thread.sleep(3000);
                            released.set(true);
                            s.getOutputStream().write(gif, 6, gif.length - 6);
                        }
                    }
                } catch (Exception closed) {
                }
            }).start();
            page().findViewById(R.id.button_play_gif).performClick();
            idle(100);
            // Waits until the download has received its first bytes, so back is pressed while the
            // download is stalled.
            assertTrue(started.await(5, TimeUnit.SECONDS));
            Thread.sleep(200); // the download waits in its read
            home.onBackPressed();
            idle(500);
            // Back must finish within about 700 ms, long before the 3 s release, and must not show
            // a failure toast.
            assertFalse(released.get());
            assertNull(ShadowToast.getTextOfLatestToast());
        }
    }

    private static File writeGif(File dir, String name, int w, int h, int... colours) throws Exception {
        File file = new File(dir, name);
        GifEncoder encoder = new GifEncoder();
        // Each colour becomes one solid w x h frame, so every pixel of frame i has colours[i].
        encoder.open(null, w, h, file.getPath());
        encoder.setRepeat(0);
        for (int colour : colours) {
            int[] pixels = new int[w * h];
            Arrays.fill(pixels, colour);
            encoder.addPixelFrame(pixels, 100);
        }
        encoder.close();
        return file;
    }

    private GridView grid() {
        // Returns the first GridView under the home pager, or null while none is built yet, which
        // waitFor relies on.
        List<GridView> grids = HomeTestKit.views(home.findViewById(R.id.main_viewpager), GridView.class);
        return grids.isEmpty() ? null : grids.get(0);
    }

    private GridView giphyGrid() {
        // The Giphy grid is found through its fragment, which exists only after its tab has been
        // selected.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof GiphySearchFragment) return (GridView) f.getView().findViewById(R.id.grid_view);
        }
        return null;
    }

    /** Closes the viewer opened in setUp and opens the OTHER tab's one Giphy item instead. */
    private void openGiphyPage() throws Exception {
        // Back closes the viewer, and the 500 ms idle lets the closing animation end before the
        // tab changes.
        home.onBackPressed();
        idle(500);
        ((TabLayout) home.findViewById(R.id.main_tablayout)).getTabAt(1).select();
        // The stub serves one GIF, so the Giphy grid is expected to list exactly one item.
        waitFor(() -> giphyGrid().getChildCount() == 1);
        giphyGrid().getChildAt(0).performClick();
        idle(500);
    }

    private View page() {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // The pager keeps neighbouring pages alive. The user-visible hint picks the one on
            // screen, and null means no page is shown.
            if (f instanceof GifDetailFragment && f.getUserVisibleHint() && f.getView() != null) return f.getView();
        }
        return null;
    }

    private GifDrawable shown() {
        // Gives null until the preview holds a GifDrawable, so callers can poll it during loading.
        Object drawable = page() == null ? null : ((ImageView) page().findViewById(R.id.main_gif_preview)).getDrawable();
        return drawable instanceof GifDrawable ? (GifDrawable) drawable : null;
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** A finger down and up at the given share of the view's width, half way down, through the window. */
    private void touch(View view, float across) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The point is in window coordinates because the events go to the decor view and pass
        // through normal hit-testing to whatever view is on top.
        float x = at[0] + view.getWidth() * across, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }
}
