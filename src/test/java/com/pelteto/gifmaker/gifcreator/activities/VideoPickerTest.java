/*
 * Runs the video trimming screen under Robolectric against fake videos, and checks what its Apply
 * button hands to the GIF editor. addVideo registers a duration and one solid frame per second
 * with ShadowMediaMetadataRetriever, and each frame's red channel is its second, so the tests can
 * tell frames apart. open() sets up an activity, records its controller so tearDown can destroy
 * it, and drains the main looper. x() and drag() turn times and edges into touch gestures, and
 * apply() presses Apply and returns the intent it started for result. The tests cover trim limits,
 * cropping, the time dialog, decoding of the frame strip around the editor, the entry points from
 * other apps and the camera, and the help pages.
 */
package com.pelteto.gifmaker.gifcreator.activities;

import static com.pelteto.gifmaker.gifcreator.HomeTestKit.addMedia;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelteto.gifmaker.gifcreator.HomeTestKit.MediaStoreRows;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.help.HelpPopupDialog;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.ImagePicker;
import com.pelteto.gifmaker.gifcreator.videopicker.PreviewFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * A two-minute 160x90 video whose frame at t ms is coloured red t / 1000 (one frame a second).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPickerTest {
    /**
     * Two minutes in ms. x() scales by this value, so its positions are right only for the default
     * clip, not for the ten-second one.
     */
    private static final int DURATION = 120000;
    private final String video = "/sdcard/DCIM/clip.mp4";
    /**
     * Holds every controller opened in a test, in order, so tearDown can destroy each activity.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        addVideo(video, DURATION);
    }

    /** A video of duration ms at path, one frame a second. */
    private static void addVideo(String path, int duration) {
        // Only the duration key is set, as a decimal string, which is all the picker reads from
        // this fake.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, duration + "");
        ShadowMediaMetadataRetriever.addFrame(path, 1000, frame(0));
        for (int t = 0; t < duration; t += 1000) {
            // Frame times go in at t * 1000L because getFrameAtTime works in microseconds. The
            // two-minute clip gets 120 frames with red 0 to 119.
            ShadowMediaMetadataRetriever.addFrame(path, t * 1000L, frame(t));
        }
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        // AppUtils.language is static and outlives the test, so it is put back to "en" after the
        // test that loads French.
        AppUtils.language = "en";
    }

    private static Bitmap frame(int ms) {
        Bitmap bitmap = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        // Red is the whole second, so the frame at 37000 ms has red 37. This stays distinct only
        // while the clip is shorter than 256 s.
        bitmap.eraseColor(Color.rgb(ms / 1000, 0, 0));
        return bitmap;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        // Draining the looper after setup lets work posted during creation, such as the help
        // dialog and the first decoding, reach the views before any assertion.
        idle();
        return controller.get();
    }

    private VideoPicker openPicker() {
        return open(VideoPicker.class, new Intent().putExtra("video_url", video));
    }

    /** Where the trim bar shows the time ms. */
    private static float x(View bar, int ms) {
        // The track starts after the preview margin plus the thumb width on each side. The rest of
        // the width is spread linearly over DURATION: with a 1000 px bar and side 50, 60000 ms
        // maps to 50 + 60000 * 900 / 120000 = 500.
        int side = bar.getResources().getDimensionPixelSize(R.dimen.preview_frame_margin)
                + bar.getResources().getDimensionPixelSize(R.dimen.thumb_seekbar_width);
        return side + (float) ms * (bar.getWidth() - 2 * side) / DURATION;
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        // A single MOVE between DOWN and UP makes the handle jump straight to the target in one
        // step, which the limit and crop-edge tests rely on.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static View withText(View view, String text) {
        // A depth-first search that returns the first TextView whose text matches exactly, or null
        // when none does.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void pressApply(VideoPicker picker) {
        // Finds Apply by its localized label under the content view, not by an id. The click fails
        // if no view carries that text.
        withText(picker.findViewById(android.R.id.content), picker.getString(R.string.apply)).performClick();
    }

    /** Presses Apply and returns what it started. */
    private static ShadowActivity.IntentForResult apply(VideoPicker picker) {
        pressApply(picker);
        // Robolectric pops this intent from the queue, so each apply() sees only what the latest
        // press started.
        return shadowOf(picker).getNextStartedActivityForResult();
    }

    @Test
    public void trimsByDragAndTimeDialogCropsAndOpensTheEditor() {
        VideoPicker picker = openPicker();
        View bar = picker.findViewById(R.id.seekbar_controller);
        // Low on the bar the left handle is grabbed, not the play marker.
        float y = bar.getHeight() - 1;
        // Moves the start from 0 to 10 s. The 2 ms tolerance on "start" later absorbs the rounding
        // from pixels to time.
        drag(bar, x(bar, 0), y, x(bar, 10000), y);

        // Sets the end through the dialog, not by dragging, so the result covers both ways of
        // changing the range.
        setTime(picker, R.id.tv_end_time, 40);

        // The right edge of the crop box, dragged to the middle, keeps the video's left half.
        View crop = picker.findViewById(R.id.crop_video_view);
        // The crop extras are in video pixels of the 160x90 frame, so halving the box width gives
        // right 80 with bottom 90 unchanged.
        drag(crop, crop.getWidth() - 1, crop.getHeight() / 2f, crop.getWidth() / 2f, crop.getHeight() / 2f);

        ShadowActivity.IntentForResult editor = apply(picker);
        assertEquals(GifActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(1107, editor.requestCode);
        assertEquals(250, editor.intent.getIntExtra("mode", 0));
        assertEquals(video, editor.intent.getStringExtra("path"));
        assertEquals(10000, editor.intent.getIntExtra("start", -1), 2);
        assertEquals(40000, editor.intent.getIntExtra("end", -1), 2);
        assertEquals(0, editor.intent.getFloatExtra("left", -1), 0.5);
        assertEquals(0, editor.intent.getFloatExtra("top", -1), 0.5);
        assertEquals(80, editor.intent.getFloatExtra("right", -1), 0.5);
        assertEquals(90, editor.intent.getFloatExtra("bottom", -1), 0.5);

        // Feeding RESULT_OK back from the editor makes the picker finish and pass RESULT_OK on to
        // its own caller.
        shadowOf(picker).receiveResult(editor.intent, Activity.RESULT_OK, null);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }

    private static void setTime(VideoPicker picker, int label, int seconds) {
        // Clicking a time label opens the dialog. Minutes are forced to 0, so this helper only
        // sets times under a minute.
        picker.findViewById(label).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.minute_picker)).setValue(0);
        ((NumberPicker) dialog.findViewById(R.id.second_picker)).setValue(seconds);
        dialog.findViewById(R.id.btn_custom_dialog_ok).performClick();
    }

    @Test
    public void timesSetInTheDialogReachTheEditorWhole() {
        String clip = "/sdcard/DCIM/ten.mp4";
        // Whole seconds from the dialog must arrive as exact multiples of 1000, so these checks
        // have no tolerance, unlike the dragged times.
        addVideo(clip, 10000);
        VideoPicker picker = open(VideoPicker.class, new Intent().putExtra("video_url", clip));
        setTime(picker, R.id.tv_start_time, 5);
        setTime(picker, R.id.tv_end_time, 6);

        Intent editor = apply(picker).intent;
        assertEquals(5000, editor.getIntExtra("start", -1));
        assertEquals(6000, editor.getIntExtra("end", -1));
    }

    @Test
    public void rangeStaysBetweenHalfASecondAndSixtySeconds() {
        VideoPicker picker = openPicker();
        View bar = picker.findViewById(R.id.seekbar_controller);
        float y = bar.getHeight() - 1;

        // The right handle taken to the end pulls the left one along: 60 s at most.
        drag(bar, x(bar, 60000), y, x(bar, DURATION), y);
        assertEquals(String.format(picker.getString(R.string.max_number_second), 60f), ShadowToast.getTextOfLatestToast());
        Intent editor = apply(picker).intent;
        assertEquals(DURATION, editor.getIntExtra("end", -1), 2);
        assertEquals(60000, editor.getIntExtra("end", -1) - editor.getIntExtra("start", -1), 2);

        // The left handle taken onto the right one is stopped 0.5 s before it.
        drag(bar, x(bar, 60000), y, x(bar, DURATION - 100), y);
        assertEquals(String.format(picker.getString(R.string.min_number_second), 0.5f), ShadowToast.getTextOfLatestToast());
        editor = apply(picker).intent;
        assertEquals(DURATION, editor.getIntExtra("end", -1), 2);
        assertEquals(500, editor.getIntExtra("end", -1) - editor.getIntExtra("start", -1), 2);
    }

    @Test
    public void stripGoesOnAfterTheEditorWithoutRepeatingAFrame() {
        final List<Runnable> decoding = new ArrayList<>();
        // Background tasks are queued in this list instead of run, so the test decides when each
        // decoding step runs relative to Apply and the return from the editor.
        ShadowPausedAsyncTask.overrideExecutor(decoding::add);
        final VideoPicker picker = openPicker();
        PreviewFrame strip = picker.findViewById(R.id.image_preview_frame);
        // The user presses Apply while the second frame is being decoded.
        ReflectionHelpers.setField(strip, "frames", new ArrayList<Bitmap>() {
            @Override
            public boolean add(Bitmap frame) {
                if (size() == 1) pressApply(picker);
                return super.add(frame);
            }
        });
        // Runs the first queued task, during which Apply starts the editor.
        decoding.remove(0).run();
        idle();
        ShadowActivity.IntentForResult editor = shadowOf(picker).getNextStartedActivityForResult();
        // Returning cancelled from the editor brings the picker back, and the next queued task is
        // expected to carry on with the strip.
        shadowOf(picker).receiveResult(editor.intent, Activity.RESULT_CANCELED, null);
        decoding.remove(0).run();
        idle();

        List<Bitmap> frames = ReflectionHelpers.getField(strip, "frames");
        // Red must strictly increase across the strip. This means no frame was decoded twice or
        // out of order across the interruption, and the strip went past the two frames from before
        // Apply.
        assertTrue(frames.size() >= 3);
        for (int i = 1; i < frames.size(); i++) {
            assertTrue("frame " + i + " comes after frame " + (i - 1),
                    Color.red(frames.get(i).getPixel(0, 0)) > Color.red(frames.get(i - 1).getPixel(0, 0)));
        }
    }

    @Test
    public void editFromAnotherAppFindsTheVideoAndKeepsTheLanguage() {
        // commit() writes synchronously, so the language is stored before the picker starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("language", "fr").commit();
        MediaStoreRows.install();
        // The picker gets a content URI, not a path. It has to resolve it through the media rows
        // to the file path, and the check on "path" confirms that.
        Uri uri = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, 1);

        VideoPicker picker = open(VideoPicker.class, new Intent(Intent.ACTION_EDIT).setDataAndType(uri, "video/mp4"));
        assertFalse(picker.isFinishing());
        assertEquals("fr", picker.getResources().getConfiguration().locale.getLanguage());
        assertEquals(video, apply(picker).intent.getStringExtra("path"));
    }

    @Test
    public void cameraVideoOpensTheVideoPicker() {
        MediaStoreRows.install();
        Uri uri = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, 1);
        // Storage and camera permissions are granted before home starts, so opening the camera is
        // not stopped by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity main = open(MainActivity.class, new Intent());

        ImagePicker.openCamera(main);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        // The camera's result carries the content URI of the recorded video, and home is expected
        // to turn it into a file path for VideoPicker.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(uri));

        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPicker.class.getName(), picker.getComponent().getClassName());
        assertEquals(video, picker.getStringExtra("video_url"));
    }

    @Test
    public void helpPagesShowOnce() {
        VideoPicker first = openPicker();
        HelpPopupDialog help = (HelpPopupDialog) first.getSupportFragmentManager().findFragmentByTag("help");
        assertTrue(help.getDialog().isShowing());
        TextView text = help.getDialog().findViewById(R.id.help_guide_text);
        TextView next = help.getDialog().findViewById(R.id.help_btn_next_or_ok);
        assertEquals(first.getString(R.string.press_and_move_to_edit_start_or_end_time), text.getText().toString());
        // Two clicks move from the first help page to the third, where the button turns into OK. A
        // third click closes the dialog.
        next.performClick();
        next.performClick();
        assertEquals(first.getString(R.string.press_and_move_to_crop_video), text.getText().toString());
        assertEquals(first.getString(R.string.ok), next.getText().toString());
        next.performClick();
        idle();
        assertNull(first.getSupportFragmentManager().findFragmentByTag("help"));

        VideoPicker second = openPicker();
        // The help fragment is missing from a second picker, so the help shows only on the first
        // opening.
        assertNull(second.getSupportFragmentManager().findFragmentByTag("help"));
    }

    @Test
    public void theLeftCropEdgeStopsShortOfTheRightOne() {
        VideoPicker picker = openPicker();
        View crop = picker.findViewById(R.id.crop_video_view);
        float y = crop.getHeight() / 2f;
        // First moves the right edge to the middle, x = 80 in video pixels.
        drag(crop, crop.getWidth() - 1, y, crop.getWidth() / 2f, y);
        // In one move, the left edge taken past the right one.
        drag(crop, 1, y, crop.getWidth() - 1, y);

        Intent editor = apply(picker).intent;
        assertEquals(80, editor.getFloatExtra("right", -1), 0.5);
        // The right edge stays at 80, and the left edge, pushed past it in one move, ends strictly
        // before it.
        assertTrue(editor.getFloatExtra("left", -1) < 80);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCropWindowShowsWhatLiesUnderIt() {
        VideoPicker picker = openPicker();
        View crop = picker.findViewById(R.id.crop_video_view);
        View screen = picker.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        int[] at = new int[2];
        crop.getLocationInWindow(at);
        // Inside the crop window and away from its handles and the play button: the black
        // background, not a hole cleared through it.
        assertEquals(Color.BLACK, shot.getPixel(at[0] + crop.getWidth() / 4, at[1] + crop.getHeight() / 2));
    }
}
