/*
 * Runs the app's main screen, and only builds it once storage access is granted. onCreate asks for
 * that access and calls setupViews at once if it is already held. Otherwise setup happens later,
 * from onRequestPermissionsResult or from onResume after the user returns from system settings,
 * and permissionsGranted records whether setup may run. Choices in the create dialog start
 * pickers, the camera, screen capture or link downloads. Their results come back through
 * onActivityResult, which routes each request code to the video picker, the GIF editor or an ad.
 * Most fields stay null until setupViews runs, so lifecycle callbacks check them first.
 */
package com.pelteto.gifmaker.gifcreator.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.pelratra.studio.gifmaker.encoder.GifEncoder;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.loader.MediaLoader;
import com.pelteto.gifmaker.gifcreator.detail.DetailController;
import com.pelteto.gifmaker.gifcreator.main.MainGifController;
import com.pelteto.gifmaker.gifcreator.util.AdEventHub;
import com.pelteto.gifmaker.gifcreator.util.AdManager;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.FilePathUtils;
import com.pelteto.gifmaker.gifcreator.util.ImagePicker;
import com.pelteto.gifmaker.gifcreator.util.Logger;
import com.pelteto.gifmaker.gifcreator.util.RateAppManager;
import com.pelteto.gifmaker.gifcreator.message.InstanceIDService;
import com.pelteto.gifmaker.gifcreator.recorder.RecorderService;
import com.pelteto.gifmaker.gifcreator.recorder.ScreenCapture;
import com.pelteto.gifmaker.gifcreator.view.DialogFactory;
import com.pelteto.gifmaker.gifcreator.view.dialog.CreateNewDialog;
import com.pelteto.gifmaker.gifcreator.view.dialog.InputLinkDialog;
import com.pelteto.gifmaker.gifcreator.view.dialog.ShareUploadDialog;
import com.pelteto.gifmaker.gifcreator.shareupload.ShareManager;
import com.pelteto.gifmaker.gifcreator.billing.PromotionCodeManager;
import com.pelteto.gifmaker.gifcreator.billing.buyuser.BuyUserTracker;
import com.pelteto.gifmaker.gifcreator.alarms.AlarmScheduler;
import com.pelteto.gifmaker.gifcreator.download.DownloadCallback;
import com.pelteto.gifmaker.gifcreator.download.GifDownloadTask;
import com.pelteto.gifmaker.gifcreator.download.VideoDownloadTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private DetailController detailController;
    private MainGifController mainGifController;
    private InputLinkDialog inputLinkDialog;
    private ShareUploadDialog shareUploadDialog;
    private CreateNewDialog createNewDialog;
    private Dialog deleteDialog;
    private AdView bannerAdView;
    private String language;

    private Dialog exitDialog;
    private ShareManager shareManager;
    private boolean permissionsGranted = false;
    private Dialog permissionDialog = null;

    /**
     * A null path, from a failed download or an unresolved file path, shows the decode-failure
     * toast instead of opening the picker. The picker runs under request 1107, and a RESULT_OK for
     * 1107 later shows an interstitial in onActivityResult.
     */
    private void openVideoPicker(String videoUrl) {
        if (videoUrl != null) {
            Intent intent = new Intent(this, VideoPicker.class);
            intent.putExtra("video_url", videoUrl);
            startActivityForResult(intent, 1107);
        } else {
            Toast.makeText(this, getString(R.string.decode_fail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The dialog is kept in a field so onResume can see that it is still showing and finish setup
     * once storage access has been granted from settings.
     */
    private void showPermissionDialog(boolean isStorage) {
        permissionDialog = AppUtils.createPermissionDialog(this, isStorage);
        permissionDialog.show();
    }

    /**
     * Receives the launch intent from setupViews and later intents from onNewIntent. A true
     * "notification" extra opens the create options and wins over any recorder URL. Otherwise a
     * "screen_recorder_url" extra goes straight to the video picker, and an intent with neither
     * extra does nothing.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;

        boolean notification = intent.getBooleanExtra("notification", false);
        if (notification) {
            showCreateOptions();
        } else {
            String recorderUrl = intent.getStringExtra("screen_recorder_url");
            if (recorderUrl != null) {
                openVideoPicker(intent.getStringExtra("screen_recorder_url"));
                return;
            }
        }
    }

    /**
     * A Firebase token is fetched and passed to InstanceIDService only when none is stored under
     * the preference key and the fetched token is non-empty. applyLocale comes last, and
     * setupViews calls this before setContentView, so the layout inflates under the applied
     * locale.
     */
    private void initApp() {
        String fireToken = AppUtils.getStringPref(this, "firebasse_token");
        if (TextUtils.isEmpty(fireToken)) {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            if (!TextUtils.isEmpty(refreshedToken)) {
                InstanceIDService.updateToken(this, refreshedToken);
            }
        }

        BuyUserTracker.reset();
        PromotionCodeManager.initialize();
        AlarmScheduler.scheduleDaily(this);

        AppUtils.init(this);
        applyLocale();
    }

    /**
     * Maps each create-dialog action code to a source. 250 picks a video, 252 picks up to
     * AppUtils.maxFrame images under request 1102, and 253 and 255 ask for a video or GIF link.
     * 256 opens the camera and 257 starts screen capture. Any other code does nothing.
     */
    private void showCreateOptions() {
        createNewDialog.showWithListener(new DialogFactory.OnDialogActionListener() {
            @Override
            public void onAction(int action) {
                switch (action) {
                    case 250:
                        ImagePicker.pickVideo(MainActivity.this);
                        break;
                    case 252:
                        ImagePicker.pickImages(MainActivity.this, AppUtils.maxFrame, 1102);
                        break;
                    case 253:
                        showVideoLinkInput();
                        break;
                    case 255:
                        showGifLinkInput();
                        break;
                    case 256:
                        // Must check camera permission
                        if (AppUtils.hasCameraPermission(MainActivity.this)) {
                            ImagePicker.openCamera(MainActivity.this);
                        } else {
                            // Without the permission the camera is not opened here;
                            // onRequestPermissionsResult opens it for request 102 if the user
                            // grants access.
                            requestCameraPermission();
                        }
                        break;
                    case 257:
                        if (AppUtils.canDrawOverlay(MainActivity.this)) {
                            ScreenCapture.start(MainActivity.this);
                        } else {
                            // ask for overlay permission
                            ImagePicker.requestOverlayPermission(MainActivity.this);
                        }
                        break;
                }
            }
        });
    }

    /**
     * The entered link is downloaded by GifDownloadTask, and the local result is opened in the
     * editor under 255, the same code the create dialog uses for GIF links.
     */
    private void showGifLinkInput() {
        inputLinkDialog.showLinkInput(new DialogFactory.OnShareListener() {
            @Override
            public void onShare(String link) {
                Logger.logDebug("dev.log", "doCreateFromGifLink = " + link);

                GifDownloadTask task = new GifDownloadTask(MainActivity.this, link, new DownloadCallback() {
                    @Override
                    public void onFinished(String gifUrl) {
                        detailController.openEditor(gifUrl, 255);
                    }
                });
                task.execute();
            }
        }, false);
    }

    /**
     * The downloaded file goes through openVideoPicker, so a null result shows the decode-failure
     * toast instead of opening the picker.
     */
    private void showVideoLinkInput() {
        inputLinkDialog.showLinkInput(new DialogFactory.OnShareListener() {
            @Override
            public void onShare(String link) {
                Logger.logInfo("doCreateFromVideoLink = " + link);

                VideoDownloadTask task = new VideoDownloadTask(MainActivity.this, link, new DownloadCallback() {
                    @Override
                    public void onFinished(String videoUrl) {
                        Logger.logInfo("onSuccess = " + videoUrl);
                        openVideoPicker(videoUrl);
                    }
                });
                task.execute();
            }
        }, true);
    }

    private void playCurrent() {
        detailController.playCurrent();
    }

    /**
     * The dialog is kept in deleteDialog so onPause and onDestroy can dismiss it. It closes on any
     * action. Only action 1 deletes the current item and asks the list controller to refresh so
     * the item leaves the list.
     */
    private void confirmDelete() {
        deleteDialog = DialogFactory.showCustomDialog(this, null, getString(R.string.are_you_sure_delete_this_item),
                getString(R.string.ok), getString(R.string.cancel), null, true, new DialogFactory.OnDialogActionListener() {
                    @Override
                    public void onAction(int action) {
                        deleteDialog.dismiss();
                        if (action == 1) {
                            detailController.deleteCurrent();
                            mainGifController.requestRefresh();
                        }
                    }
                });
    }

    /**
     * With preview enabled, the user picks a share target in the dialog and that action code goes
     * to the detail controller. Otherwise the current file path goes straight to the share
     * manager's default share.
     */
    private void shareCurrent() {
        if (detailController.isPreviewEnabled()) {
            shareUploadDialog.showWithListener(new DialogFactory.OnDialogActionListener() {
                @Override
                public void onAction(int action) {
                    detailController.shareCurrent(action);
                }
            });
        } else {
            shareManager.shareDefault(detailController.getCurrentPath());
        }
    }

    /**
     * Order matters here. initApp applies the locale before the layout is inflated. shareManager
     * exists before DetailController, which takes it, and detailController exists before
     * MainGifController, which takes it. handleIntent runs last because it can open
     * createNewDialog.
     */
    public void setupViews() {
        initApp();
        setContentView(R.layout.activity_main);
        MediaLoader.getInstance(this).setListener(null);

        // With ads disabled the banner container is hidden and bannerAdView stays null, which
        // onPause and onResume check for.
        if (AdManager.getInstance(this).adsEnabled) {
            bannerAdView = (AdView) findViewById(R.id.bannerAdView);
            AdManager.getInstance(this).loadBannerAd(bannerAdView);
        } else {
            findViewById(R.id.layout_addView).setVisibility(View.GONE);
        }

        inputLinkDialog = new InputLinkDialog(this);
        shareUploadDialog = new ShareUploadDialog(this);
        createNewDialog = new CreateNewDialog(this);
        shareManager = new ShareManager(this);

        detailController = new DetailController(this, getSupportFragmentManager(), shareManager);
        mainGifController = new MainGifController(this, getSupportFragmentManager(), detailController);

        configureRate();
        handleIntent(getIntent());
    }

    public void configureRate() {
        RateAppManager.setConfig(new RateAppManager.RateConfig(3, 20));
    }

    /**
     * Stores the applied language so onResume can compare it with AppUtils.language and restart
     * when it has changed. updateConfiguration changes the shared Resources configuration, so
     * later inflation uses the new locale.
     */
    public void applyLocale() {
        language = AppUtils.language;
        Locale locale = new Locale(language.toLowerCase());
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Collects whichever of write and read access is missing. permissionsGranted becomes true only
     * when both are already granted, and then nothing is requested. Missing permissions go to the
     * system request under code 101. The app's own storage dialog is shown instead only when
     * AppUtils.markPelteToShown returns true and the system would show no rationale for either
     * permission. Example: with write granted and read missing, only READ_EXTERNAL_STORAGE is
     * requested.
     */
    public void requestStoragePermissions() {
        int permissionWrite = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionRead = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionWrite != PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = false;
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionRead != PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = false;
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (permissionRead == PackageManager.PERMISSION_GRANTED &&
                permissionWrite == PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = true;
        }

        if (!listPermissionsNeeded.isEmpty()) {
            if (AppUtils.markPelteToShown(this)) {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                        !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionDialog(true);
                } else {
                    String[] list = new String[listPermissionsNeeded.size()];
                    listPermissionsNeeded.toArray(list);
                    requestPermissions(list, 101);
                }
            } else {
                String[] list = new String[listPermissionsNeeded.size()];
                listPermissionsNeeded.toArray(list);
                requestPermissions(list, 101);
            }
        }
    }

    /**
     * Follows the same pattern with request code 102. The app's camera dialog appears only when
     * AppUtils.markCameraShown returns true and the system would show no rationale. Otherwise the
     * system request runs, and a grant opens the camera in onRequestPermissionsResult.
     */
    public void requestCameraPermission() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        listPermissionsNeeded.add(Manifest.permission.CAMERA);

        if (AppUtils.markCameraShown(this)) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                String[] list = new String[listPermissionsNeeded.size()];
                listPermissionsNeeded.toArray(list);
                requestPermissions(list, 102);
            } else {
                showPermissionDialog(false);
            }
        } else {
            String[] list = new String[listPermissionsNeeded.size()];
            listPermissionsNeeded.toArray(list);
            requestPermissions(list, 102);
        }
    }

    public MainGifController getGifController() {
        return mainGifController;
    }

    /**
     * shareManager sees every result first. 1108 and 1110 are handled whatever the result code.
     * Other codes act only on RESULT_OK, so a cancelled picker does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        shareManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1108) {
            AdManager.getInstance(this).showInterstitialIfDue(null);
        } else if (requestCode == 1110) {
            // The overlay settings screen sets no result; the permission itself tells.
            if (AppUtils.canDrawOverlay(this)) ScreenCapture.start(this);
        } else if (resultCode == RESULT_OK) { // handle result
            switch (requestCode) {
                case 1102:
                    // The images picked for 1102 go to GifActivity under mode 252. Its request
                    // code 1107 means that coming back from the editor shows an interstitial.
                    Intent intent = new Intent(MainActivity.this, GifActivity.class);
                    intent.putExtra("mode", 252);
                    intent.putParcelableArrayListExtra("images", data.getParcelableArrayListExtra("images"));
                    startActivityForResult(intent, 1107);
                    break;
                case 4242:
                    ScreenCapture.handleResult(this, requestCode, resultCode, data);
                    break;
                case 1107:
                    AdManager.getInstance(this).showInterstitial(null);
                    break;
                case 1101:
                case 1109:
                    // Results for 1101 and 1109 carry a content URI, which is turned into a file
                    // path. A path that cannot be resolved ends in openVideoPicker's failure
                    // toast.
                    openVideoPicker(FilePathUtils.getFilePath(this, data.getData()));
                    break;
            }
        }

        // This check sits outside the chain above, so the login result is delivered in addition to
        // any branch that matched.
        if (requestCode == ShareManager.LOGIN_REQUEST_CODE) {
            shareManager.onLoginResult(resultCode);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back presses are handled in order of priority. An active delete selection is cleared first,
     * then an open detail view handles back. Only when neither applies does the exit dialog
     * appear, and it finishes the activity only for action 2.
     */
    @Override
    public void onBackPressed() {
        if (mainGifController.isDeleteBarShown()) {
            mainGifController.clearSelection();

        } else {
            if (detailController.isShowing()) {
                detailController.onBackPressed();
            } else {
                exitDialog = DialogFactory.showExitDialog(this, new DialogFactory.OnDialogActionListener() {
                    @Override
                    public void onAction(int action) {
                        if (action == 2) {
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Dispatches by view id. Most actions may show a due interstitial and pass a null listener, so
     * they run at once. Settings passes a listener instead, so the settings screen opens only when
     * the ad-closed callback fires.
     */
    public void onClickMain(View v) {
        Logger.logDebug("dev.log", "onClickMain " + v);

        switch (v.getId()) {
            case R.id.btn_new:
            case R.id.btn_new_icon:
                AdManager.getInstance(this).showInterstitialIfDue(null);
                showCreateOptions();
                break;

            case R.id.btn_setting:
                AdManager.getInstance(this).showInterstitialIfDue(new AdManager.AdClosedListener() {
                    @Override
                    public void onAdClosed() {
                        ImagePicker.openSettings(MainActivity.this);
                    }
                });
                break;

            case R.id.btn_snackbar_cancel:
            case R.id.btn_snackbar_delete:
                mainGifController.onActionClick(v);
                break;

            case R.id.btn_item_delete:
                AdManager.getInstance(this).showInterstitialIfDue(null);
                confirmDelete();
                break;

            case R.id.btn_item_edit:
                playCurrent();
                break;

            case R.id.btn_item_share:
                AdManager.getInstance(this).showInterstitialIfDue(null);
                shareCurrent();
                break;

            case R.id.action_bar_button_detail:
                AdManager.getInstance(this).showInterstitialIfDue(null);
                detailController.showInFolder();
                break;

            case R.id.action_bar_button_capture_image:
                AdEventHub.getInstance().notifyStateChanged(4121);
                break;

            case R.id.action_bar_return_main:
                detailController.onBackPressed();
                break;
            case R.id.btn_giphy_try_again:
                mainGifController.refreshItem(-1);
                break;
        }
    }

    /**
     * GifEncoder and the Facebook SDK are set up first. The window feature must be requested
     * before any content is set, and setContentView only happens later in setupViews. Where
     * runtime permissions are not required, access counts as granted and the screen is built at
     * once. Otherwise nothing is built until a grant arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GifEncoder.init(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Run-time permissions in Android 6.0 and above.
        if (AppUtils.requiresRuntimePermissions()) {
            requestStoragePermissions();
        } else {
            permissionsGranted = true;
        }

        if (permissionsGranted) {
            // Create views if permission granted
            setupViews();
        }
    }

    /**
     * Clears Glide's memory cache and the Giphy folder on every destroy. The video folder is kept
     * while RecorderService reports it is recording. Controllers and dialogs are null-checked
     * because setupViews may never have run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Glide.get(this).clearMemory();
        AppUtils.deleteGiphyFolder();
        if (!RecorderService.isRecording) {
            AppUtils.deleteVideoFolder();
        }

        if (mainGifController != null) {
            mainGifController.onDestroy();
        }
        if (detailController != null) {
            detailController.unregisterListener();
        }
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
        if (createNewDialog != null && createNewDialog.isShowing()) {
            createNewDialog.dismiss();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Only the delete and create dialogs are dismissed when the activity pauses; the exit dialog
     * is left as it is.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        if (createNewDialog != null && createNewDialog.isShowing()) {
            createNewDialog.dismiss();
        }
    }

    /**
     * For 101, granted stays true only if each requested permission has a matching granted result.
     * An empty permissions array, such as an interrupted request, leaves it false. Example:
     * permissions [WRITE, READ] with results [GRANTED, DENIED] break at i=1 with false, so the
     * activity finishes. For 102, a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 101) {
            boolean granted = false;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults.length > i && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                } else {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                permissionsGranted = true;
                setupViews();
            } else {
                permissionsGranted = false;
                finish();
            }
        } else if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ImagePicker.openCamera(this);
            }
        }
    }

    /**
     * Returning from system settings with storage now granted while the storage permission dialog
     * is up completes setup here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!permissionsGranted && permissionDialog != null && permissionDialog.isShowing() && AppUtils.hasStoragePermission(this)) {
            permissionDialog.dismiss();
            permissionsGranted = true;
            setupViews();
        } else if (permissionsGranted) {
            if (bannerAdView != null) {
                bannerAdView.resume();
            }
            if (!AdManager.getInstance(this).adsEnabled && findViewById(R.id.layout_addView) != null) {
                findViewById(R.id.layout_addView).setVisibility(View.GONE);
            }

            // language is null until setupViews has run. When AppUtils.language no longer matches
            // the applied language, a fresh MainActivity is started and this one finishes, so
            // setupViews applies the new locale.
            if (language != null) {
                if (!language.equals(AppUtils.language)) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        // Preferences are loaded before the rate dialog is tried, on every start.
        super.onStart();
        RateAppManager.loadPreferences(this);
        RateAppManager.tryShowRateDialog(this);
    }
}
