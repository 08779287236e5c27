/*
 * Uploads a local file in one of two ways and reports the result to whichever listener setListener
 * last installed. uploadInBackground runs an AsyncTask with a fresh GiphyUpload and reads its
 * success flag afterwards. uploadFile hands the file to ImgurUpload together with a callback. Both
 * show a dialog and hold a screen-bright wake lock during the upload, and the upload dialog is
 * dismissed before the listener is called.
 */
package com.pelteto.gifmaker.gifcreator.shareupload;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.Toast;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.NetworkUtils;
import com.pelteto.gifmaker.gifcreator.view.DialogFactory;

import java.io.File;

public class UploadManager {


    public interface UploadListener {
        void onUploadSucceeded(String url);

        void onUploadFailed();
    }

    /**
     * May be null. The ImgurUpload path then still toasts, while ImageUploadTask stays silent.
     */
    private UploadListener listener;
    private Context context;
    private ProgressDialog progressDialog;
    private Dialog loadingDialog;
    private GiphyUpload imageUploader = new GiphyUpload();

    private ImgurUpload imgurUpload = new ImgurUpload();
    private ImgurUpload.UploadCallback imgurListener;
    /**
     * One lock shared by both paths. isHeld is checked before each release.
     */
    PowerManager.WakeLock wakeLock;

    public UploadManager(Context context) {
        this.context = context;
        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GIF_LOCK");

    }

    /**
     * Rebuilt on each uploadFile. Both outcomes dismiss the dialog, release the lock, notify the
     * listener, then toast.
     */
    private void createImgurListener() {
        imgurListener = new ImgurUpload.UploadCallback() {
            @Override
            public void onSuccess(ImgurResponse response) {
                progressDialog.dismiss();
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                if (listener != null) {
                    // The uploaded link from the response is what the listener receives as the
                    // URL.
                    listener.onUploadSucceeded(response.data.link);
                }
                Toast.makeText(context, context.getString(R.string.upload_success), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError() {
                progressDialog.dismiss();
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                if (listener != null) {
                    listener.onUploadFailed();
                }
                Toast.makeText(context, context.getString(R.string.upload_fail), Toast.LENGTH_LONG).show();
            }
        };
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    public void uploadInBackground(String path) {
        new ImageUploadTask().execute(path);
    }

    /**
     * The dialog and the lock are set up before the upload starts. The callback built just before
     * undoes both.
     */
    public void uploadFile(String path) {
        progressDialog = ProgressDialog.show(context, null, context.getString(R.string.uploading), true, false);
        createImgurListener();
        wakeLock.acquire();
        imgurUpload.uploadImage(new File(path), imgurListener);
    }


    class ImageUploadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... string) {
            // The lock is taken on the worker thread and released before onPostExecute runs.
            // Without internet no upload runs, and a fresh uploader then reports failure.
            wakeLock.acquire();
            imageUploader = new GiphyUpload();
            if (NetworkUtils.isNetworkAvailable()) {
                imageUploader.uploadGif(new File(string[0]));
            }
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = DialogFactory.showUploadGiphyDialog(context);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            loadingDialog.dismiss();
            if (listener != null) {
                // isSuccess and getGifUrl are read on the UI thread after doInBackground has
                // finished with this uploader.
                if (imageUploader.isSuccess()) {
                    listener.onUploadSucceeded(imageUploader.getGifUrl());
                    Toast.makeText(context, context.getString(R.string.upload_success), Toast.LENGTH_LONG).show();
                } else {
                    listener.onUploadFailed();
                    Toast.makeText(context, context.getString(R.string.upload_fail), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
