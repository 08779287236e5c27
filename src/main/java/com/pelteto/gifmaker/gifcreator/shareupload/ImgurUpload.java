/*
 * Posts an image to Imgur's image endpoint as the image field of a multipart form, with a
 * Client-ID header. OkHttp runs the call on its own thread. Both outcomes are handed to the main
 * looper through one Handler, so the callback always runs on the main thread.
 */
package com.pelteto.gifmaker.gifcreator.shareupload;

import android.os.Handler;
import android.os.Looper;

import com.pelteto.gifmaker.gifcreator.util.ServiceUrls;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads an image to Imgur in the background; the callback hears the result on the main thread.
 */
public class ImgurUpload {
    private static final String CLIENT_ID = "YOUR_IMGUR_CLIENT_ID";

    public interface UploadCallback {
        void onSuccess(ImgurResponse response);

        void onError();
    }

    public void uploadImage(File file, final UploadCallback callback) {
        // Made on the caller's thread but bound to the main looper, so uploadImage may be called
        // from any thread.
        final Handler main = new Handler(Looper.getMainLooper());
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("image", file.getName(), RequestBody.create(MediaType.parse("image/*"), file))
                .build();
        Request request = new Request.Builder().url(ServiceUrls.imgurApi + "/3/image")
                .header("Authorization", "Client-ID " + CLIENT_ID).post(body).build();
        // enqueue returns at once; one of the two methods below runs later on an OkHttp thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                ImgurResponse result = null;
                try {
                    // Only the link field of the reply's data object is read; a non-2xx status
                    // leaves result null.
                    if (response.isSuccessful() && response.body() != null) {
                        result = new ImgurResponse();
                        result.data.link = new JSONObject(response.body().string()).getJSONObject("data").getString("link");
                    }
                } catch (IOException | JSONException e) {
                    result = null;
                } finally {
                    // Closed in finally so that the body is released whether parsing worked or
                    // not.
                    response.close();
                }
                // Copied into a final local so the posted Runnable can read it; null leads to
                // onError, and anything else to onSuccess.
                final ImgurResponse answer = result;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (answer != null) {
                            callback.onSuccess(answer);
                        } else {
                            callback.onError();
                        }
                    }
                });
            }
        });
    }
}
