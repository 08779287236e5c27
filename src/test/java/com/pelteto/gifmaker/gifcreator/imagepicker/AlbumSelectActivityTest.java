/*
 * Robolectric tests for the photo album picker, driven over a fake MediaStore whose rows point at
 * files in a temporary folder. setUp installs the fake rows and registers six images in two
 * folders. open() builds the picker from an intent and pumps the main looper until its grid has an
 * adapter, because albums are not ready when setup() returns. The tests start the picker the way
 * the app does, through ImagePicker on a host activity. They act on the album list, the grid and
 * the selection strip, then check the result intent or the editor intent that the host starts from
 * it.
 */
package com.pelteto.gifmaker.gifcreator.imagepicker;

import static com.pelteto.gifmaker.gifcreator.HomeTestKit.addMedia;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import com.pelteto.gifmaker.gifcreator.HomeTestKit.MediaStoreRows;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.activities.GifActivity;
import com.pelteto.gifmaker.gifcreator.activities.MainActivity;
import com.pelteto.gifmaker.gifcreator.imagepicker.model.ImageItem;
import com.pelteto.gifmaker.gifcreator.util.ImagePicker;
import com.pelteto.gifmaker.gifcreator.view.list.AlbumSelectList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AlbumSelectActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        MediaStoreRows.install();
        // Oldest first: Camera gets a, b, e (e newest), Download c and d.gif; f's file is gone.
        String[][] files = {{"Camera", "a.jpg"}, {"Camera", "b.jpg"}, {"Download", "c.png"},
                {"Download", "d.gif"}, {"Camera", "e.jpg"}, {"Camera", "f.jpg"}};
        for (int i = 0; i < files.length; i++) {
            File file = new File(tmp.getRoot(), files[i][0] + "/" + files[i][1]);
            file.getParentFile().mkdirs();
            // f.jpg, the last entry, gets a MediaStore row but no file; the first test expects
            // such rows to be left out of the albums.
            if (i < 5) file.createNewFile();
            addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file.getPath(), i + 1);
        }
    }

    private static AlbumSelectActivity open(Intent intent) throws InterruptedException {
        AlbumSelectActivity picker = Robolectric.buildActivity(AlbumSelectActivity.class, intent).setup().get();
        GridView grid = picker.findViewById(R.id.grid_view_album_select);
        // Up to 500 rounds of a 10 ms sleep plus a main-looper idle, about 5 s in all. The loop
        // returns without failing if the adapter never appears, and the callers' later asserts
        // fail instead.
        for (int i = 0; i < 500 && grid.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return picker;
    }

    private static String name(ImageItem item) {
        // Compares by file name only, because the paths sit under a temporary folder that changes
        // on every run.
        return new File(item.path).getName();
    }

    @Test
    public void picksImagesUpToTheLimitAndHandsThemToTheEditor() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A limit of 2 images and request code 1102. Robolectric records the started intent
        // instead of launching it, so the test builds the picker from that intent itself.
        ImagePicker.pickImages(main, 2, 1102);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        AlbumSelectActivity picker = open(pick.intent);
        GridView grid = picker.findViewById(R.id.grid_view_album_select);
        AlbumSelectList albums = picker.findViewById(R.id.list_album);
        AlbumSelectList strip = picker.findViewById(R.id.list_select);

        assertEquals("Camera and Download, without the GIF or the missing file", 2, albums.getChildCount());
        // Camera holds a, b and e. The final assertions show that its grid lists e.jpg at position
        // 0 and b.jpg at position 1, newest first.
        assertEquals(3, grid.getAdapter().getCount());
        // Picks e.jpg, then Download's only image, c.png, which fills the limit of two.
        grid.performItemClick(null, 0, 0);
        albums.getChildAt(1).performClick();
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        albums.getChildAt(0).performClick();
        // b.jpg would be a third pick, so the strip stays at two and the limit toast shows the
        // number 2.
        grid.performItemClick(null, 1, 1);
        assertEquals("one more than the limit is refused", 2, strip.getChildCount());
        assertEquals(String.format(picker.getString(R.string.limit_exceeded), 2), ShadowToast.getTextOfLatestToast());

        // The strip's remove button frees a place for b.jpg.
        strip.getChildAt(1).findViewById(R.id.btn_remove_select_item).performClick();
        // With c.png removed from strip position 1, b.jpg fits. The strip is now e.jpg then b.jpg,
        // the order the editor receives.
        grid.performItemClick(null, 1, 1);
        TextView done = picker.findViewById(R.id.btn_done_select_activity);
        assertEquals(picker.getString(R.string.next) + "(2/2)", done.getText().toString());
        done.performClick();

        // Hands the picker's result code and intent back to MainActivity as if the picker had
        // finished, so MainActivity starts the editor with the chosen images.
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(GifActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(252, editor.getIntExtra("mode", 0));
        ArrayList<ImageItem> images = editor.getParcelableArrayListExtra("images");
        assertEquals(2, images.size());
        assertEquals("e.jpg", name(images.get(0)));
        assertEquals("b.jpg", name(images.get(1)));
    }

    @Test
    public void gifPickerListsOnlyGifsAndReturnsTheChosenOne() throws Exception {
        // A bare Activity is enough as the host, since it only has to start the picker for a
        // result.
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        ImagePicker.pickGif(editor, 1105);
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(1105, pick.requestCode);
        AlbumSelectActivity picker = open(pick.intent);
        GridView grid = picker.findViewById(R.id.grid_view_album_select);

        // Only Download holds a GIF, and only d.gif is listed, so in this mode every other image
        // is left out.
        assertEquals(1, ((AlbumSelectList) picker.findViewById(R.id.list_album)).getChildCount());
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        picker.findViewById(R.id.btn_done_select_activity).performClick();

        // Done finishes the picker with RESULT_OK and the chosen item in the images extra.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ArrayList<ImageItem> images = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("images");
        assertEquals(1, images.size());
        assertEquals("d.gif", name(images.get(0)));
    }

    @Test
    public void aReloadChangesTheShownAlbumsOnTheMainThreadOnly() throws Exception {
        // An intent without extras opens the default picker, which lists the two albums from
        // setUp.
        AlbumSelectActivity picker = open(new Intent());
        AlbumSelectList albums = picker.findViewById(R.id.list_album);
        GridView grid = picker.findViewById(R.id.grid_view_album_select);
        File shot = new File(tmp.getRoot(), "Screenshots/g.jpg");
        shot.getParentFile().mkdirs();
        shot.createNewFile();
        // A new file in a third folder is registered and announced with notifyChange, so the
        // picker reloads.
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shot.getPath(), 7);
        picker.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // One main-looper task is run so the change notice can start the reload. The join then
        // waits for the loader thread, read from its private field, so only the reload's
        // main-thread step is still pending.
        shadowOf(Looper.getMainLooper()).runOneTask();
        ((Thread) ReflectionHelpers.getField(picker, "loaderThread")).join();

        // Download, picked while the reload waits for the main thread, still opens Download.
        albums.getChildAt(1).performClick();
        // Still Download's single c.png, because the album list is the old two-entry one until the
        // main thread runs.
        assertEquals(1, grid.getAdapter().getCount());
        // Idling now applies the reload, which adds the Screenshots album as a third entry.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, albums.getChildCount());
    }
}
