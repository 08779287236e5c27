/*
 * Routes a share request for a GIF item to one of several targets, picked by a numeric id, and
 * drives each target through the steps it needs. shareItem and share choose the path. For
 * Facebook, a link is posted after an optional upload and a reachability check. For Twitter, a
 * logged-in session and a message dialog are required. Instagram and WhatsApp receive an MP4
 * converted from the GIF, while Google+ and the system chooser receive the file URI directly. All
 * uploads go through one UploadManager whose single listener each path replaces, and the context
 * is cast to Activity wherever dialogs, intents or UI-thread work start.
 */
package com.pelteto.gifmaker.gifcreator.shareupload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.plus.PlusShare;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.video.FrameCallback;
import com.pelteto.gifmaker.gifcreator.video.FrameExtractor;
import com.pelteto.gifmaker.gifcreator.model.GifItem;
import com.pelteto.gifmaker.gifcreator.util.AdManager;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.Logger;
import com.pelteto.gifmaker.gifcreator.util.NetworkUtils;
import com.pelteto.gifmaker.gifcreator.view.DialogFactory;
import com.pelteto.gifmaker.gifcreator.view.dialog.DirectoryPickerDialog;
import com.pelteto.gifmaker.gifcreator.view.dialog.ShowUrlDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.droidsonroids.gif.GifDrawable;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Responsible for share/upload to all networks
 */
 
public class ShareManager {
    /**
     * Request code that uploadAndPost passes when starting the LoginTwitter activity, so the host
     * can recognise that result.
     */
    public static int LOGIN_REQUEST_CODE = 3212;
    private Context context;
    private UploadManager uploader;
    private ShareDialog shareDialog;
    private ShowUrlDialog dialogHelper;
    /**
     * Path or URL parked while the user logs in to Twitter. uploadAndPost sets it and
     * onLoginResult reads it once login succeeds.
     */
    private String pendingPath;
    private CallbackManager callbackManager;
    /**
     * Item from the latest shareItem call. uploadThenShare stores uploaded URLs on it so later
     * shares with id 6 or 7 can skip the upload.
     */
    private GifItem shareItem;

    public ShareManager(Context context) {

        this.context = context;
        uploader = new UploadManager(this.context);
        dialogHelper = new ShowUrlDialog(this.context);
        // The Facebook SDK is initialised here, before shareToFacebook creates any ShareDialog or
        // CallbackManager.
        FacebookSdk.sdkInitialize(this.context.getApplicationContext());
    }

    private void uploadWithListener(String path, UploadManager.UploadListener listener) {
        // The listener is installed even when offline. It replaces whatever an earlier path set,
        // because the uploader keeps only one.
        uploader.setListener(listener);
        if (NetworkUtils.isNetworkAvailable(context)) {
            uploader.uploadInBackground(path);
        } else {
            Toast.makeText(context, context.getString(R.string.no_internet_access), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the URL dialog for a path or URL. Action 5 posts it to Twitter through uploadAndPost.
     * Action 4 passes it as an already public URL to the Facebook path, so no upload happens.
     */
    private void showShareChooser(String title, final String path) {
        dialogHelper.showUrl(title, path, new DialogFactory.OnDialogActionListener() {
            @Override
            public void onAction(int id) {
                switch (id) {
                    case 5:
                        uploadAndPost(path);
                        break;
                    case 4:
                        shareVideoOrUpload(path, null);
                        break;
                }
            }
        });
    }

    /**
     * Results are posted to the UI thread because some callers run elsewhere, such as the
     * TwitterPostTask callback, which fires inside doInBackground. An interstitial ad is shown
     * only after a success.
     */
    private void notifyShareResult(final boolean result) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,
                        (result) ? context.getString(R.string.share_success) : context.getString(R.string.share_fail),
                        Toast.LENGTH_LONG).show();
                if (result) {
                    AdManager.getInstance(context).showInterstitial(null);
                }
            }
        });
    }

    /**
     * Id 6 uploads through uploadInBackground and caches the URL in shareItem.localPath. Id 7
     * uploads through uploadFile and caches it in downloadPath. Either way, the returned URL then
     * opens the share chooser. Other ids start no upload.
     */
    private void uploadThenShare(final int id, String path) {
        uploader.setListener(new UploadManager.UploadListener() {
            @Override
            public void onUploadSucceeded(String url) {
                // shareItem stays null until shareItem has been called, so on that path the URL is
                // only shown, not cached.
                if (shareItem != null ) {
                    if (id == 6) {
                        shareItem.localPath = url;
                    } else if (id == 7) {
                        shareItem.downloadPath =url;
                    }
                }
                showShareChooser(null, url);
            }

            @Override
            public void onUploadFailed() {
                Toast.makeText(context, context.getString(R.string.upload_fail), Toast.LENGTH_LONG).show();
            }
        });
        if (NetworkUtils.isNetworkAvailable(context)) {
            if (id == 6) {
                uploader.uploadInBackground(path);
            } else if (id == 7) {
                uploader.uploadFile(path);
            }
        } else {
            Toast.makeText(context, context.getString(R.string.no_internet_access), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Share video to facebook or upload media and share to facebook
     */

    private void shareVideoOrUpload(String url, String path) {
        // A null url means the media is not online yet: the file at path is uploaded first, and
        // the returned URL is then checked before Facebook. A non-null url goes straight to the
        // reachability check.
        if (url == null) {
            uploadWithListener(path, new UploadManager.UploadListener() {
                @Override
                public void onUploadSucceeded(String url) {
                    new ConnectionCheckTask(context, url, new ShareCallback() {
                        @Override
                        public void onResult(Boolean result) {
                            Logger.logDebug("dev.tag", "onFinsihed " + result);
                            notifyShareResult(result);
                        }
                    }).execute();
                }

                @Override
                public void onUploadFailed() {
                    Toast.makeText(context, context.getString(R.string.share_fail), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            new ConnectionCheckTask(context, url, new ShareCallback() {
                @Override
                public void onResult(Boolean result) {
                    Logger.logDebug("dev.tag", "onFinsihed " + result);
                    notifyShareResult(result);
                }
            }).execute();
        }
    }

    private void shareToInstagram(final String path) {
        // Once the pref is set the notice is skipped. Otherwise any action on the notice starts
        // the conversion, and action 2 also sets the pref.
        if (AppUtils.getBooleanPref(context, "notice_instagram")) {
            // Target 101 makes GifToVideoTask send the converted MP4 to Instagram.
            new GifToVideoTask(context, path, 101).execute();
        } else {
            DialogFactory.showCustomDialog(context, context.getResources().getString(R.string.notice) + " !",
                    context.getResources().getString(R.string.notice_instagram),
                    context.getResources().getString(R.string.ok), context.getResources().getString(R.string.do_not_show_again), null, false,
                    new DialogFactory.OnDialogActionListener() {
                        @Override
                        public void onAction(int id) {
                            if (id == 2) {
                                AppUtils.putBooleanPref(context, "notice_instagram", true);
                            }
                            new GifToVideoTask(context, path, 101).execute();
                        }
                    });
        }
    }

    private void shareToGooglePlus(String path) {
        PlusShare.Builder builder = new PlusShare.Builder(context);
        builder.setText("Gif maker - GIf Editor _ Sample Apps");
        // The stream is a URI from AppUtils.getFileUri for the local file. The intent is started
        // for result with code 1108, the same code the Instagram and WhatsApp intents use.
        builder.setStream(AppUtils.getFileUri(context, new File(path)));
        builder.setType("image/*");
        try {
            ((Activity) context).startActivityForResult(builder.getIntent(), 1108);
        } catch (ActivityNotFoundException e) {
            // If no activity can handle the intent, the store page for that package opens instead.
            AppUtils.openAppInMarket(context, "com.google.android.apps.plus");
        }
    }

    private void shareToWhatsApp(final String path) {
        if (AppUtils.getBooleanPref(context, "notice_whats_app")) {
            // Target 102 makes GifToVideoTask send the converted MP4 to WhatsApp.
            new GifToVideoTask(context, path, 102).execute();
        } else {
            DialogFactory.showWhatsAppNoticeDialog(context, new DialogFactory.OnDialogActionListener() {
                @Override
                public void onAction(int id) {
                    if (id == 2) {
                        AppUtils.putBooleanPref(context, "notice_whats_app", true);
                    }
                    new GifToVideoTask(context, path, 102).execute();
                }

            });
        }
    }

    private void saveAsVideo(String path) {
        // Target 103 leads, after conversion, to a directory picker and a FileCopyTask.
        new GifToVideoTask(context, path, 103).execute();
    }

    private void shareViaIntent(String path) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, AppUtils.getFileUri(context, new File(path)));
        share.setType("image/*");
        // Lets the receiving app read the URI without holding storage permission itself.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ((Activity) context).startActivity(Intent.createChooser(share, context.getResources().getString(R.string.share_via)));
    }

    /**
     * Only resultCode 1111 counts as a successful login. The message dialog then opens and the
     * post uses pendingPath, which was stored before login started.
     */
    public void onLoginResult(int resultCode) {
        if (resultCode == 1111) {

            DialogFactory.showTwitterPostDialog(context, new DialogFactory.OnShareListener() {
                @Override
                public void onShare(String message) {
                    new TwitterPostTask(context, pendingPath, message, new ShareCallback() {
                        @Override
                        public void onResult(Boolean shared) {
                            notifyShareResult(shared);
                        }

                    }).execute();
                }
            });
        } else {
            Toast.makeText(context, context.getString(R.string.login_fail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handle result from Facebook Dialog
     */

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // callbackManager is created lazily in shareToFacebook, so before the first Facebook share
        // this does nothing.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Main call for Share
     */

    public void shareItem(int id, GifItem item) {
        // Stored so that uploadThenShare can cache uploaded URLs on this item.
        this.shareItem = item;
        String video = item.getPath();
        switch (id) {
            case 4:
                // A non-null item path is treated as an already public URL for Facebook. Otherwise
                // filePath is uploaded first.
                if (video != null) {
                    shareVideoOrUpload(video, null);
                } else {
                    shareVideoOrUpload(null, item.filePath);
                }
                break;
            case 5:
                if (video != null) {
                    // Unlike share(), the shareItem branches for ids 4 to 7 do not check the
                    // network up front.
                    uploadFile(video);
                } else {
                    uploadFile(item.filePath);
                }
                break;

            case 6:
                // A URL cached by an earlier id 6 or 7 share skips a second upload.
                if (item.localPath != null) {
                    showShareChooser(null, item.localPath);
                } else {
                    uploadThenShare(id, item.filePath);
                }
                break;
            case 7:
                if (item.downloadPath != null) {
                    showShareChooser(null, item.downloadPath);
                } else {
                    uploadThenShare(id, item.filePath);
                }
                break;
            // All other ids go through share() with the local file path.
            default:
                share(id, item.filePath);
                break;
        }
    }

    public void share(int id, String path) {
        // Ids 8 and 12 work without a network, since they use the system chooser and local
        // conversion. Every other id needs a network, and ids the switch does not list do nothing.
        if (id == 8) {
            shareViaIntent(path);
        } else if (id == 12) {
            saveAsVideo(path);
        } else {
            if (NetworkUtils.isNetworkAvailable(context)) {
                switch (id) {
                    case 4:
                        shareVideoOrUpload(null, path);
                        break;
                    case 5:
                        uploadFile(path);
                        break;
                    case 6:
                    case 7:
                        uploadThenShare(id, path);
                        break;
                    case 11:
                        shareToWhatsApp(path);
                        break;
                    case 9:
                        shareToInstagram(path);
                        break;
                    case 10:
                        shareToGooglePlus(path);
                        break;
                }
            } else {
                Toast.makeText(context, context.getString(R.string.no_internet_access), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The dialog and CallbackManager are created once and reused, and the callback is registered
     * on each call with the current ShareCallback. A success reports true. A cancel, an error, or
     * a device that cannot show link content reports false.
     */
    public void shareToFacebook(Context context, String url, final ShareCallback callback) {

        if (shareDialog == null) {
            shareDialog = new ShareDialog((Activity) context);
        }

        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }

        // These callbacks fire only after onActivityResult forwards the dialog's result to
        // callbackManager.
        shareDialog.registerCallback(callbackManager, new FacebookCallback() {

            @Override
            public void onSuccess(Object o) {
                handleResult((Sharer.Result) o);
            }

            public void handleResult(Sharer.Result result) {
                callback.onResult(true);
            }

            @Override
            public void onCancel() {
                callback.onResult(false);
            }

            @Override
            public void onError(FacebookException error) {
                error.printStackTrace();
                callback.onResult(false);
            }
        });

        // Posts a link share carrying the URL, with a fixed title and description.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentTitle("Video to Gif")
                    .setContentDescription("Sample Apps")
                    .setContentUrl(Uri.parse(url))
                    .build();
            shareDialog.show(content);
        } else {
            Logger.logDebug("dev.tag", "canShow");
            callback.onResult(false);
        }
    }

    /**
     * Post to twitter with a local media file or a link, and a message
     */

    public void postToTwitter(Context context, String url, String message, ShareCallback callback) {
        // Runs on TwitterPostTask's worker thread, because updateStatus and isUrlReachable do
        // network I/O. The credentials combine the app keys from resources with the user token
        // stored by LoginTwitter.
        ConfigurationBuilder builder;
        // Without a stored session the callback reports false at once and nothing is built.
        if (!LoginTwitter.isLoggedIn(context)) {
            callback.onResult(false);
            return;
        }
        builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(context.getResources().getString(R.string.twitter_consumer_key));
        builder.setOAuthConsumerSecret(context.getResources().getString(R.string.twitter_consumer_secret));
        builder.setOAuthAccessToken(LoginTwitter.getAccessToken(context));
        builder.setOAuthAccessTokenSecret(LoginTwitter.getTokenSecret(context));
        Configuration configuration = builder.build();

        TwitterFactory factory = new TwitterFactory(configuration);
        Twitter twitter = factory.getInstance();

        boolean success = true;
        // A null url reports false, after the client has already been built.
        if (url == null) {
            success = false;
            callback.onResult(success);
            return;
        }
        File media = new File(url);
        try {
            // An existing local file is attached as media, so the status text is just the message.
            if (media.exists()) {
                StatusUpdate update = new StatusUpdate(message);
                update.setMedia(media);
                twitter.updateStatus(update);
            } else {
                // Otherwise url is treated as a link and posted only if reachable. For example,
                // message "hi" with a reachable url U gives status "hi \n U".
                if (NetworkUtils.isUrlReachable(url)) {
                    StatusUpdate update = new StatusUpdate(message + " \n " + url);
                    twitter.updateStatus(update);
                } else {
                    success = false;
                }
            }

        } catch (TwitterException e) {
            success = false;
            e.printStackTrace();
        }
        // Every path that returns normally reports exactly once: at 396, at 412, or here.
        callback.onResult(success);
    }

    /**
     * Shows the chooser titled with the share string, for a path or URL that the chooser's actions
     * can post.
     */
    public void shareDefault(String path) {
        showShareChooser(context.getString(R.string.share), path);
    }


    /**
     * Files over 3 * 1024 * 1024 = 3,145,728 bytes are uploaded first, and the resulting URL is
     * posted as a link. For example, a 5,000,000-byte GIF is uploaded, while a 1,000,000-byte GIF
     * or a missing file goes straight to uploadAndPost. There, postToTwitter attaches the file if
     * it exists.
     */
    public void uploadFile(String path) {
        File media = new File(path);

        if (media.exists() && media.length() > 3 * 1024 * 1024) {
            uploadWithListener(path, new UploadManager.UploadListener() {
                @Override
                public void onUploadSucceeded(String url) {
                    uploadAndPost(url);
                }

                @Override
                public void onUploadFailed() {
                    // An upload failure goes through notifyShareResult, so no ad is shown and the
                    // toast runs on the UI thread.
                    notifyShareResult(false);
                }
            });
        } else {
            uploadAndPost(path);
        }
    }

    /**
     * Without a Twitter session the path is parked in pendingPath, and the login activity is
     * started under LOGIN_REQUEST_CODE. onLoginResult resumes from there. With a session, the user
     * writes a message and TwitterPostTask posts it.
     */
    public void uploadAndPost(final String path) {
        if (!LoginTwitter.isLoggedIn(context)) {
            pendingPath = path;
            ((Activity) context).startActivityForResult(new Intent(context,
                    LoginTwitter.class), LOGIN_REQUEST_CODE);
            return;
        }

        DialogFactory.showTwitterPostDialog(context, new DialogFactory.OnShareListener() {
            @Override
            public void onShare(String message) {
                new TwitterPostTask(context, path, message, new ShareCallback() {
                    @Override
                    public void onResult(Boolean shared) {
                        notifyShareResult(shared);
                    }
                }).execute();
            }
        });
    }

    /**
     * Result sink for share paths. Callers may invoke it on a worker thread (TwitterPostTask) or
     * the UI thread (Facebook callbacks).
     */
    interface ShareCallback {
        public void onResult(Boolean shared);
    }


    /**
     * Checks the URL off the UI thread behind a non-cancelable progress dialog. A reachable URL
     * opens the Facebook dialog and any other reports failure. The dialog is dismissed after
     * either branch.
     */
    public class ConnectionCheckTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private ProgressDialog loadingDialog;
        private String videoUrl;
        private ShareCallback callback;

        public ConnectionCheckTask(Context context, String videoUrl, ShareCallback callback) {
            this.context = context;
            this.videoUrl = videoUrl;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return NetworkUtils.isUrlReachable(videoUrl);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = ProgressDialog.show(context, null, context.getString(R.string.uploading), true, false);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                shareToFacebook(context, videoUrl, callback);
            } else {
                notifyShareResult(false);
            }
            loadingDialog.dismiss();
        }

    }

    /**
     * Moves the converted MP4 to the chosen folder. The arguments are the source, then the
     * destination. An existing destination is deleted first. After copying, the source is deleted
     * and the copy is added to the media store.
     */
    class FileCopyTask extends AsyncTask<String, Integer, Boolean> {
        private ProgressDialog copyDialog;
        private String destPath;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            copyDialog = new ProgressDialog(context);
            copyDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            copyDialog.setCancelable(false);
            copyDialog.setMessage(context.getString(R.string.loading));
            copyDialog.setIndeterminate(true);
            copyDialog.setMax(100);
            copyDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return copyFile(strings);
        }

        protected Boolean copyFile(String... strings) {
            boolean result = true;
            String src = strings[0];
            // Kept in a field, though only copyFile uses it.
            destPath = strings[1];
            try {
                File file = new File(destPath);
                if (file.exists()) {
                    file.delete();
                }
                InputStream inputStream = new FileInputStream(src);
                OutputStream outputStream = new FileOutputStream(destPath);
                byte[] buffer = new byte[1024];
                int read = 0;
                int total = 0;
                int available = inputStream.available();

                while ((read = inputStream.read(buffer)) != -1) {
                    total += read;
                    outputStream.write(buffer, 0, read);
                    // Percent of the byte count that available() reported before the loop. For
                    // example, 512,000 of 1,024,000 bytes gives 50.
                    publishProgress((int) (((float) total / available) * 100));
                }
                inputStream.close();
                outputStream.flush();
                outputStream.close();
                // Reached only after both streams closed without an exception, so a failed copy
                // leaves the source in place.
                new File(src).delete();
                AppUtils.addVideoToMediaStore(context, destPath);
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                result = false;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The bar leaves indeterminate mode on the first progress update.
            copyDialog.setIndeterminate(false);
            copyDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (copyDialog != null && copyDialog.isShowing()) {
                copyDialog.dismiss();
            }
            // notifyShareResult shows the toast and, on success, the interstitial ad.
            notifyShareResult(aBoolean);
        }
    }

    /**
     * Post to  twitter
     */

    public class TwitterPostTask extends AsyncTask<Void, Void, Void> {

        /**
         * Everything for the post is captured at construction and handed to postToTwitter, which
         * calls postCallback from the worker thread.
         */
        private Context postContext;
        private String postPath;
        private String postMessage;
        private ProgressDialog postDialog;
        private ShareCallback postCallback;

        /**
         * path is passed to postToTwitter as its url argument: a local file path or a link.
         */
        public TwitterPostTask(Context context, String path, String message, ShareCallback callback) {
            postContext = context;
            postPath = path;
            postMessage = message;
            postCallback = callback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The callback fires here, off the UI thread. notifyShareResult reposts its work to
            // the UI thread.
            postToTwitter(postContext, postPath, postMessage, postCallback);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            postDialog = ProgressDialog.show(postContext, null, postContext.getString(R.string.uploading), true, false);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed only after postToTwitter has returned.
            postDialog.dismiss();
        }
    }

    /**
     * Converts a GIF to an MP4 in the video folder, then acts on the target. Target 103 saves
     * through a directory picker, 101 sends to Instagram and 102 sends to WhatsApp. The frame
     * count read in the constructor sizes the progress bar. A count of 0 fails the task. An
     * existing MP4 with the same name is reused without converting again.
     */
    public class GifToVideoTask extends AsyncTask<Void, Integer, Boolean> {

        private String sourcePath;
        private File outputFile;
        private String outputPath;
        private ProgressDialog progressDialog;
        private int target;
        private Context context;
        private int frameCount;

        public GifToVideoTask(Context context, String path, int to) {
            this.context = context;
            sourcePath = path;
            // The output name is AppUtils.getFileNameWithoutExt of the source plus ".mp4", so two
            // GIFs with that same result share one output file.
            outputPath = AppUtils.getVideoFolder() + File.separator + AppUtils.getFileNameWithoutExt(sourcePath) + ".mp4";
            outputFile = new File(outputPath);
            target = to;
            frameCount = 0;
            try {
                // Runs on the constructing thread. The decoder is opened only to count frames and
                // then recycled. On IOException frameCount stays 0, so the conversion later fails.
                GifDrawable gifFromFile = new GifDrawable(sourcePath);
                frameCount = gifFromFile.getNumberOfFrames();
                gifFromFile.recycle();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return convertToVideo(voids);
        }

        protected Boolean convertToVideo(Void... voids) {
            // Zero frames, including an unreadable GIF, fails before any output is touched.
            if (frameCount == 0) {
                return false;
            }
            if (outputFile.exists()) {
                return true;
            } else {
                return FrameExtractor.gifToMp4(context, sourcePath, outputPath, new FrameCallback() {
                    @Override
                    public void onProgress(int frame) {
                        // Progress is a frame index, which matches setMax(frameCount) in
                        // onPreExecute.
                        publishProgress(frame);
                    }
                });
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(null);
            progressDialog.setMessage(context.getString(R.string.uploading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(true);
            progressDialog.setMax(frameCount);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            progressDialog.dismiss();
            // Success also requires the output file to exist. Otherwise only the failure toast
            // shows.
            if (success && outputFile.exists()) {
                switch (target) {
                    case 103:
                        showNameDialog();
                        break;

                    case 101:
                        sendToInstagram();
                        break;
                    case 102:
                        sendToWhatsApp();

                        break;
                }
            } else {
                Toast.makeText(context, context.getString(R.string.share_fail), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * The default name is the MP4's file name, and the chosen path becomes FileCopyTask's
         * destination.
         */
        private void showNameDialog() {
            DirectoryPickerDialog dialog = new DirectoryPickerDialog(context, AppUtils.saveFolder, outputFile.getName(),
                    new DirectoryPickerDialog.DirectoryChosenListener() {
                        @Override
                        public void onDirectoryChosen(String path) {
                            new FileCopyTask().execute(outputFile.getAbsolutePath(), path);
                        }
                    });
            dialog.show();
        }

        private void sendToInstagram() {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("video/*");
            share.putExtra(Intent.EXTRA_STREAM, AppUtils.getFileUri(context, outputFile));
            // Restricting the package means that, if the app is missing, startActivityForResult
            // throws and the store page opens instead.
            share.setPackage("com.instagram.android");

            try {
                ((Activity) context).startActivityForResult(share, 1108);
            } catch (ActivityNotFoundException e) {
                AppUtils.openAppInMarket(context, "com.instagram.android");
            }
        }

        private void sendToWhatsApp() {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("video/*");
            share.putExtra(Intent.EXTRA_STREAM, AppUtils.getFileUri(context, outputFile));
            share.setPackage("com.whatsapp");
            try {
                ((Activity) context).startActivityForResult(share, 1108);
            } catch (ActivityNotFoundException e) {
                AppUtils.openAppInMarket(context, "com.whatsapp");
            }
        }
    }
}
