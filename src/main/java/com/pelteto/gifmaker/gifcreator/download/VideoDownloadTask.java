/*
 * Resolves a shared video page link to a direct video file through an external resolver service,
 * then downloads it into the app's video folder, showing progress in a dialog and keeping the
 * screen on with a wake lock. onPreExecute must run first to build the dialog and the wake lock.
 * doInBackground then goes through runDownload, which checks the network, calls resolveVideoLink
 * to pick a quality and calls downloadVideo to stream it. Files are named by the MD5 of the
 * resolved link, so a link fetched before returns the existing file at once. Byte counts flow
 * through publishProgress to updateProgress, and the final path or null reaches deliverResult.
 */
package com.pelteto.gifmaker.gifcreator.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.Toast;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.Logger;
import com.pelteto.gifmaker.gifcreator.util.NetworkUtils;
import com.pelteto.gifmaker.gifcreator.util.ServiceUrls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDownloadTask extends AsyncTask<Void, Long, String> {

    /**
     * Built in onPreExecute; runDownload acquires it and releases it in its finally block.
     */
    private PowerManager.WakeLock wakeLock;
    private Context context;
    private String url;
    private DownloadCallback listener;
    private ProgressDialog progressDialog;

    public VideoDownloadTask(Context context, String url, DownloadCallback listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
    }

    /**
     * Posts the page link to the resolver's /getvideo endpoint, reads output.format as a list of
     * qres/url pairs and picks one. It returns null for a null, empty or youtube.com link, and on
     * any IO, JSON or number-parsing failure.
     */
    private String resolveVideoLink() {
        String qualityUrl = null;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        if (this.url == null || this.url.length() <= 0 || this.url.contains("youtube.com")) {
            return qualityUrl;
        }

        try {
            FormBody body = new FormBody.Builder()
                    .add("url", this.url)
                    .add("ap", "false")
                    .add("status", "start")
                    .build();
            Request request = new Request.Builder()
                    .addHeader("Host", ServiceUrls.videoResolver.replaceFirst("^\\w+://", ""))
                    .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:47.0) Gecko/20100101 Firefox/47.0")
                    .addHeader("Accept", "*/*")
                    .addHeader("Accept-Language", "n-US,en;q=0.5")
                    .addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    .addHeader("X-Requested-With", "XMLHttpRequest")
                    .addHeader("Referer", String.format(ServiceUrls.videoResolver + "/?url=%s&ext=0", URLEncoder.encode(this.url, "UTF-8")))
                    .addHeader("Cookie", "wslang=en")
                    .url(ServiceUrls.videoResolver + "/getvideo")
                    .post(body)
                    .build();

            Response response = client.newCall(request).execute();
            String video_response = response.body().string();
            Logger.logInfo("video response " + video_response);
            JSONObject videoObject = new JSONObject(video_response);
            JSONObject output = videoObject.getJSONObject("output");
            JSONArray format = output.getJSONArray("format");
            Logger.logInfo("format " + format.length());
            Map<Integer, String> videoMap = new HashMap<>();
            for (int i = 0; i < format.length(); i++) {
                JSONObject quality = format.getJSONObject(i);
                // A non-numeric qres throws NumberFormatException, which is an
                // IllegalArgumentException, so the method returns null before any selection
                // happens.
                final int qualityRes = Integer.parseInt(quality.getString("qres"));
                final String qualityLink = quality.getString("url");
                // Formats that share a resolution collapse into one entry, and the later one in
                // the array wins.
                videoMap.put(qualityRes, qualityLink);
                Logger.logInfo(i + ".url " + qualityLink + ", qres = " + qualityRes);
            }
            // TreeMap orders the resolutions ascending, and the selection loop depends on that
            // order.
            TreeMap<Integer, String> sortedVideos = new TreeMap<>(videoMap);
            ArrayList<Integer> keys = new ArrayList<>(sortedVideos.keySet());
            // Prefer exactly 480p, else the highest below 480p, else the lowest above it
            for (int i = 0; i < sortedVideos.size(); i++) {
                if (keys.get(i) == 480) {
                    qualityUrl = sortedVideos.get(keys.get(i));
                    break;
                } else if (keys.get(i) >= 480) {
                    if (qualityUrl == null) qualityUrl = sortedVideos.get(keys.get(i));
                } else {
                    qualityUrl = sortedVideos.get(keys.get(i));
                }
            }
            Logger.logInfo("link " + qualityUrl);
            return qualityUrl;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return qualityUrl;
    }


    /**
     * Streams the resolved link into the video folder and returns the absolute path. It returns
     * null on a non-200 reply, an IO error, cancellation, a length mismatch or a failed rename.
     */
    private String downloadVideo(String videoUrl) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(videoUrl)
                .get()
                .build();

        Call call = client.newCall(request);
        // The MD5 of the link becomes the file name, so every download of the same link maps to
        // the same file.
        final String id = cacheKey(videoUrl);
        Response response = null;
        try {
            response = call.execute();
            Logger.logDebug("app.debug", "response.code() = " + response.code());
            // Any status other than 200 ends the download; the response is closed here because its
            // body is never read.
            if (response.code() != 200) {
                response.close();
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        FileOutputStream out = null;
        InputStream in = null;
        try {
            in = response.body().byteStream();
            final byte[] buff = new byte[1024 * 4];
            long downloaded = 0;
            // contentLength is -1 when the server gives no length.
            long target = response.body().contentLength();
            String type = extensionOf(response.body().contentType());
            Logger.logDebug("app.debug", "getType = " + response.body().contentType());
            // A missing or non-video type, such as text/html, falls back to the mp4 extension.
            if (type == null) type = "mp4";
            Logger.logDebug("app.debug", "target = " + target);
            Logger.logDebug("app.debug", "type = " + type);
            File file = new File(AppUtils.getVideoFolder() + File.separator + id + "." + type);
            Logger.logDebug("app.debug", "name = " + file.getName());
            // A complete file left by an earlier run is reused without downloading again.
            if (file.exists()) {
                return file.getAbsolutePath();
            }
            // Written aside and renamed when complete, so a cut-off download is never taken as the file.
            File part = new File(file.getPath() + ".part");
            out = new FileOutputStream(part);
            // Sends 0 of target before reading, so a known length switches the dialog to a bar at
            // 0%.
            publishProgress(0L, target);
            while (true) {
                int read = in.read(buff);

                if (read == -1) {
                    break;
                }

                out.write(buff, 0, read);
                downloaded += read;

                publishProgress(downloaded, target);

                // Cancellation is checked after each 4 KB chunk; it returns null and leaves the
                // .part file in place.
                if (isCancelled()) {
                    return null;
                }
            }

            // Without a Content-Length (-1) the end of the stream is the end of the file.
            if ((target == -1 || downloaded == target) && part.renameTo(file)) {
                return file.getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached after an IO error, a short download or a failed rename.
        return null;
    }

    /**
     * Hex-encodes the 16-byte MD5 digest as 32 lowercase characters. Bytes below 16, such as 0x0a,
     * get a leading zero so that each byte takes exactly two digits.
     */
    private String md5Hex(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(array.length * 2);
            for (int i = 0; i < array.length; ++i) {
                byte v = array[i];
                if ((v & 0xFF) < 16) sb.append("0");
                sb.append(Integer.toHexString(v & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The checked exceptions are rethrown unchecked, because every Java platform must
            // provide MD5 and UTF-8.
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }

    public String extensionOf(MediaType type) {
        return (type != null && type.type().equalsIgnoreCase("video") ? type.subtype() : null);
    }

    /**
     * The wake lock comes from onPreExecute. It is acquired before the try block and released on
     * every path out, including a failed network check or an unresolvable link.
     */
    protected String runDownload(Void... voids) {
        wakeLock.acquire();
        try {
            if (!NetworkUtils.isNetworkAvailable(context) || !NetworkUtils.isNetworkAvailable()) return null;
            String videoUrl = resolveVideoLink();
            if (videoUrl == null) return null;
            return downloadVideo(videoUrl);
        } finally {
            if (wakeLock.isHeld()) wakeLock.release();
        }
    }

    /**
     * Runs on the UI thread. It closes the dialog, then hands the path to the listener; on null it
     * shows the not_support_this_video toast, and that toast also covers network and download
     * failures.
     */
    protected void deliverResult(String result) {
        progressDialog.dismiss();
        if (result != null) listener.onFinished(result);
        else Toast.makeText(context, context.getString(R.string.not_support_this_video), Toast.LENGTH_LONG).show();
    }

    /**
     * progress holds the downloaded bytes and the target bytes. A non-positive target means the
     * length is unknown and leaves the dialog indeterminate. For 2,500,000 of 10,000,000 bytes,
     * the ratio 0.25 times 100 gives 25.
     */
    protected void updateProgress(Long... progress) {
        if (progress[1] <= 0) return;
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress((int) ((float) progress[0].intValue() / progress[1].intValue() * 100f));

    }

    /**
     * The key is the MD5 hex of the URL string, so equal links give equal keys.
     */
    public String cacheKey(String url) {
        return md5Hex(url);
    }

    @Override
    protected String doInBackground(Void... voids) {
        return runDownload(voids);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setMessage(context.getString(R.string.downloading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The wake lock is only created here; runDownload acquires it on the worker thread.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GIF_LOCK");
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        updateProgress(progress);
    }
}
