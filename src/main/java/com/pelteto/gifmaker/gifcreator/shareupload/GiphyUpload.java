/*
 * Sends a GIF file to Giphy's upload endpoint as a multipart form with the API key. It reads the
 * new GIF's id from the JSON reply and builds its media address from it. The outcome stays in two
 * fields until the next upload.
 */
package com.pelteto.gifmaker.gifcreator.shareupload;

import com.pelteto.gifmaker.gifcreator.util.ServiceUrls;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a GIF to Giphy. uploadGif blocks, so it runs on a worker thread; isSuccess and
 * getGifUrl then tell the outcome of that last upload.
 */
public class GiphyUpload {
    private static final String API_KEY = "YOUR_GIPHY_API_KEY";
    private boolean success;
    private String gifUrl;

    public void uploadGif(File file) {
        // Reset first, so a failed upload never reports the previous upload's result.
        success = false;
        gifUrl = null;
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("api_key", API_KEY)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/gif"), file))
                .build();
        Request request = new Request.Builder().url(ServiceUrls.giphyUpload + "/v1/gifs").post(body).build();
        // execute blocks this thread; try-with-resources closes the response on every path.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                String id = new JSONObject(response.body().string()).getJSONObject("data").getString("id");
                // For example, an id of abc gives giphyMedia + /media/abc/giphy.gif.
                gifUrl = ServiceUrls.giphyMedia + "/media/" + id + "/giphy.gif";
                success = true;
            }
        } catch (IOException | JSONException e) {
            // A network or JSON failure leaves success false and gifUrl null, and so does a
            // non-2xx reply.
            e.printStackTrace();
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public String getGifUrl() {
        return gifUrl;
    }
}
