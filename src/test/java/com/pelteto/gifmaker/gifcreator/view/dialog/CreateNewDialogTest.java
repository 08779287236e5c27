/*
 * Checks that each source in the New chooser opens what it should: a video pick from the media
 * store, the album picker, video capture, or the link dialog in one of two forms. Each step taps
 * New, then a source, and reads the next activity started for result, which fixes each source's
 * request code: 1101, 1102 and 1109. The device gets a camera and the camera permission before
 * home starts, and teardown stops the stub server and restores the Giphy address.
 */
package com.pelteto.gifmaker.gifcreator.view.dialog;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.view.View;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.activities.MainActivity;
import com.pelteto.gifmaker.gifcreator.imagepicker.AlbumSelectActivity;
import com.pelteto.gifmaker.gifcreator.util.ServiceUrls;
import com.pelteto.gifmaker.webstub.StubWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;

import static com.pelteto.gifmaker.gifcreator.HomeTestKit.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateNewDialogTest {
    /**
     * Read before the test points Giphy at the stub, so tearDown can restore it.
     */
    private final String giphyApi = ServiceUrls.giphyApi;
    private MainActivity home;

    @After
    public void tearDown() {
        StubWebServer.stop();
        ServiceUrls.giphyApi = giphyApi;
    }

    /** "New", then a source in the chooser. */
    private void choose(int source) {
        home.findViewById(R.id.btn_new).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The chooser has to be a showing CreateNewDialog, so each call reopens it from the New
        // button.
        assertTrue(chooser instanceof CreateNewDialog && chooser.isShowing());
        chooser.findViewById(source).performClick();
    }

    private Intent started(int requestCode) {
        // Each call takes the next started-for-result intent, so the sources are checked in the
        // order they were tapped.
        ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        return next.intent;
    }

    private int linkDialogSupportedSites() {
        Dialog input = ShadowDialog.getLatestDialog();
        assertTrue(input instanceof InputLinkDialog && input.isShowing());
        // The supported-sites link tells the two link modes apart: visible for the video-link
        // source, gone for the GIF-link source.
        return input.findViewById(R.id.dialog_enter_link_support_link).getVisibility();
    }

    @Test
    public void chooserOpensEachSource() throws Exception {
        // Home's Giphy calls go to a stub server serving an empty temporary folder.
        ServiceUrls.giphyApi = StubWebServer.start(0, Files.createTempDirectory("webstub").toFile());
        Application app = RuntimeEnvironment.getApplication();
        // A camera feature and the CAMERA permission are set up so that in this test the camera
        // source reaches its capture intent.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        home = startHome(null).get();

        choose(R.id.btn_create_new_from_device_video);
        Intent pick = started(1101);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());

        choose(R.id.btn_create_new_from_multi_image);
        assertEquals(AlbumSelectActivity.class.getName(), started(1102).getComponent().getClassName());

        choose(R.id.btn_create_new_from_camera);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started(1109).getAction());

        choose(R.id.btn_create_new_from_link_video);
        assertEquals(View.VISIBLE, linkDialogSupportedSites());

        choose(R.id.btn_create_new_from_gif_link);
        assertEquals(View.GONE, linkDialogSupportedSites());
        // The screen recorder's source: RecorderServiceTest.
    }
}
