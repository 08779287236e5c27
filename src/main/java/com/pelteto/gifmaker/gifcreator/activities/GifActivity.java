/*
 * Runs the GIF editor screen: it decodes frames from whatever launched it, keeps them in one
 * FrameStore, plays them on a GL view, lets the user layer stickers, labels, crops, effects and
 * background removal over them, and encodes the result to a GIF file. The launch intent picks a
 * GifCreator task in handleIntent, and startLoading then attaches a progress listener and executes
 * it, so each decoded bitmap lands in gifFrames and playback starts when loading ends. One
 * EditorCallback instance is shared by FrameStore, GifPlayer, MaskManager and
 * BottomTabsController, which is why it is built before any of them. SaveTask composites every
 * frame with the sticker mask and the chosen effect on a worker thread, then saves, shares or
 * finishes.
 */
package com.pelteto.gifmaker.gifcreator.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.pelratra.studio.gifmaker.encoder.GifEncoder;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.editor.BottomTabsController;
import com.pelteto.gifmaker.gifcreator.effect.EffectCatalog;
import com.pelteto.gifmaker.gifcreator.effect.EffectRenderer;
import com.pelteto.gifmaker.gifcreator.frames.FrameEntry;
import com.pelteto.gifmaker.gifcreator.frames.FrameStore;
import com.pelteto.gifmaker.gifcreator.frames.GifCreator;
import com.pelteto.gifmaker.gifcreator.frames.GifPlayer;
import com.pelteto.gifmaker.gifcreator.adjustment.CropAdjustPanel;
import com.pelteto.gifmaker.gifcreator.adjustment.RemoveBgController;
import com.pelteto.gifmaker.gifcreator.imagemanager.ImageManager;
import com.pelteto.gifmaker.gifcreator.imagepicker.model.ImageItem;
import com.pelteto.gifmaker.gifcreator.labeleditor.LabelEditor;
import com.pelteto.gifmaker.gifcreator.labeleditor.MaskManager;
import com.pelteto.gifmaker.gifcreator.labeleditor.StickerItem;
import com.pelteto.gifmaker.gifcreator.labeleditor.StickerTabController;
import com.pelteto.gifmaker.gifcreator.labeleditor.overlay.LabelOverlay;
import com.pelteto.gifmaker.gifcreator.opengl.EffectShader;
import com.pelteto.gifmaker.gifcreator.opengl.GLImageView;
import com.pelteto.gifmaker.gifcreator.shareupload.ShareManager;
import com.pelteto.gifmaker.gifcreator.util.AdManager;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.FilePathUtils;
import com.pelteto.gifmaker.gifcreator.util.ImagePicker;
import com.pelteto.gifmaker.gifcreator.util.Logger;
import com.pelteto.gifmaker.gifcreator.view.DialogFactory;
import com.pelteto.gifmaker.gifcreator.view.DonutProgress;
import com.pelteto.gifmaker.gifcreator.view.WatermarkContentView;
import com.pelteto.gifmaker.gifcreator.view.dialog.CustomProgressDialog;
import com.pelteto.gifmaker.gifcreator.view.dialog.ShareUploadDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;

public class GifActivity extends AppCompatActivity implements BottomTabsController.EditorHost {
    /**
     * One loader instance serves the first load and every later addition from a picker: each use
     * sets a task, then a listener or callback, then calls execute(). While it runs, clicks and
     * Back are ignored.
     */
    private GifCreator imageLoader;

    /**
     * Passed to SaveTask to choose what happens after a successful encode: ACTION_SAVE finishes
     * the activity and ACTION_SHARE hands the file to shareUploader.
     */
    private final int ACTION_SAVE = 2;
    private final int ACTION_SHARE = 3;

    /**
     * Shows the frames held in gifFrames on gifImageView and reports played and seeked frames
     * through frameListener.
     */
    private GifPlayer gifPlayer;
    private ImageManager imageStrip;
    private GLImageView gifImageView;
    private ImageView playGifButton;
    /**
     * Holds every decoded frame with its size and delay; the player, the bottom panel, the
     * pickers' additions and SaveTask all read and write this one store.
     */
    private FrameStore gifFrames;
    private RemoveBgController removeBgController;
    private ShareManager shareUploader;
    /**
     * Set from the share dialog's choice and read only in SaveTask.onPostExecute, after the file
     * exists.
     */
    private int shareTarget;
    private AdView bannerAdView;
    private MaskManager editManager;
    private WatermarkContentView maskContentView;
    private BottomTabsController effectPanel;
    private CropAdjustPanel adjustmentController;
    private LabelEditor labelManager;
    private StickerTabController stickerManager;

    private View loadingLayout;
    private DonutProgress loadingProgress;
    private CustomProgressDialog savingDialog;
    /**
     * Set by handleIntent, either from the "mode" extra or fixed for shared content, and read by
     * the loader listener to pick how each decoded bitmap is added.
     */
    private int mode;

    /**
     * Source path, taken from the "path" extra or resolved from a shared Uri; handleIntent fails
     * the launch when a shared file has no path.
     */
    private String gifPath;
    /**
     * Built once by prepareOutputPath, so every save made in this activity writes to the same
     * file.
     */
    private String outputPath;
    private ShareUploadDialog optionsDialog;
    private Dialog exitDialog;
    /**
     * Created first in initViews because MaskManager, FrameStore, GifPlayer and
     * BottomTabsController all receive this same reference when they are built.
     */
    private EditorCallback frameListener;

    /**
     * Makes the media store registration happen only after the first successful save; later saves
     * overwrite the same outputPath.
     */
    private boolean savedOnce = false;

    /**
     * Link listener to view for get event and send message to control bar.
     */
    private void createFrameListener() {
        // Routes events between components: scrubbing and range thumbs move the player, while
        // played and seeked frames move the sticker timing and the bottom panel. Most handlers
        // null-check their target, so an event that arrives before that field is set does nothing.
        frameListener = new EditorCallback() {
            @Override
            public void onPlaybackPositionChanged(int position) {
                if (gifPlayer != null)
                    gifPlayer.seekTo(position);
            }

            @Override
            public void onScrubStart() {
                // pause play gif
                if (gifPlayer != null) {
                    // Playback stops for the whole scrub, and onScrubEnd below starts the display
                    // again from the next frame.
                    gifPlayer.pause();
                }
            }

            // Both receivers get an index rather than a count: with 5 frames they get 4, and with
            // 0 frames they get -1.
            @Override
            public void onFrameCountChanged(int frameCount) {
                // The panel and the stickers take the last frame's index.
                if (effectPanel != null) {
                    effectPanel.postLastFrameIndex(frameCount - 1);
                }
                if (editManager != null) {
                    editManager.applyTimeToStickers(frameCount - 1);
                }
            }

            @Override
            public void onScrubEnd() {
                if (gifPlayer != null)
                    gifPlayer.showNextNow();
            }

            // Unlike the other handlers this one has no null check, so it relies on gifFrames
            // having been created in onCreate before any duration event.
            @Override
            public void onDurationChanged(int duration) {
                gifFrames.setFixedDelay(duration);
            }

            // Fires for each frame the player shows, keeping the sticker mask's current frame and
            // the panel's frame marker in step with playback.
            @Override
            public void onFramePlayed(int frameIndex) {

                if (editManager != null) {
                    editManager.setCurrentFrame(frameIndex);
                }
                if (effectPanel != null) {
                    effectPanel.postShownFrame(frameIndex);
                }
            }

            // A seek only moves the mask's frame, via updateCurrentFrame rather than
            // setCurrentFrame; the panel is not told.
            @Override
            public void onFrameSeeked(int frameIndex) {
                if (editManager != null) {
                    editManager.updateCurrentFrame(frameIndex);
                }
            }

            // Moving a range thumb both seeks the player and updates the panel, so the preview
            // shows the frame at the thumb.
            @Override
            public void onRangeThumbMoved(int frameIndex) {
                if (gifPlayer != null)
                    gifPlayer.seekTo(frameIndex);
                if (effectPanel != null)
                    effectPanel.postShownFrame(frameIndex);
            }
        };
    }

    /**
     * finish() only schedules the close and the caller keeps running, which is why handleIntent
     * returns right after most calls to this.
     */
    private void failAndFinish() {
        Toast.makeText(this, getString(R.string.decode_fail), Toast.LENGTH_LONG).show();
        GifActivity.this.setResult(RESULT_CANCELED);
        GifActivity.this.finish();
    }

    // Picks the source (shared images, shared gif or the caller's mode extras) and prepares the loader.
    private void handleIntent(Intent intent) {
        // Several shared images: each stream Uri becomes an ImageItem with id 1, an empty name and
        // a resolved file path, and mode 252 makes the listener add every frame with
        // addFittedFrame.
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            mode = 252;
            ArrayList<ImageItem> images = new ArrayList<>();
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null) {
                for (Uri uri : uris) {
                    images.add(new ImageItem(1L, "", FilePathUtils.getFilePath(this, uri), false));
                }
                // An empty Uri list yields no images and fails the launch instead of starting an
                // empty load.
                if (images.size() == 0) {
                    failAndFinish();
                    return;
                }
                imageLoader.setupImagesTask(mode, images);
            } else {
                failAndFinish();
            }
        } else if (!Intent.ACTION_SEND.equals(intent.getAction())
                && !Intent.ACTION_EDIT.equals(intent.getAction())) {
            // Neither SEND nor EDIT: the caller passes "path" and "mode" extras; a missing "mode"
            // reads as -1 and fails the launch.
            gifPath = intent.getStringExtra("path");
            mode = intent.getIntExtra("mode", -1);
            if (mode == -1) {
                failAndFinish();
                return;
            }
            // Mode 250 needs the start and end extras and a rectangle; the float extras are cut to
            // ints, so a left of 10.7 becomes 10, and any missing extra becomes -1.
            if (mode == 250) {
                int start = intent.getIntExtra("start", -1);
                int end = intent.getIntExtra("end", -1);
                int left = (int) intent.getFloatExtra("left", -1.0F);
                int top = (int) intent.getFloatExtra("top", -1.0F);
                int right = (int) intent.getFloatExtra("right", -1.0F);
                int bottom = (int) intent.getFloatExtra("bottom", -1.0F);
                Rect rect = new Rect(left, top, right, bottom);
                Logger.logDebug("dev.log",
                        "path " + gifPath + ", " + start + ", " + end + ", " + mode + ", " + rect);
                imageLoader.setupVideoTask(mode, start, end, rect, gifPath);
            } else if (mode != 251 && mode != 255) {
                // Every mode other than 250, 251 and 255 loads a picked image list and fails
                // without one.
                ArrayList<ImageItem> images = intent.getParcelableArrayListExtra("images");
                if (images == null) {
                    failAndFinish();
                    return;
                }
                imageLoader.setupImagesTask(mode, images);
            } else {
                // Modes 251 and 255 both decode the file at gifPath.
                imageLoader.setupFileTask(mode, gifPath);
            }
        } else {
            // SEND or EDIT from another app: getData is tried first, then EXTRA_STREAM, and the
            // file is always loaded in mode 251.
            mode = 251;
            Uri data = intent.getData();
            if (data == null) {
                data = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
            if (data != null) {
                gifPath = FilePathUtils.getFilePath(this, data);
            }
            if (gifPath == null) {
                failAndFinish();
            } else {
                imageLoader.setupFileTask(mode, gifPath);
            }
        }
        // Runs on every path, including those that already called failAndFinish.
        prepareOutputPath();
    }

    /**
     * Attaches the listener that fills gifFrames and then executes the task set by handleIntent
     * or, later, by a picker result.
     */
    private void startLoading() {
        // The listener must be in place before execute starts the loader.
        imageLoader.setListener(new GifCreator.ProgressListener() {
            @Override
            public void onStart() {
                // The donut gets a scale of 100 for the progress values that onFrame passes along.
                loadingProgress.setLoading(true);
                loadingProgress.setMax(100);
                setLoadingVisible(true);
            }

            @Override
            public void onSize(int w, int h) {
                // The source size is stored before any frame arrives, so the later add calls know
                // the target dimensions.
                gifFrames.setSize(w, h);
            }

            @Override
            public void onFrame(Bitmap bmp, int duration, int progress) {
                if (bmp != null && bmp.getWidth() > 0 && bmp.getHeight() > 0) {
                    // In mode 255 the first valid bitmap's size caps the store's size before that
                    // bitmap is added, so addScaledFrame scales it and every later frame to that
                    // cap.
                    if (gifFrames.getFrameCount() == 0
                            && mode == 255) {
                        gifFrames.limitSize(bmp.getWidth(), bmp.getHeight());
                    }
                    // Mode picks the add call: 252 fits each bitmap, 255 scales it, and every
                    // other mode stores it as decoded.
                    if (mode == 252)
                        gifFrames.addFittedFrame(bmp, duration);
                    else if (mode == 255)
                        gifFrames.addScaledFrame(bmp, duration);
                    else {
                        gifFrames.addFrame(bmp, duration);
                    }
                    // When the count first reaches 2, the player is told to show the last frame,
                    // so the view has a picture while decoding goes on.
                    if (gifFrames.getFrameCount() == 2) {
                        gifPlayer.showLastFrame();
                    }
                    // A progress of -1 adds the frame but leaves the bar as it is.
                    if (progress != -1)
                        updateProgress(progress);
                } else {
                    // A null or empty bitmap adds no frame and only passes its progress value on.
                    updateProgress(progress);
                }
            }

            @Override
            public void onFinished(Boolean isDone) {
                // Success needs both a done flag and at least one frame; then the thumbnail strip
                // is filled, playback starts, the mask is sized to the frames and the speed slider
                // is set from frame 0's delay. Anything else ends the activity with the failure
                // toast.
                if (isDone && gifFrames.getFrameCount() > 0) {
                    imageStrip.setImageList(gifFrames);
                    setLoadingVisible(false);
                    gifPlayer.start();
                    editManager.setTargetSize(gifFrames.getWidth(),
                            gifFrames.getHeight());

                    effectPanel.postSpeedProgress(getSpeedProgress());
                } else {
                    // show toast and finish
                    failAndFinish();
                }
            }
        });

        imageLoader.execute();
    }

    /**
     * Posting to the view's queue runs the update on the UI thread, whichever thread calls this.
     */
    private void updateProgress(final int progress) {
        loadingProgress.post(new Runnable() {
            @Override
            public void run() {
                loadingProgress.setProgress(progress);
            }
        });
    }

    /**
     * The loading overlay and the play button are never shown together: one is VISIBLE while the
     * other is GONE.
     */
    private void setLoadingVisible(boolean flag) {
        loadingLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
        playGifButton.setVisibility(!flag ? View.VISIBLE : View.GONE);
    }

    /**
     * mkdir creates only the last folder of AppUtils.saveFolder; the file name is "gifanime_" plus
     * a timestamp name plus ".gif".
     */
    private void prepareOutputPath() {
        File folder = new File(AppUtils.saveFolder);
        if (!folder.exists()) {
            folder.mkdir();
        }
        outputPath = AppUtils.saveFolder + File.separator + "gifanime_"
                + AppUtils.getTimestampName() + ".gif";
    }

    /**
     * Values 4, 5 and 6 select text, asset and image stickers from editManager; any other value
     * returns null.
     */
    @Override
    public ArrayList<StickerItem> getImages(int which) {
        switch (which) {
            case 4:
                if (editManager != null)
                    return editManager.getTextStickers();
            case 5:
                if (editManager != null)
                    return editManager.getAssetStickers();
            case 6:
                if (editManager != null)
                    return editManager.getImageStickers();
            default:
                return null;
        }
    }

    /**
     * Loads an existing label's text, color, alpha and font into the editor and shows it; the
     * edited values come back through onLabelDone.
     */
    public void editLabel(LabelOverlay data) {
        labelManager.loadLabel(data.text, data.textColor, data.alpha,
                data.fontIndex);
        labelManager.setEditorVisible(true);
    }

    /**
     * Whether a sticker is currently being edited decides between changing it in place and adding
     * a new text sticker. The returned overlay is not used by onLabelDone.
     */
    private LabelOverlay addOrUpdateLabel(String text, int textColor, int alpha,
                                          int fontIndex) {
        if (editManager.hasEditingSticker()) {
            return editManager.updateTextSticker(text, textColor, alpha,
                    fontIndex);
        } else {
            return editManager.addTextSticker(text, textColor, alpha,
                    fontIndex);
        }
    }

    public void doAddMoreImage(View v) {
        // Free slots left under the frame limit: with a limit of 50 and 48 frames, remain is 2 and
        // the image picker allows at most 2 picks. At 0 or less a toast shows the limit.
        int remain = AppUtils.maxFrame - gifFrames.getFrameCount();
        if (remain <= 0) {
            Toast.makeText(this, String.format(getString(R.string.limit_exceeded), AppUtils.maxFrame), Toast.LENGTH_LONG).show();
            return;
        }
        // The request codes route the picks in onActivityResult: 1103 appends picked images as
        // frames, 1106 appends a GIF's frames.
        switch (v.getId()) {
            case R.id.add_image_manager:
                ImagePicker.pickImages(this, remain, 1103);
                break;
            case R.id.add_gif_manager:
                ImagePicker.pickGif(this, 1106);
                break;
        }
    }

    /**
     * Rewrites the resource configuration's locale from AppUtils.language in lower case; onCreate
     * calls it before setContentView so the layout is inflated with those strings.
     */
    public void applyLocale() {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(AppUtils.language.toLowerCase());
        res.updateConfiguration(conf, dm);
    }

    /**
     * Returns -1 for an empty store and 0 when no store exists yet.
     */
    @Override
    public int getLastFrameIndex() {
        return gifFrames != null ? gifFrames.getFrameCount() - 1 : 0;
    }

    @Override
    public int getCurrentFrameIndex() {
        return gifFrames != null ? gifFrames.getCurrentIndex() : 0;
    }

    @Override
    public int getSpeedProgress() {
        // The speed slider gets 1000 minus the first frame's delay, capped at 950: a delay of 100
        // gives 900, a delay of 20 gives 980, cut to 950. 50 stands in until a first frame exists.
        return Math.min(950, 1000 - (gifFrames != null && gifFrames.getFrameCount() > 0 ? gifFrames
                .getDelay(0) : 50));
    }

    @Override
    public int getSelectedFrame() {
        return editManager != null ? editManager.getFrameIndex() : 0;
    }

    @Override
    public int getSelectedEffect() {
        return gifImageView != null ? gifImageView.getEffect() : 0;
    }

    /**
     * Defaults to 1, the value the forward button sets; SaveTask reads the same loop mode to
     * decide whether frames are mirrored.
     */
    @Override
    public int getLoopMode() {
        return gifPlayer != null ? gifPlayer.getLoopMode() : 1;
    }

    /**
     * createFrameListener must run before initControllers, which hands frameListener to
     * MaskManager.
     */
    private void initViews() {
        createFrameListener();
        gifImageView = (GLImageView) findViewById(R.id.gif_imageview);
        loadingLayout = findViewById(R.id.loading_progress_layout);
        loadingProgress = (DonutProgress) findViewById(R.id.loading_progress);

        playGifButton = (ImageView) findViewById(R.id.btn_play_gif);

        optionsDialog = new ShareUploadDialog(this);
        shareUploader = new ShareManager(this);
        savingDialog = new CustomProgressDialog(this);
        initControllers();
    }

    private void initControllers() {
        // Sticker picks from either tab go straight to editManager, which initControllers assigns
        // just below; the listener only runs on a later user selection.
        stickerManager = new StickerTabController(this, getSupportFragmentManager());
        stickerManager.setStickerListener(new StickerTabController.OnStickerSelectedListener() {
            @Override
            public void onAssetStickerSelected(String asset) {
                editManager.addAssetSticker(asset);
            }

            @Override
            public void onGifStickerSelected(String path) {
                editManager.addGifSticker(path);
            }
        });

        // Mask view -------------------------------------------------------------
        maskContentView = (WatermarkContentView) findViewById(R.id.mask_content_view);
        // Stickers, labels and frames are drawn on maskContentView; renderMask later turns this
        // layer into the overlay bitmap that SaveTask draws on every frame.
        editManager = new MaskManager(this, maskContentView, frameListener);

        //------------------------------------------------------------------------

        labelManager = new LabelEditor(this,
                new LabelEditor.LabelEditorListener() {
                    // Every finished label goes through addOrUpdateLabel, so it either replaces
                    // the sticker being edited or adds a new one.
                    @Override
                    public void onLabelDone(String text, int textColor,
                                            int alpha, int fontIndex) {
                        addOrUpdateLabel(text, textColor, alpha, fontIndex);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The encoder is initialized once here, before any SaveTask can create a GifEncoder.
        GifEncoder.init(this);
        // Another app's share may be the first start of this process: settings and folders
        // are loaded as MainActivity does.
        if (getIntent().getAction() != null)
            AppUtils.init(this);

        // requestWindowFeature has to be called before setContentView, or the Android framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        applyLocale();
        // The layout must be inflated before initViews looks up its views.
        setContentView(R.layout.activity_gif_editor);
        initViews();
        // setup optional ui
        if (AdManager.getInstance(this).adsEnabled) {
            bannerAdView = (AdView) findViewById(R.id.bannerAdView);
            AdManager.getInstance(this).loadBannerAd(bannerAdView);
        } else {
            findViewById(R.id.layout_addView).setVisibility(View.GONE);
        }

        // create image frame manager
        gifFrames = new FrameStore(frameListener);

        // create gif player
        gifPlayer = new GifPlayer(gifImageView, frameListener);
        // The player reads from the same store that the loader fills, so frames appear as they are
        // decoded.
        gifPlayer.setFrames(gifFrames);

        // Created before handleIntent, which calls one of its setup methods to choose the task.
        imageLoader = new GifCreator(this);

        adjustmentController = new CropAdjustPanel(this);

        removeBgController = new RemoveBgController(this);

        imageStrip = new ImageManager(this);

        // The bottom panel gets the store and the shared callback; its frame and speed values come
        // back through the EditorHost getters.
        effectPanel = new BottomTabsController(
                this,
                getSupportFragmentManager(), frameListener, gifFrames);

        // handleIntent only configures the loader's task; startLoading then attaches the listener
        // and runs it. startLoading is reached even on paths that called failAndFinish.
        handleIntent(getIntent());

        startLoading();
    }

    /**
     * Handles clicks on the editor's controls; ignored while frames are loading.
     *
     * @param view
     */
    public void onClickGifActivity(View view) {
        // While frames are decoding every click is dropped, so no edit can touch a store that is
        // still filling.
        if (imageLoader != null && imageLoader.isRunning()) {
            return;
        }
        switch (view.getId()) {
            // Loop mode 1 plays and saves frames forward only; mode 2 plays forward then backward,
            // and SaveTask mirrors the frames to match.
            case R.id.btn_forward_mode:
                if (gifPlayer != null)
                    gifPlayer.setLoopMode(1);
                break;
            case R.id.btn_repeat_mode:
                if (gifPlayer != null)
                    gifPlayer.setLoopMode(2);
                break;
            // Both save and share go through the size dialog first, then run SaveTask with the
            // chosen action.
            case R.id.btn_save:
                saveWithSizeChoice(ACTION_SAVE);
                break;
            case R.id.btn_share:
                showShareDialog();
                break;
            case R.id.btn_add_label:
                AdManager.getInstance(this).showInterstitialIfDue(null);
                // A new label ends an edit left open with Back, so its text is not written there.
                editManager.updateTextSticker(null, 0, 0, 0);
                // The editor's fields are cleared before it opens; opening the label panel pauses
                // playback and the image sticker tab is closed.
                labelManager.reset();
                toggleLabelPanel(true);
                toggleImageStickerPanel(false);
                break;
            case R.id.btn_manager_images:
                AdManager.getInstance(this).showInterstitialIfDue(null);
                toggleManagerPanel(true);
                break;
            // Playback pauses first so the crop panel works on a still frame; it receives the
            // current preview with true, while remove-bg below gets it with false.
            case R.id.btn_adjustment:
                AdManager.getInstance(this).showInterstitialIfDue(null);
                pausePlayback();
                adjustmentController.setBitmap(gifFrames.getCurrentPreview(true));
                adjustmentController.setPanelVisible(true);
                break;
            case R.id.btn_remove_bg:
                pausePlayback();
                removeBgController.setSourceBitmap(gifFrames.getCurrentPreview(false));
                removeBgController.setPanelVisible(true);
                break;
            case R.id.btn_play_gif:
                togglePlayPause();
                break;
            // Tapping the image flips the play button's visibility; both directions also close the
            // label and sticker panels.
            case R.id.gif_imageview:
                toggleControls();
                break;
            case R.id.btn_help:
                pausePlayback();
                break;
            case R.id.action_bar_return:
                onBackPressed();
                break;
            // Applying the crop writes the rectangle, flips and rotation into the store, then
            // tells the mask the new size so stickers match, redraws the current frame and hides
            // the panel.
            case R.id.adjustment_btn_apply:
                AdManager.getInstance(this).showInterstitialIfDue(null);
                gifFrames.setAdjustment(adjustmentController.getFinalRect(),
                        adjustmentController.getFlipHorizontal(),
                        adjustmentController.getFlipVertical(),
                        adjustmentController.getRotate());
                editManager.onSizeInvalidated(gifFrames.getWidth(),
                        gifFrames.getHeight());
                gifPlayer.showCurrentFrame();
                adjustmentController.setPanelVisible(false);
                break;
            // Only when the mask accepts another sticker; one picked image returns as request
            // 1104, and a picked GIF returns as 1105 below.
            case R.id.sub_btn_add_image:
                if (editManager != null && editManager.canAddSticker())
                    ImagePicker.pickImages(this, 1, 1104);
                break;
            case R.id.sub_btn_add_gif:
                if (editManager != null && editManager.canAddSticker())
                    ImagePicker.pickGif(this, 1105);
                break;
            case R.id.remove_bg_cancel:
                finishRemoveBg(false);
                break;
            case R.id.remove_bg_apply:
                finishRemoveBg(true);
                break;
            case R.id.sub_btn_add_image_sticker:
                AdManager.getInstance(this).showInterstitialIfDue(null);
                toggleImageStickerPanel(true);
                break;
            case R.id.sub_btn_add_gif_sticker:
                AdManager.getInstance(this).showInterstitialIfDue(null);
                toggleGifStickerPanel(true);
                break;
            case R.id.btn_hide_manager:
                AdManager.getInstance(this).showInterstitialIfDue(null);
                toggleManagerPanel(false);
                break;
            case R.id.add_image_manager:
            case R.id.add_gif_manager:
                doAddMoreImage(view);
                break;
            // Buttons that belong to panels have no case of their own: the first visible panel,
            // checked in this fixed order, gets the click; otherwise a supported effect id sets
            // the GL effect, and any other view is treated as a frame selection in the mask.
            default:
                if (labelManager != null && labelManager.isVisible()) {
                    labelManager.onClick(view);
                } else if (stickerManager != null && stickerManager.isStickerTabVisible()) {
                    stickerManager.onStickerClick(view);
                } else if (stickerManager != null && stickerManager.isGifStickerTabVisible()) {
                    stickerManager.onGifStickerClick(view);
                } else if (adjustmentController != null && adjustmentController.isPanelVisible()) {
                    adjustmentController.onClick(view);
                } else if (removeBgController != null && removeBgController.isPanelVisible()) {
                    removeBgController.onClick(view);
                } else if (EffectCatalog.isSupported(view.getId())) {
                    gifImageView.setEffect(view.getId());
                } else {
                    if (editManager != null) {
                        editManager.onFrameSelected(view);
                    }
                }
                break;
        }
    }

    public void showShareDialog() {
        optionsDialog.showWithListener(new DialogFactory.OnDialogActionListener() {
            @Override
            public void onAction(int which) {
                // The chosen target is kept until the encode ends, because the share needs the
                // written file.
                shareTarget = which;
                saveWithSizeChoice(ACTION_SHARE);
            }
        });
    }

    /**
     * Back closes the topmost open panel in a fixed order, and only when none is open does it ask
     * about unsaved changes.
     */
    @Override
    public void onBackPressed() {
        // Back is ignored while frames are loading, just as clicks are.
        if (imageLoader != null && imageLoader.isRunning()) {
            return;
        }
        if (adjustmentController.isPanelVisible()) {
            adjustmentController.cancel();
        } else if (removeBgController.isPanelVisible()) {
            finishRemoveBg(false);
        } else if (labelManager.isVisible()) {
            toggleLabelPanel(false);
        } else if (stickerManager.isStickerTabVisible()) {
            toggleImageStickerPanel(false);
        } else if (stickerManager.isGifStickerTabVisible()) {
            toggleGifStickerPanel(false);
        } else if (imageStrip.isPanelVisible()) {
            toggleManagerPanel(false);
        } else {
            // The listener reads exitDialog, which holds the shown dialog by the time a button can
            // be tapped. which 3 saves with ACTION_SAVE, so a successful save finishes; 2 finishes
            // without saving; any other value only dismisses.
            exitDialog = DialogFactory.showCustomDialog(this, null,
                    getString(R.string.save_change_before_back), getString(R.string.cancel), getString(R.string.back), getString(R.string.save),
                    true, new DialogFactory.OnDialogActionListener() {
                        @Override
                        public void onAction(int which) {
                            exitDialog.dismiss();
                            if (which == 3) {
                                saveWithSizeChoice(ACTION_SAVE);
                            } else if (which == 2) {
                                GifActivity.this.finish();
                            }
                        }
                    });
        }
    }

    /**
     * Apply writes the controller's mask pixels into the frames; cancel clears the controller's
     * state. Both redraw the current frame and hide the panel.
     */
    private void finishRemoveBg(boolean apply) {
        if (apply) {
            gifFrames.setPixelData(removeBgController.getMaskPixels());
        } else {
            removeBgController.clearAll();
        }
        gifPlayer.showCurrentFrame();
        removeBgController.setPanelVisible(false);
    }

    /**
     * Showing pauses playback; hiding leaves it paused. Visibility changes only when it differs
     * from the request, and the panel toggles below follow the same pattern.
     */
    private void toggleGifStickerPanel(boolean show) {
        if (show)
            pausePlayback();
        if (stickerManager.isGifStickerTabVisible() != show) {
            stickerManager.setGifStickerTabVisible(show);
        }
    }

    /**
     * Sticker editing ends before play starts, so the mask shows its playback state; the button
     * then shows the pause icon.
     */
    private void startPlayback() {
        editManager.endEditing();
        gifPlayer.play();
        playGifButton.setImageDrawable(getResources().getDrawable(
                R.drawable.ic_btn_pause));
    }

    /**
     * The reverse of startPlayback: sticker editing starts, the player stops and the button shows
     * the play icon.
     */
    private void pausePlayback() {
        editManager.startEditing();
        gifPlayer.stop();
        playGifButton.setImageDrawable(getResources().getDrawable(
                R.drawable.ic_btn_play));
    }

    /**
     * Only the play button's visibility differs from hideControls; both close the label and
     * sticker panels.
     */
    private void showControls() {
        playGifButton.setVisibility(View.VISIBLE);
        toggleLabelPanel(false);
        toggleImageStickerPanel(false);
        toggleGifStickerPanel(false);
    }

    private void hideControls() {
        playGifButton.setVisibility(View.GONE);
        toggleLabelPanel(false);
        toggleImageStickerPanel(false);
        toggleGifStickerPanel(false);
    }

    private void toggleControls() {
        if (playGifButton.getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            showControls();
        }
    }

    /**
     * Opening the thumbnail strip pauses playback; its visibility change is animated.
     */
    private void toggleManagerPanel(boolean show) {
        if (show)
            pausePlayback();

        if (imageStrip.isPanelVisible() != show) {
            imageStrip.setVisibleAnimated(show);
        }
    }

    private void togglePlayPause() {
        if (gifPlayer.isPlaying()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    private void toggleLabelPanel(boolean show) {
        if (show)
            pausePlayback();
        if (labelManager.isVisible() != show) {
            labelManager.setEditorVisible(show);
        }
    }

    private void toggleImageStickerPanel(boolean show) {
        if (show)
            pausePlayback();
        if (stickerManager.isStickerTabVisible() != show) {
            stickerManager.setStickerTabVisible(show);
        }
    }

    /**
     * Every result first reaches shareUploader. Request 1108 only shows an interstitial and the
     * login code is handed back to shareUploader; all other codes are picker results, handled only
     * when RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        shareUploader.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1108)
            AdManager.getInstance(this).showInterstitialIfDue(null);
        else if (requestCode == ShareManager.LOGIN_REQUEST_CODE) {
            shareUploader.onLoginResult(resultCode);
        } else {
            if (resultCode == RESULT_OK) {
                // On RESULT_OK the intent is read without a null check, and every picker result
                // carries its picks in the "images" extra.
                ArrayList<ImageItem> images = data.getParcelableArrayListExtra("images");
                // Shared by the listeners below: onFrame collects the added entries and onFinished
                // puts their thumbnails into the strip in the same order.
                final ArrayList<FrameEntry> addedFrames = new ArrayList<FrameEntry>();
                switch (requestCode) {
                    case 1103:
                        // Appended images are loaded as mode 254 at the store's current size,
                        // replacing the listener used for the first load; onSize is empty because
                        // the size is already fixed.
                        imageLoader.setupSizedImagesTask(254,
                                images, gifFrames.getWidth(), gifFrames.getHeight());
                        imageLoader
                                .setListener(new GifCreator.ProgressListener() {
                                    @Override
                                    public void onSize(int w, int h) {
                                    }

                                    @Override
                                    public void onStart() {
                                        loadingProgress.setLoading(true);
                                        setLoadingVisible(true);
                                        imageStrip.setLocked(true);
                                    }

                                    @Override
                                    public void onFrame(Bitmap bmp, int delay,
                                                        int progress) {
                                        if (bmp != null && bmp.getWidth() > 0
                                                && bmp.getHeight() > 0) {
                                            // Each new frame is fitted to the store and gets frame
                                            // 0's delay, so additions match the timing of the
                                            // existing GIF.
                                            FrameEntry entry = gifFrames.addFittedFrame(bmp,
                                                    gifFrames.getDelay(0));
                                            addedFrames.add(entry);
                                            if (progress != -1)
                                                updateProgress(progress);
                                        }
                                    }

                                    @Override
                                    public void onFinished(Boolean isDone) {
                                        // isDone is not checked here: whatever frames were added
                                        // stay, and the strip is unlocked either way.
                                        for (FrameEntry item : addedFrames) {
                                            imageStrip.addImage(item
                                                    .thumbnail);
                                        }
                                        imageStrip.layoutButtons();
                                        imageStrip.setLocked(false);
                                        setLoadingVisible(false);
                                    }
                                });
                        imageLoader.execute();
                        break;
                    // A single picked image is decoded into one bitmap; the callback adds it as a
                    // sticker, unlocks the strip and hides the loading overlay.
                    case 1104:
                        imageLoader.setSingleImageTask(images);
                        loadingProgress.setLoading(true);
                        setLoadingVisible(true);
                        imageLoader.setCallback(new GifCreator.BitmapCallback() {
                            @Override
                            public void onBitmapReady(Bitmap bitmap) {
                                editManager.addBitmapSticker(bitmap);
                                imageStrip.setLocked(false);
                                setLoadingVisible(false);
                            }
                        });
                        imageLoader.execute();
                        break;
                    // A picked GIF becomes a GIF sticker from the first picked path; an empty list
                    // does nothing.
                    case 1105:
                        if (images.size() > 0) {
                            editManager.addGifFromFile(images
                                    .get(0).path);
                        }
                        break;
                    // Appends a picked GIF's frames through the same flow as 1103, decoded as mode
                    // 251 and fitted with frame 0's delay.
                    case 1106:
                        if (images.size() > 0) {
                            imageLoader.setupGifTask(251,
                                    images.get(0).path);
                            imageLoader
                                    .setListener(new GifCreator.ProgressListener() {
                                        @Override
                                        public void onSize(int w, int h) {
                                        }

                                        @Override
                                        public void onStart() {
                                            loadingProgress
                                                    .setLoading(true);
                                            setLoadingVisible(true);
                                            imageStrip.setLocked(true);
                                        }

                                        @Override
                                        public void onFrame(Bitmap bmp, int delay,
                                                            int progress) {
                                            if (bmp != null
                                                    && bmp.getWidth() > 0
                                                    && bmp.getHeight() > 0) {
                                                FrameEntry entry = gifFrames.addFittedFrame(bmp,
                                                        gifFrames
                                                                .getDelay(0));
                                                addedFrames.add(entry);
                                                if (progress != -1)
                                                    updateProgress(progress);
                                            }
                                        }

                                        @Override
                                        public void onFinished(Boolean isDone) {
                                            for (FrameEntry item : addedFrames) {
                                                imageStrip
                                                        .addImage(item.thumbnail);
                                            }
                                            imageStrip
                                                    .layoutButtons();
                                            imageStrip.setLocked(false);
                                            setLoadingVisible(false);
                                        }
                                    });
                            imageLoader.execute();
                        }
                        break;
                }

            }
        }
    }

    /**
     * Pauses first so the player is not drawing while the dialog is open; the dialog starts from
     * the store's size, and its chosen width, height and quality go to a new SaveTask.
     */
    private void saveWithSizeChoice(final int action) {
        pausePlayback();
        DialogFactory.showSaveOptionDialog(this, gifFrames.getWidth(), gifFrames.getHeight(),
                new DialogFactory.OnSaveOptionListener() {
                    @Override
                    public void onSave(int width, int height, int quality) {
                        new SaveTask(action, width, height, quality).execute();
                    }
                });
    }

    /**
     * Events that the frame store, player, mask and bottom panel report back to the activity; one
     * instance is built in createFrameListener and shared by all four.
     */
    public interface EditorCallback {
        void onPlaybackPositionChanged(int pos);

        void onScrubStart();

        void onFrameCountChanged(int frameCount);

        void onScrubEnd();

        void onDurationChanged(int newValue);

        void onFramePlayed(int frameIndex);

        void onFrameSeeked(int frameIndex);

        void onRangeThumbMoved(int frameIndex);
    }

    /**
     * onPreExecute, onProgressUpdate and onPostExecute run on the UI thread and doInBackground on
     * a worker thread, as AsyncTask defines. The pre step computes endIndex and creates the wake
     * lock that the background step depends on.
     */
    class SaveTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * True only when the dialog gave a positive width and height; composited frames are then
         * resized with createScaledBitmap without filtering.
         */
        private boolean scaled = false;
        private int outWidth;
        private int outHeight;
        /**
         * Captured in the constructor, so changing the effect while saving does not affect the
         * file.
         */
        private int effectId = EffectCatalog.EFFECT_NONE;
        /**
         * Both stay null when no effect is chosen; releaseEffect checks for that.
         */
        private EffectRenderer effectRenderer;
        private EffectShader effectShader;
        private long startTime;
        private int quality;
        /**
         * Last value of the encode loop counter, set in onPreExecute from the frame count and loop
         * mode.
         */
        private int endIndex;

        /**
         * Created in onPreExecute, acquired at the start of doInBackground and released at its end
         * if still held.
         */
        PowerManager.WakeLock wakeLock;
        private int action;

        public SaveTask(int action, int w, int h, int quality) {
            this.action = action;
            this.quality = quality;
            // A width or height of 0 or less means the store's own size, with no scaling.
            if (w > 0 && h > 0) {
                outWidth = w;
                outHeight = h;
                scaled = true;
            } else {
                outWidth = gifFrames.getWidth();
                outHeight = gifFrames.getHeight();
                scaled = false;
            }
            this.effectId = gifImageView.getEffect();
        }

        private void prepareEffect() {
            if (effectId != EffectCatalog.EFFECT_NONE) {
                effectShader = new EffectShader(effectId);
                // The renderer works at the store's size; scaling to the output size happens after
                // the frame is drawn.
                effectRenderer = new EffectRenderer(gifFrames.getWidth(), gifFrames.getHeight());
                effectRenderer.setShader(effectShader);
            }
        }

        private void releaseEffect() {
            if (effectRenderer != null) {
                effectRenderer.release();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Keeps the screen on for the whole encode, since the wake lock is
            // SCREEN_BRIGHT_WAKE_LOCK.
            wakeLock.acquire();
            GifEncoder enc = new GifEncoder();
            boolean isSaved = false;

            // This is read before endEditing and applyCurrentFrame below change the editing state.
            boolean hasModifyEdit = editManager.hasModifiedStickers();

            // Editing ends and frame 0 is set before the mask is rendered, so the mask
            // reflects the non-editing state.
            editManager.endEditing();
            editManager.applyCurrentFrame(0);
            editManager.refreshStickers();

            // A null mask sends the encode down the branch without overlay compositing below.
            Bitmap overlayBitmap = editManager.renderMask();
            Bitmap bmp = null;
            prepareEffect();
            // in repeat mode the frames are written forward and then backward, up to the endIndex
            // that onPreExecute set.
            // With 5 frames, medium is 4 and repeat mode gives endIndex 7, so i = 0..7 writes
            // indices 0,1,2,3,4,3,2,1 and the loop goes on at 0, as the player shows it. In loop
            // mode 1, endIndex equals medium, so index always equals i.
            int medium = gifFrames.getFrameCount() - 1;
            try {
                // A FileNotFoundException from here skips the rest of the encode and ends as a
                // failed save.
                enc.open(GifActivity.this, outWidth, outHeight, outputPath);
                enc.setRepeat(0);
                enc.setQuality(quality);

                if (overlayBitmap != null) {
                    // The transparency value depends on both the mask having no frame and the
                    // store holding transparent frames; either condition failing gives -1.
                    enc.setTransparent(!editManager.hasFrame() && gifFrames.hasTransparentFrames() ? 0
                            : -1);
                    Paint paint = new Paint();
                    paint.setXfermode(new PorterDuffXfermode(
                            PorterDuff.Mode.DST_OVER));
                    // One full-size ARGB bitmap is reused as the canvas target for every frame.
                    Bitmap bitmapResult = Bitmap.createBitmap(
                            gifFrames.getWidth(), gifFrames.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmapResult);
                    for (int i = 0; i <= endIndex; i++) {
                        // Mirror step. Once i passes medium, the index walks back from the end as
                        // 2 * medium - i.
                        int index = i > medium ? (medium * 2 - i) : i;
                        Bitmap temp = null;
                        // With an effect, the frame's raw pixels go through the shader and the
                        // renderer draws the result; without one, the store's cropped preview of
                        // that index is used.
                        if (effectId != EffectCatalog.EFFECT_NONE) {
                            effectShader.apply(gifFrames.loadPixels(index),
                                    gifFrames.getWidth(), gifFrames.getHeight());
                            temp = effectRenderer.render();
                        } else {
                            temp = gifFrames.renderCropPreview(index);
                        }

                        if (temp != null) {
                            // Stickers that change over time need a fresh mask, built for this
                            // index before the frame is drawn. Without modifications, the one mask
                            // rendered before the loop serves every frame.
                            if (hasModifyEdit) {
                                editManager.refreshCurrentFrame(index);
                                overlayBitmap = editManager.renderMask();
                            }
                            // Clearing is needed because the canvas bitmap is reused; without it,
                            // pixels of the previous frame would show through transparent areas of
                            // the next one.
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            canvas.drawBitmap(temp, 0, 0, null);
                            canvas.drawBitmap(overlayBitmap, 0, 0, null);

                            // Unscaled output encodes the composite directly; scaled output
                            // creates a new bitmap at the chosen size for each frame.
                            if (!scaled) {
                                isSaved = enc.addFrame(bitmapResult,
                                        gifFrames.getDelay(index));
                            } else {
                                bmp = Bitmap.createScaledBitmap(bitmapResult,
                                        outWidth, outHeight, false);
                                isSaved = enc.addFrame(bmp,
                                        gifFrames.getDelay(index));
                            }
                            // The counter i, not the mirrored index, is published, so the bar only
                            // moves forward.
                            publishProgress(i);
                            // A frame that fails fails the save.
                            if (!isSaved)
                                break;
                        }
                    }
                    // The mask is recycled only after the last frame, since unmodified stickers
                    // reuse it for every frame.
                    if (!overlayBitmap.isRecycled())
                        overlayBitmap.recycle();
                } else {
                    // Without a mask, transparency depends only on the frames.
                    enc.setTransparent(gifFrames.hasTransparentFrames() ? 0
                            : -1);
                    for (int i = 0; i <= endIndex; i++) {
                        int index = i > medium ? (medium * 2 - i) : i;
                        // With no scaling and no effect, the stored pixels go straight to the
                        // encoder with no bitmap drawn.
                        if (!scaled && effectId == EffectCatalog.EFFECT_NONE) {
                            isSaved = enc.addPixelFrame(gifFrames.loadPixels(index),
                                    gifFrames.getDelay(index));
                        } else {
                            Bitmap temp = null;
                            if (effectId != EffectCatalog.EFFECT_NONE) {
                                effectShader.apply(gifFrames.loadPixels(index),
                                        gifFrames.getWidth(), gifFrames.getHeight());
                                temp = effectRenderer.render();
                            } else {
                                temp = gifFrames.renderCropPreview(index);
                            }
                            if (scaled) {
                                bmp = Bitmap.createScaledBitmap(temp, outWidth, outHeight, false);
                                isSaved = enc.addFrame(bmp, gifFrames.getDelay(index));
                            } else {
                                isSaved = enc.addFrame(temp, gifFrames.getDelay(index));
                            }
                        }
                        publishProgress(i);
                        if (!isSaved)
                            break;
                    }
                }
                // Frees the last scaled bitmap made in either loop.
                if (bmp != null && !bmp.isRecycled())
                    bmp.recycle();
                // close() runs only when no exception was thrown.
                enc.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                isSaved = false;
            }
            // The effect renderer is released whether or not the encode succeeded.
            releaseEffect();

            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            // The file is added to the media store only on the first success; later saves
            // overwrite the same path.
            if (isSaved && !savedOnce) {
                AppUtils.addGifToMediaStore(GifActivity.this, getContentResolver(), outputPath,
                        AppUtils.getFileName(outputPath), "Maple Apps");
                savedOnce = true;
            }

            return isSaved;
        }

        // Reports the result, then finishes, shares or resumes playback
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Logger.logDebug("dev.log", "Time save = " + (System.currentTimeMillis() - startTime));
            // The dismiss is guarded because the dialog's window may no longer be attached when
            // the task ends, which makes Android throw IllegalArgumentException.
            try {
                savingDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Success shows the file name and sets RESULT_OK; a failure keeps the editor open with
            // the decode_fail toast.
            if (result) {
                Toast.makeText(
                        GifActivity.this,
                        getResources().getString(R.string.save_success)
                                + " : " + AppUtils.getFileName(outputPath),
                        Toast.LENGTH_LONG).show();
                GifActivity.this.setResult(RESULT_OK);
                // Save closes the editor and share sends the written file to the target chosen
                // earlier.
                if (action == ACTION_SAVE) {
                    GifActivity.this.finish();
                } else if (action == ACTION_SHARE) {
                    shareUploader.share(shareTarget, outputPath);
                } else {
                    startPlayback();
                }
            } else {
                Toast.makeText(GifActivity.this,
                        getResources().getString(R.string.decode_fail),
                        Toast.LENGTH_LONG).show();
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // With 5 frames, loop mode 1 gives endIndex 4 and repeat mode gives (5 - 1) * 2 - 1 =
            // 7; with 1 frame, repeat mode gives max(-1, 0) = 0. The dialog's max matches the
            // final i that doInBackground publishes.
            pausePlayback();
            startTime = System.currentTimeMillis();
            // The last step of doInBackground's loops is the maximum, so the last published i
            // fills the bar. The dialog stays indeterminate until the first progress update.
            endIndex = gifPlayer.getLoopMode() == 1 ? gifFrames
                    .getFrameCount() - 1 : Math.max((gifFrames.getFrameCount() - 1) * 2 - 1, 0);
            savingDialog.setMax(endIndex);
            savingDialog.setMessage(getString(R.string.saving));
            // Stays indeterminate until onProgressUpdate first reports a frame.
            savingDialog.setIndeterminate(true);
            savingDialog.setCancelable(false);
            savingDialog.show();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Created here on the UI thread and acquired in doInBackground.
            this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GIF_LOCK");
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            savingDialog.setProgress(progress[0]);
            // Each update sets the bar to the published counter and turns off the indeterminate
            // state.
            savingDialog.setIndeterminate(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees Glide's memory cache, then the bitmaps held by remove-bg, stickers, the strip, the
        // player and the frame store.
        Glide.get(this).clearMemory();
        if (savingDialog != null && savingDialog.isShowing())
            savingDialog.dismiss();
        removeBgController.release();
        editManager.releaseBitmaps();
        imageStrip.destroy();
        gifPlayer.stopAndClear();
        gifFrames.reset();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Remove listener when pause screen
        if (effectPanel != null)
            effectPanel.stopListening();
        // Open dialogs are dismissed so none stays tied to a paused activity.
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
        if (optionsDialog != null && optionsDialog.isShowing()) {
            optionsDialog.dismiss();
        }
        // Stops the player directly rather than through pausePlayback, so the mask's editing state
        // is left as it was.
        if (gifPlayer.isPlaying()) {
            gifPlayer.stop();
            playGifButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_btn_play));
        }
        if (bannerAdView != null)
            bannerAdView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (effectPanel != null)
            effectPanel.startListening();
        // Only an INVISIBLE button is shown again; a button made GONE by toggleControls or loading
        // stays hidden.
        if (playGifButton.getVisibility() == View.INVISIBLE)
            playGifButton.setVisibility(View.VISIBLE);
        if (bannerAdView != null)
            bannerAdView.resume();
    }
}
