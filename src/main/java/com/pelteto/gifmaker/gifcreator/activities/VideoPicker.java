/*
 * Screen where the user trims and crops a video before it goes to the GIF editor. onCreate applies
 * settings and locale and finds the preview, video and crop views. handleIntent then turns another
 * app's share or edit intent, or an in-app extra, into a file path and hands it to a
 * VideoPlayerController that drives those views. The click methods set start and end times through
 * time-picker dialogs, and Apply sends the range and crop to GifActivity for a result. The
 * lifecycle methods stop playback and dismiss the dialog on pause, seek back on resume and release
 * the controller on destroy.
 */
package com.pelteto.gifmaker.gifcreator.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.help.HelpPopupDialog;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.FilePathUtils;
import com.pelteto.gifmaker.gifcreator.util.Logger;
import com.pelteto.gifmaker.gifcreator.videopicker.PreviewFrame;
import com.pelteto.gifmaker.gifcreator.videopicker.VideoPlayerController;
import com.pelteto.gifmaker.gifcreator.view.DialogFactory;
import com.pelteto.gifmaker.gifcreator.view.MyVideoView;
import com.pelteto.gifmaker.gifcreator.view.crop.CropVideoView;

import java.util.Locale;

public class VideoPicker extends AppCompatActivity {

    /**
     * Looked up in onCreate before handleIntent, which passes these views to the controller.
     */
    MyVideoView videoView;
    PreviewFrame previewFrame;
    CropVideoView cropView;

    /**
     * Null until handleIntent resolves it. The same path goes to the controller and to
     * GifActivity.
     */
    String videoPath;

    /**
     * Kept so that onPause can dismiss a time picker that is still open.
     */
    private Dialog timeDialog;
    /**
     * Created on the first intent that yields a path. It stays null when the activity finishes for
     * lack of a path, which is why the lifecycle methods check it.
     */
    private VideoPlayerController videoEditor;

    /**
     * ACTION_SEND has its content Uri in EXTRA_STREAM, ACTION_EDIT in its data; it becomes a file
     * path. Any other intent is expected to carry the path in "video_url". Without a path the
     * activity shows a toast and finishes.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_EDIT.equals(action)) {
            // Both actions try the data Uri first and fall back to EXTRA_STREAM.
            Uri uri = intent.getData() != null ? intent.getData()
                    : (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                // A null result from this lookup leads to the toast and finish below.
                videoPath = FilePathUtils.getFilePath(this, uri);
            }
        } else {
            videoPath = intent.getStringExtra("video_url");
        }

        Logger.logDebug("app.debug", "video_path " + videoPath);

        if (videoPath != null) {
            // An existing controller is reused and only given the new path.
            if (videoEditor == null) {
                videoEditor = new VideoPlayerController(this, videoView, previewFrame, cropView);
            }

            videoEditor.setVideoPath(videoPath);
        } else {
            Toast.makeText(this, getResources().getString(R.string.not_support_this_video),
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public void doApply(View view) {
        openGifEditor();
    }

    public void doCancel(View view) {
        Logger.logDebug("app.debug", "doCancel");
        finish();
    }

    public void updateLocale() {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Builds a Locale from the app's language setting in lower case, so "EN" gives "en". It
        // runs before setContentView, so the inflated layout uses that language's strings.
        conf.locale = new Locale(AppUtils.language.toLowerCase());
        res.updateConfiguration(conf, dm);
    }

    /**
     * The range and crop are read before the preview pauses. Request code 1107 must match the
     * check in onActivityResult, and the crop edges travel as four separate float extras.
     */
    public void openGifEditor() {
        int start = videoEditor.getStartTime();
        int end = videoEditor.getEndTime();
        RectF cropRect = cropView.getFinalCrop();
        // Pausing keeps the preview still while GifActivity is on top. onActivityResult resumes it
        // unless the edit succeeded.
        videoEditor.pausePreview();

        Intent i = new Intent(this, GifActivity.class);
        i.putExtra("start", start);
        i.putExtra("end", end);
        i.putExtra("mode", 250);
        i.putExtra("path", videoPath);
        i.putExtra("left", cropRect.left);
        i.putExtra("top", cropRect.top);
        i.putExtra("right", cropRect.right);
        i.putExtra("bottom", cropRect.bottom);
        startActivityForResult(i, 1107);

        Logger.logDebug("app.debug", "goEditor " + cropView.getFinalCrop());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Success in the editor closes this picker with RESULT_OK too. Cancel or any other result
        // keeps the picker open and resumes the preview.
        if ((requestCode == 1107) && (resultCode == Activity.RESULT_OK)) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            videoEditor.resumePreview();
        }
    }

    public void onClickVideoPicker(View v) {
        switch (v.getId()) {
            case R.id.tv_start_time:
                // Playback stops before the dialog opens. The chosen seconds come back through the
                // listener and are written to the controller.
                videoEditor.setPlaying(false);
                timeDialog = DialogFactory.showTimePickerDialog(this, true, 0,
                        videoEditor.getStartTime(), videoEditor.getEndTime(),
                        new DialogFactory.OnDialogActionListener() {

                            @Override
                            public void onAction(int seconds) {
                                Logger.logDebug("app.debug", "tv_start_time " + seconds);
                                videoEditor.setStartTime(seconds);
                            }
                        });
                break;

            case R.id.tv_end_time:
                videoEditor.setPlaying(false);
                timeDialog = DialogFactory.showTimePickerDialog(this, false,
                        videoEditor.getStartTime(), videoEditor.getEndTime(),
                        videoEditor.getDuration(), new DialogFactory.OnDialogActionListener() {

                            @Override
                            public void onAction(int seconds) {
                                Logger.logDebug("app.debug", "tv_end_time " + seconds);
                                videoEditor.setEndTime(seconds);
                            }
                        });
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The settings are loaded here too, for when another app opens this screen first.
        AppUtils.init(this);
        updateLocale();

        setContentView(R.layout.activity_video_editor);

        previewFrame = (PreviewFrame) findViewById(R.id.image_preview_frame);
        videoView = (MyVideoView) findViewById(R.id.videoView);
        cropView = (CropVideoView) findViewById(R.id.crop_video_view);

        handleIntent(getIntent());
        // isFinishing is true when handleIntent found no path, so no help dialog opens over a
        // closing screen. Help type 1 appears only until it is marked as shown.
        if (!isFinishing() && !HelpPopupDialog.isHelpShown(this, 1)) {
            new HelpPopupDialog().showForType(getSupportFragmentManager(), "help", 1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (videoEditor != null) {
            // Skipped when no path was found, because the controller was never created.
            videoEditor.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closes an open time picker and stops playback; onResume then seeks the preview back to
        // its play position.
        if (timeDialog != null && timeDialog.isShowing()) {
            timeDialog.dismiss();
        }

        if (videoEditor != null) {
            videoEditor.setPlaying(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (videoEditor != null) {
            videoEditor.seekToPlayPosition();
        }
    }
}
