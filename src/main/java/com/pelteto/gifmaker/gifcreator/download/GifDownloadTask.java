/*
 * Downloads a GIF on a background thread into app storage while a progress dialog and a screen
 * wake lock are active, then hands the saved path to a callback. onPreExecute builds the dialog
 * and the wake lock on the UI thread, so it must run before doInBackground, which resolves the
 * link and streams the bytes. A direct .gif link is used as is, while a giphy.com link is reduced
 * to its id and resolved through the Giphy API. Percentages flow through publishProgress to
 * updateProgress, and onPostExecute passes the path or null to deliverResult, which calls the
 * listener or shows a failure toast.
 */
package com.pelteto.gifmaker.gifcreator.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.Toast;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.model.GifItem;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.Logger;
import com.pelteto.gifmaker.gifcreator.util.NetworkUtils;
import com.pelteto.gifmaker.gifcreator.util.ServiceUrls;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GifDownloadTask extends AsyncTask<Void, Integer, String> {

    /**
     * Created in onPreExecute, and held only while downloadGif runs; it stays null until
     * onPreExecute has run.
     */
    private PowerManager.WakeLock wakeLock;
    private String url;
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Set only by the item constructor; when non-null, the item's id picks the target path and the
     * item receives the saved path afterwards.
     */
    private GifItem gifItem;
    private DownloadCallback listener;

    /**
     * Downloads the item's original link to the path derived from the item's id.
     */
    public GifDownloadTask(Context context, GifItem item, DownloadCallback listener) {
        this.context = context;
        this.gifItem = item;
        this.url = item.originalUrl;
        this.listener = listener;
    }

    /**
     * Downloads a bare link into the giphy folder under a timestamp name; no item is updated.
     */
    public GifDownloadTask(Context context, String url, DownloadCallback listener) {
        this.context = context;
        this.url = url;
        this.gifItem = null;
        this.listener = listener;
    }

    /**
     * Returns the link to fetch: the URL itself when it ends in .gif, a Giphy API lookup for
     * giphy.com links, or null for anything else, which makes downloadGif give up.
     */
    private String resolveGifUrl() {
        String result = null;
        if (isGifUrl()) result = url;
        else if (url.contains("giphy.com")) {
            // The giphy id is the last path segment after the final '/' or '-', before any query
            String id = "";
            String link = url.split("[?#]")[0];
            for (int i = link.length() - 1; i >= 0; i--) {
                char c = link.charAt(i);
                if (c == '/' || c == '-') break;
                id = c + id;
            }
            Logger.logDebug("app.debug", "giphy id = " + id);
            result = fetchGiphyUrl(id);
        }
        return result;
    }

    private boolean isGifUrl() {
        // Query and fragment are dropped first, so a link like a.gif?width=200 still counts. The
        // last four characters are compared case-insensitively, and a link shorter than four
        // characters throws, which the catch in downloadGif turns into null.
        String link = url.split("[?#]")[0];
        String ext = link.substring(link.length() - 4, link.length());
        Logger.logDebug("app.debug", "isGifUrl = " + ext);
        return ext.equalsIgnoreCase(".gif");
    }

    /**
     * Looks the id up through the Giphy API and returns the first result's images.original.url. It
     * returns null when meta.status is not "200", when data is empty, or when the request or the
     * JSON parsing fails.
     */
    private String fetchGiphyUrl(String id) {
        String result = null;
        String url = ServiceUrls.giphyApi + "/v1/gifs?api_key=YOUR_GIPHY_API_KEY&ids=" + id;
        OkHttpClient client = new OkHttpClient();
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response = client.newCall(request).execute();
            JSONObject body = new JSONObject(response.body().string());
            JSONObject meta = body.getJSONObject("meta");
            String code = meta.getString("status");
            if (code.equals("200")) {
                JSONArray data = body.getJSONArray("data");
                if (data.length() > 0) {
                    JSONObject item = data.getJSONObject(0);
                    JSONObject images = item.getJSONObject("images");
                    result = images.getJSONObject("original").getString("url");
                }
            }
            Logger.logDebug("app.debug", "getUrlFromGiphyID = " + result);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Runs on the background thread. An exception, a missing network or an unresolvable link all
     * yield null, and the finally block releases the wake lock whichever way the method exits.
     */
    protected String downloadGif(Void... args) {
        try {
            // wakeLock is assigned in onPreExecute, so reaching this without that hook having run
            // would throw.
            wakeLock.acquire();
            if (!NetworkUtils.isNetworkAvailable(context) || !NetworkUtils.isNetworkAvailable()) return null;
            String gifUrl = resolveGifUrl();
            if (gifUrl == null) return null;
            URL url = new URL(gifUrl);
            URLConnection connection = url.openConnection();
            connection.connect();
            // getContentLength is -1 when the server sends no length, and that turns off the
            // percentage updates below.
            int fileLength = connection.getContentLength();
            InputStream inputStream = new BufferedInputStream(url.openStream());
            File file;
            if (this.gifItem != null) file = new File(AppUtils.getOriginalGifPath(this.gifItem.id));
            else file = new File(AppUtils.getGiphyFolder() + File.separator + System.currentTimeMillis() + ".gif");
            // Written aside and renamed when complete, so a cut-off download is never taken as the file.
            File part = new File(file.getPath() + ".part");
            OutputStream outputStream = new FileOutputStream(part);
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = inputStream.read(data)) != -1) {
                total += count;
                // For example, 512 of 2048 bytes gives 512*100/2048 = 25; the long total keeps the
                // multiplication from overflowing int on large files. With no known length nothing
                // is published, and the dialog stays indeterminate.
                if (fileLength > 0) publishProgress((int) (total * 100 / fileLength));
                outputStream.write(data, 0, count);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
            // A failed rename reports failure and leaves the .part file in place.
            if (!part.renameTo(file)) return null;
            // The saved path is stored in the item's thumbPath as well as returned.
            if (this.gifItem != null) this.gifItem.thumbPath = file.getAbsolutePath();
            return file.getAbsolutePath();
        } catch (Exception e) {
            Logger.logError("Error: ", e.getMessage());
            return null;
        } finally {
            if (wakeLock.isHeld()) wakeLock.release();
        }
    }

    /**
     * Runs on the UI thread after the download. It dismisses the dialog, then passes a non-null
     * path to the listener, or shows the download_failed toast on null.
     */
    protected void deliverResult(String result) {
        super.onPostExecute(result);
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        if (result != null) listener.onFinished(result);
        else Toast.makeText(context, context.getString(R.string.download_failed), Toast.LENGTH_LONG).show();
    }

    /**
     * The first update switches the dialog from indeterminate to a 0–100 bar.
     */
    protected void updateProgress(Integer... progress) {
        super.onProgressUpdate(progress);
        progressDialog.setProgress(progress[0]);
        progressDialog.setIndeterminate(false);
    }

    @Override
    protected String doInBackground(Void... args) {
        return downloadGif(args);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setMessage(context.getString(R.string.downloading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The wake lock is only created here; downloadGif acquires it and releases it on the
        // worker thread.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GIF_LOCK");
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }
}
