/*
 * Robolectric tests of the home screen's MY GIF page, DateGifsFragment. setUp installs the
 * MediaStore row stub and turns ads on. gif writes a six-byte file with a GIF header, sets its
 * modification time and adds a MediaStore row whose DATE_ADDED rises with every call. myGifList
 * waits for the local load, then returns the LinearLayout inside the fragment's ScrollView, where
 * day labels and grids alternate. The tests cover grouping by day and deleting from a selection,
 * which files count as the app's, ad placement, rows with no bucket name, and list updates that
 * happen only on the main thread.
 */
package com.pelteto.gifmaker.gifcreator.fragment;

import android.content.ContentValues;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.activities.MainActivity;
import com.pelteto.gifmaker.gifcreator.model.GifItem;
import com.pelteto.gifmaker.gifcreator.util.AdManager;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.pelteto.gifmaker.gifcreator.HomeTestKit.MediaStoreRows;
import static com.pelteto.gifmaker.gifcreator.HomeTestKit.addMedia;
import static com.pelteto.gifmaker.gifcreator.HomeTestKit.idle;
import static com.pelteto.gifmaker.gifcreator.HomeTestKit.startHome;
import static com.pelteto.gifmaker.gifcreator.HomeTestKit.views;
import static com.pelteto.gifmaker.gifcreator.HomeTestKit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DateGifsFragmentTest {
    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 86400000L;
    /**
     * The folder that holds the app's own saved GIFs. Tests put files inside it and outside it.
     */
    private final File saved = new File(Environment.getExternalStorageDirectory(), "GifAnimeFiles");
    /**
     * A running count of seconds used as DATE_ADDED, so each new row is newer than the last one
     * whatever the file's modification time is.
     */
    private long seconds;

    @Before
    public void setUp() {
        MediaStoreRows.install();
        // Ads are turned on so that the list places an ad view.
        AdManager.getInstance(RuntimeEnvironment.getApplication()).adsEnabled = true;
        saved.mkdirs();
    }

    /** A GIF file last changed at the given time, with its MediaStore row (rows added in order). */
    private File gif(File folder, String name, long modified) throws Exception {
        File file = new File(folder, name);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the header is written; the file holds no image data.
            out.write("GIF89a".getBytes());
        }
        file.setLastModified(modified);
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file.getPath(), ++seconds);
        return file;
    }

    private static String day(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Calendar.MONTH counts from 0, so 1 is added. The expected labels use day/month/year
        // without zero padding.
        return c.get(Calendar.DATE) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
    }

    private static LinearLayout myGifList(MainActivity home) throws Exception {
        waitFor(() -> home.getGifController().isLocalLoaded());
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // The day list is the first child of the first ScrollView in the fragment's view.
            if (f instanceof DateGifsFragment) return (LinearLayout) views(f.getView(), ScrollView.class).get(0).getChildAt(0);
        }
        throw new AssertionError("no MY GIF page");
    }

    private static List<String> labels(View list) {
        List<String> texts = new ArrayList<>();
        for (View label : views(list, TextView.class)) {
            // Only views with the main_label_time id are day headings; other TextViews in the list
            // are skipped.
            if (label.getId() == R.id.main_label_time) texts.add(((TextView) label).getText().toString());
        }
        return texts;
    }

    @Test
    public void myGifTabListsGifsByDayAndDeletesTheSelected() throws Exception {
        long now = System.currentTimeMillis();
        // Two files are dated now and one three days back, giving two day groups.
        File old = gif(saved, "old.gif", now - 3 * DAY);
        File b = gif(saved, "b.gif", now - 1000);
        File a = gif(saved, "a.gif", now);
        MainActivity home = startHome(null).get();
        LinearLayout list = myGifList(home);
        assertEquals(Arrays.asList(day(now), day(now - 3 * DAY)), labels(list));
        List<GridView> grids = views(list, GridView.class);
        // The default screen shows 3 columns; the w1000dp test below expects 4.
        assertEquals(3, grids.get(0).getNumColumns());
        assertEquals(2, grids.get(0).getChildCount());

        // The long click starts the selection with the first item, and the plain click adds the
        // second.
        grids.get(0).getChildAt(0).performLongClick();
        grids.get(0).getChildAt(1).performClick();
        TextView count = (TextView) home.findViewById(R.id.text_delete_information);
        assertEquals("2 image(s)", count.getText().toString());
        home.findViewById(R.id.btn_snackbar_delete).performClick();

        // Only the two selected files are deleted, and the rebuilt list keeps just the older day.
        assertFalse(a.exists() || b.exists());
        assertTrue(old.exists());
        list = myGifList(home);
        assertEquals(Arrays.asList(day(now - 3 * DAY)), labels(list));
    }

    @Test
    @Config(qualifiers = "w1000dp-h700dp")
    public void onlyTheAppsGifsNewestFirstOneGroupPerDayWithOneAd() throws Exception {
        long now = System.currentTimeMillis();
        File other = new File(Environment.getExternalStorageDirectory(), "Download");
        // The mix covers files in the save folder, a gifanime_-prefixed file elsewhere whose day
        // must appear, an unprefixed file elsewhere, a .png in the save folder, and a row whose
        // file does not exist.
        gif(saved, "d.gif", now - 3 * DAY);
        gif(other, "gifanime_c.gif", now - 2 * DAY);
        gif(saved, "b.gif", now - DAY);
        gif(other, "someone_else.gif", now);
        gif(saved, "still.png", now);
        // A MediaStore row for gone.gif with no file behind it.
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(saved, "gone.gif").getPath(), ++seconds);
        gif(saved, "a.gif", now);
        LinearLayout list = myGifList(startHome(null).get());

        // Days run newest first.
        assertEquals(Arrays.asList(day(now), day(now - DAY), day(now - 2 * DAY), day(now - 3 * DAY)), labels(list));
        assertEquals(4, views(list, GridView.class).get(0).getNumColumns());
        // label, grid per day; the ad follows the third day.
        assertTrue(list.getChildAt(6) instanceof NativeExpressAdView);
        // Four label and grid pairs, eight views, plus one ad view make nine; the ad sits at index
        // 6, after the third pair.
        assertEquals(9, list.getChildCount());
    }

    @Test
    public void cancellingASelectionLeavesAnEmptyHomeBelowStanding() throws Exception {
        // This home never gets a grid. Cancelling a selection in the second home redraws every MY
        // GIF page, including this empty one, which must keep running.
        MainActivity below = startHome(null).get(); // no GIFs yet: a notice, no grid
        gif(saved, "a.gif", System.currentTimeMillis());
        MainActivity home = startHome(null).get(); // a second home, as the daily notification opens one
        views(myGifList(home), GridView.class).get(0).getChildAt(0).performLongClick();
        home.onBackPressed(); // cancels the selection: every MY GIF page redraws its grids
        // Gives the redraw posted by the cancel time to run before the checks.
        idle(300);
        assertEquals(View.GONE, home.findViewById(R.id.delete_layout).getVisibility());
        assertFalse(below.isFinishing());
    }

    @Test
    public void aGifAtTheStorageRootWithNoFolderNameStillLetsTheListLoad() throws Exception {
        long now = System.currentTimeMillis();
        gif(saved, "a.gif", now);
        gif(new File(Environment.getExternalStorageDirectory(), "Download"), "other.gif", now);
        File top = new File(Environment.getExternalStorageDirectory(), "top.gif");
        Files.write(top.toPath(), "GIF89a".getBytes());
        // The row has only DATA and DATE_ADDED and is inserted straight through the resolver, not
        // through addMedia.
        ContentValues row = new ContentValues(); // the host gives a file at the root no bucket name
        row.put(MediaStore.MediaColumns.DATA, top.getPath());
        row.put(MediaStore.MediaColumns.DATE_ADDED, ++seconds);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // The load must still finish and group today's GIFs despite the row with no bucket name.
        assertEquals(Arrays.asList(day(now)), labels(myGifList(startHome(null).get())));
    }

    @Test
    public void aRescanChangesTheShownListOnlyOnTheMainThread() throws Exception {
        long now = System.currentTimeMillis();
        gif(saved, "a.gif", now);
        MainActivity home = startHome(null).get();
        myGifList(home);
        // Keeps the list object the page is showing. Its size shows whether the rescan changed
        // that object and when.
        List<GifItem> shown = home.getGifController().getLocalItems();
        gif(saved, "b.gif", now);
        // Cleared so that the change notification starts a rescan instead of being skipped.
        AppUtils.skipNextMediaChange = false; // no save of the app's own is pending
        home.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        while (home.getGifController().isLocalLoaded()) shadowOf(Looper.getMainLooper()).runOneTask(); // up to the rescan's start
        // While the main looper stays idle, waits up to 5 seconds (500 passes of 10 ms) for the
        // background rescan to post its result.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        Thread.sleep(500); // the rescan on its own thread is over
        // The result is posted but not yet run on the main thread, so the shown list is unchanged.
        assertEquals(1, shown.size());
        // Running the posted tasks applies the rescan on the main thread, and the same list object
        // now holds both GIFs.
        idle(0);
        assertEquals(2, shown.size());
    }
}
