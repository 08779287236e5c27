/*
 * Loads GIFs from two sources for the main screen. One is a background scan of the device image
 * store; it puts the app's own GIFs into one list and groups all other GIFs by folder. The other
 * is a Giphy request for a category or a search term. A Handler on the constructing thread
 * receives integer codes: 302 and 304 restart the scan or fetch thread, and every code is passed
 * on to the controller, so 303 and 305 tell it that new data is ready. A ContentObserver triggers
 * a new scan on media changes. The constructor starts both loads, and release stops them.
 */
package com.pelteto.gifmaker.gifcreator.main;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.pelteto.gifmaker.gifcreator.model.GifGroup;
import com.pelteto.gifmaker.gifcreator.model.GifItem;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.Logger;
import com.pelteto.gifmaker.gifcreator.util.NetworkUtils;
import com.pelteto.gifmaker.gifcreator.util.ServiceUrls;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GifLoader {

    /**
     * Indexes 0 to 3 match categoryIndex; index 4 is not in this array and means a free-text
     * search.
     */
    public static final String[] categories = new String[]{
        "trending","funny","cute","anime"
    };

    /**
     * The scan reads columns by these positions: 1 is the folder name, 2 the display name and 3
     * the file path.
     */
    private final String[] mediaProjection = new String[]{
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.DATA
    };

    private Context context;
    private MainGifController controller;
    private ContentObserver mediaObserver;
    private Thread scanThread;
    private Thread giphyThread;
    /**
     * Sorted folder groups, excluding the app's own GIFs, which go only into localGifs.
     */
    private ArrayList<GifGroup> folders;
    private ArrayList<GifItem> localGifs;
    /**
     * Every file of every folder group, in sorted folder order.
     */
    private ArrayList<GifItem> allLocalGifs;
    private ArrayList<GifItem> giphyGifs;
    private Handler handler;
    /**
     * 0 requests trending, 1 to 3 search for categories[index], and 4 searches for searchQuery.
     */
    private int categoryIndex;
    private String searchQuery;

    public GifLoader(Context context,MainGifController controller){
        this.context = context;
        this.controller = controller;
        init();
    }

    private void init() {
        this.localGifs = new ArrayList<>();
        this.folders = new ArrayList<>();
        this.giphyGifs = new ArrayList<>();
        this.allLocalGifs = new ArrayList<>();
        // 302: scan local images, 303: scan finished, 304: fetch from Giphy, 305: Giphy fetch finished
        this.handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 303:

                        break;
                    case 305:

                        break;
                    case 302:
                        startScan();
                        break;
                    case 304:
                        startGiphyFetch();
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
                // Reached for every code, including 302 and 304, so the controller also hears when
                // a load starts.
                controller.onDataEvent(msg.what);
            }
        };
        this.mediaObserver = new ContentObserver(this.handler) {
            // The fields limit scans to about one per minInterval of 10 s. Example: a change at 0
            // s triggers a scan, a change at 4 s is ignored, and one at 10.5 s triggers again. The
            // first change always passes because lastNotified starts at 0.
            public long lastChange = 0L;
            public long lastNotified = 0L;
            public long minInterval = 10000L;

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                this.lastChange = System.currentTimeMillis();
                if (this.lastChange - this.lastNotified > this.minInterval) {
                    Logger.logInfo("ContentObserver onChange");
                    // A set AppUtils.skipNextMediaChange flag swallows one change and clears itself.
                    // lastNotified is not updated, so the next change can still trigger a scan.
                    if (AppUtils.skipNextMediaChange) {
                        AppUtils.skipNextMediaChange = false;
                        return;
                    }
                    this.lastNotified = System.currentTimeMillis();
                    // The scan is started through the handler, so it starts on the handler's
                    // thread.
                    GifLoader.this.sendMessage(302);
                }
            }
        };
        this.context.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, this.mediaObserver);
        // Both loads are queued as messages, so their threads start once the handler runs them and
        // not inside the constructor.
        sendMessage(302);
        sendMessage(304);
    }

    private void startGiphyFetch() {
        // The old task is interrupted and joined before a new one starts, so two fetch tasks never
        // fill giphyGifs at the same time. The join blocks the handler's thread while it waits.
        stopGiphyThread();
        this.giphyThread = new Thread(new GiphyFetchTask());
        this.giphyThread.start();
    }

    private void stopScanThread(){
        if(this.scanThread != null && this.scanThread.isAlive()){
            this.scanThread.interrupt();
            try {
                scanThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }
    private void stopGiphyThread(){
        if(this.giphyThread != null && this.giphyThread.isAlive()){
            this.giphyThread.interrupt();
            try {
                giphyThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The same list instance is cleared and refilled on the UI thread after each scan, so callers
     * holding it see it change.
     */
    public ArrayList<GifItem> getLocalGifs(){
        return this.localGifs;
    }

    /**
     * Passing -1 keeps the current category or search and simply fetches again.
     */
    public void setCategory(int position) {
        Logger.logDebug("gifmaker.debug","refreshGiphy with " + position);
        if(position != -1)
            this.categoryIndex = position;
        sendMessage(304);
    }

    private class GiphyFetchTask implements Runnable{


        /**
         * Items are appended to giphyGifs. A meta status other than "200" adds nothing. Items with
         * no still URL are dropped. A JSON error keeps the items already added.
         */
        private void parseResponse(String result) {
            try {
                final JSONObject root = new JSONObject(result);
                final JSONObject metaObject = root.getJSONObject("meta");
                if (!metaObject.getString("status").equals("200")) return;
                JSONArray dataArray = root.getJSONArray("data");
                Logger.logDebug("gifmaker.debug", "dataArray = " + dataArray.length());
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject jsonObject = dataArray.getJSONObject(i);
                    GifItem gifItem = new GifItem(jsonObject);
                    if (gifItem.stillUrl != null)
                        giphyGifs.add(gifItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            try {
                // Cleared first, so an offline or failed request leaves the list empty and 305
                // still reports a finished fetch.
                giphyGifs.clear();

                // Both availability checks must pass before any request is made.
                if (NetworkUtils.isNetworkAvailable(context) && NetworkUtils.isNetworkAvailable()) {

                    String requestString;
                    if (categoryIndex == 0) {
                        requestString = ServiceUrls.giphyApi + "/v1/gifs/trending?limit=50&fmt=json&api_key=YOUR_GIPHY_API_KEY";
                    }else if(categoryIndex == 4){
                        // The term is URL-encoded, so "funny cats" is sent as "funny+cats".
                        String query = searchQuery != null ? URLEncoder.encode(searchQuery, "UTF-8") : null;
                        requestString = String.format(ServiceUrls.giphyApi + "/v1/gifs/search?q=%s&limit=50&fmt=json&api_key=YOUR_GIPHY_API_KEY", query);
                    }else {
                        requestString = String.format(ServiceUrls.giphyApi + "/v1/gifs/search?q=%s&limit=50&fmt=json&api_key=YOUR_GIPHY_API_KEY", categories[categoryIndex]);
                    }

                    Logger.logDebug("gifmaker.debug", "GiphyLoaderRunnable start " + categoryIndex + ", " + requestString);

                    OkHttpClient okHttpClient = new OkHttpClient();

                    Response response = okHttpClient
                            .newCall(new Request.Builder().url(requestString).build())
                            .execute();

                    // The whole response body is read as one string before it is parsed.
                    parseResponse(response.body().string());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sent on every path: success, no network, or an exception.
            sendMessage(305);
            Thread.interrupted();
        }
    }

    /**
     * Matches the save folder or "gifanime_" anywhere in the path, not just at its start.
     */
    public boolean isAppGif(String path) {
        return path != null && (path.contains(AppUtils.saveFolder) || path.contains("gifanime_"));
    }

    public ArrayList<GifItem> getGiphyGifs() {
        return giphyGifs;
    }

    public void search(String query) {
        // Null or empty terms are ignored, and the current results stay as they are.
        if(query == null || query.equals(""))
            return;
        searchQuery = query;
        categoryIndex = 4;
        sendMessage(304);
    }

    private class LocalScanTask implements Runnable {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            if (!Thread.interrupted()) {
                // Rows come back sorted by date_added in ascending order, and the loop walks them
                // from last to first, so files are visited newest first.
                Cursor localCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaProjection, null, null, "date_added");
                // A failed query still sends 303, and the lists keep their previous contents.
                if (localCursor == null) {
                    sendMessage(303);
                } else {
                    ArrayList<GifGroup> groups = new ArrayList<>();
                    ArrayList<String> folderNames = new ArrayList<>();
                    // The scan fills its own lists; the UI thread, which reads the shared ones,
                    // takes their contents over just before 303.
                    final ArrayList<GifGroup> newFolders = new ArrayList<>();
                    final ArrayList<GifItem> newLocalGifs = new ArrayList<>();
                    final ArrayList<GifItem> newAllLocalGifs = new ArrayList<>();
                    // An empty cursor skips the loop, so empty lists replace the old ones.
                    if (localCursor.moveToLast()) {
                        String folderName;
                        String displayName;
                        String filePath;
                        GifGroup group = null;
                        do {
                            // An interrupted scan stops without sending 303, and the lists keep
                            // the previous scan.
                            if (Thread.interrupted()) {
                                localCursor.close();
                                return;
                            }
                            folderName = localCursor.getString(localCursor.getColumnIndex(mediaProjection[1]));
                            displayName = localCursor.getString(localCursor.getColumnIndex(mediaProjection[2]));
                            filePath = localCursor.getString(localCursor.getColumnIndex(mediaProjection[3]));
                            // Rows without a path, with a missing file or with a non-GIF file are
                            // skipped.
                            if (filePath != null && new File(filePath).exists() && AppUtils.isGifFile(filePath)) {
                                if(isAppGif(filePath)){
                                    newLocalGifs.add(new GifItem(displayName, filePath));
                                }else {
                                    // folderNames and groups grow together, so a folder name's index
                                    // in folderNames is its group's index in groups. The first
                                    // (newest) file seen in a folder is the one passed to
                                    // GifGroup.
                                    if (!folderNames.contains(folderName)) {
                                        group = new GifGroup(folderName, filePath);
                                        groups.add(group);
                                        folderNames.add(folderName);
                                    } else {
                                        group = groups.get(folderNames.indexOf(folderName));
                                    }
                                    group.addGif(new GifItem(displayName, filePath));
                                }
                            }
                        } while (localCursor.moveToPrevious());
                    }
                    localCursor.close();
                    newFolders.addAll(groups);
                    // Labels are compared case-insensitively. Example: "Download", "camera" and a
                    // null label sort as null, "camera", "Download".
                    Collections.sort(newFolders, new Comparator<GifGroup>() {
                        public int compareGroups(GifGroup first, GifGroup second) {
                            // A file at the storage root has no folder name; such groups come first.
                            if (first.label != null) {
                                return second.label != null ? first.label.compareToIgnoreCase(second.label) : 1;
                            } else {
                                return second.label != null ? -1 : 0;
                            }
                        }

                        @Override
                        public int compare(GifGroup o1, GifGroup o2) {
                            return compareGroups(o1,o2);
                        }
                    });
                    // Flattens the sorted groups, keeping the order of items inside each group.
                    for(GifGroup group : newFolders){
                        for(GifItem item : group.getGifs()){
                            newAllLocalGifs.add(item);
                        }
                    }
                    // Newest lastModified first; equal times compare as 0 and keep their order,
                    // because Collections.sort is stable.
                    Collections.sort(newLocalGifs, new Comparator<GifItem>() {
                        public int compareItems(GifItem first, GifItem second) {
                            return first.lastModified > second.lastModified ? -1 : (first.lastModified < second.lastModified ? 1 : 0);
                        }

                        @Override
                        public int compare(GifItem o1, GifItem o2) {
                            return compareItems(o1,o2);
                        }
                    });
                    // The swap is posted before 303 is sent. The handler's queue runs both in
                    // order, so the shared lists are refilled before the controller hears 303.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (folders != null) {
                                folders.clear();
                            }else{
                                folders = new ArrayList<>();
                            }
                            if(localGifs != null){
                                localGifs.clear();
                            }else{
                                localGifs = new ArrayList<>();
                            }
                            if(allLocalGifs != null){
                                allLocalGifs.clear();
                            }else{
                                allLocalGifs = new ArrayList<>();
                            }
                            folders.addAll(newFolders);
                            localGifs.addAll(newLocalGifs);
                            allLocalGifs.addAll(newAllLocalGifs);
                        }
                    });
                    sendMessage(303);
                    // The result of interrupted() is discarded; the call only clears the thread's
                    // interrupt flag.
                    Thread.interrupted();
                }
            }
        }
    }

    /**
     * Can be called from any thread, because the message is queued for the handler's thread. It
     * must not be called after release, which sets the handler to null.
     */
    public void sendMessage(int what) {
        Message message = this.handler.obtainMessage();
        message.what = what;
        message.sendToTarget();
    }

    public ArrayList<GifGroup> getFolders() {
        return this.folders;
    }

    public ArrayList<GifItem> getAllLocalGifs() {
        return this.allLocalGifs;
    }

    /**
     * Joins both worker threads and then removes every queued message and posted swap, so neither
     * a late 303 nor a late list swap reaches the controller after this.
     */
    public void release() {
        stopScanThread();
        stopGiphyThread();
        if (this.mediaObserver != null) {
            this.context.getContentResolver().unregisterContentObserver(this.mediaObserver);
            this.mediaObserver = null;
        }
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
    }

    /**
     * Runs on the calling thread, which blocks while a previous scan is interrupted and joined.
     */
    public void startScan() {
        stopScanThread();
        this.scanThread = new Thread(new LocalScanTask());
        this.scanThread.start();
    }
}
