/*
 * Drives the screen-recording path from the home screen's New chooser through the
 * overlay-permission request, the capture prompt, the recorder service and its floating stop
 * button, to the video picker that receives the recorded file. The test answers each
 * started-for-result intent itself, as the system would, and then builds the service from the
 * start intent the activity sent. The static recording flag and the Giphy API address outlive a
 * single test, so teardown resets both and stops the web stub.
 */
package com.pelteto.gifmaker.gifcreator.recorder;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.activities.MainActivity;
import com.pelteto.gifmaker.gifcreator.activities.VideoPicker;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.ServiceUrls;
import com.pelteto.gifmaker.webstub.StubWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

import static com.pelteto.gifmaker.gifcreator.HomeTestKit.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecorderServiceTest {
    /**
     * Read when the test instance is built, before the test body points Giphy at the stub, so
     * tearDown can put the real address back.
     */
    private final String giphyApi = ServiceUrls.giphyApi;

    @After
    public void tearDown() {
        // The flag is static, so a test that fails before the stop click would otherwise leave it
        // true for the next test.
        RecorderService.isRecording = false;
        StubWebServer.stop();
        ServiceUrls.giphyApi = giphyApi;
    }

    /** What the system's capture prompt hands back when the user allows it: a projection token. */
    private static Intent granted() {
        Binder token = new Binder();
        // The proxy answers every projection call: asBinder yields the token, methods returning
        // boolean give true, those returning int give 0, and all others give null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? token
                        : method.getReturnType() == boolean.class ? (Object) true : method.getReturnType() == int.class ? (Object) 0 : null);
        // With the interface attached, a local-interface lookup on the token returns the proxy
        // itself, so whoever unwraps the binder gets it back without any remote stub.
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // The token goes under the key the media projection manager reads the projection binder
        // from when it turns a result intent into a projection.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    @Test
    public void screenRecordingEndsInVideoPicker() throws Exception {
        // The home screen is pointed at a stub server serving an empty temporary folder, so its
        // Giphy calls stay local.
        ServiceUrls.giphyApi = StubWebServer.start(0, Files.createTempDirectory("webstub").toFile());
        ActivityController<MainActivity> controller = startHome(null);
        MainActivity home = controller.get();
        home.findViewById(R.id.btn_new).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_create_new_from_recorder).performClick();

        // Drawing over other apps is asked for first; the settings screen sets no result.
        ShadowActivity.IntentForResult overlay = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The flag is set before the result is delivered because the result code carries nothing,
        // so on return the activity must see the permission itself to go on to the capture prompt.
        shadowOf(home).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);

        ShadowActivity.IntentForResult prompt = shadowOf(home).getNextStartedActivityForResult();
        // Matching the request code shows the capture prompt, and not some other activity, came
        // right after the overlay screen.
        assertEquals(4242, prompt.requestCode);
        shadowOf(home).receiveResult(prompt.intent, Activity.RESULT_OK, granted());
        Intent start = null;
        // The activity only asks to start the service, so the test finds the start intent aimed at
        // RecorderService (the last one, if there are several) and builds the service from it,
        // keeping the extras the activity put there.
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (new ComponentName(home, RecorderService.class).equals(started.getComponent())) start = started;
        }
        // Flags 0 and start id 1 are those of a first start.
        RecorderService service = Robolectric.buildService(RecorderService.class, start).create().startCommand(0, 1).get();
        assertTrue(RecorderService.isRecording);

        // The floating stop button.
        List<View> floating = ((ShadowWindowManagerImpl) shadowOf((WindowManager) service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        floating.get(floating.size() - 1).performClick();
        assertFalse(RecorderService.isRecording);
        // On stopping, the service starts an activity; handing that intent to the running home
        // activity as a new intent is what leads home to open the picker checked below.
        controller.newIntent(shadowOf(service).getNextStartedActivity());

        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(VideoPicker.class.getName(), picker.intent.getComponent().getClassName());
        // The recording's path travels in the video_url extra and has to sit directly in the app's
        // video folder as an .mp4 file.
        File video = new File(picker.intent.getStringExtra("video_url"));
        assertEquals(new File(AppUtils.getVideoFolder()), video.getParentFile());
        assertTrue(video.getName().endsWith(".mp4"));
    }
}
