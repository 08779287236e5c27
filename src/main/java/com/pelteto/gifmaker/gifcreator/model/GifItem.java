/*
 * Describes one gif, built either from a local file, taking its modification time, or from a Giphy
 * API object, taking its id, page URL, image URLs and any cached files already on disk. getPath
 * returns localPath, else downloadPath, else null.
 */
package com.pelteto.gifmaker.gifcreator.model;

import com.pelteto.gifmaker.gifcreator.util.AppUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class GifItem {
    public String title;
    public String id;
    public String url;
    public String fixedWidthUrl;
    public String stillUrl;
    public String originalUrl;
    public String localPath;
    public boolean selected;
    public String filePath;
    public String thumbPath;
    public String downloadPath;
    public long lastModified;

    public GifItem(String title, String filePath) {
        this.title = title;
        this.filePath = filePath;
        File file = new File(filePath);
        if (file.exists()){
            this.lastModified = file.lastModified();
        } else {
            // -1 marks a file that did not exist when the item was built.
            this.lastModified = -1;
        }
        this.localPath = null;
        this.selected = false;
        this.stillUrl = null;
        this.originalUrl = null;
    }

    public GifItem(JSONObject dataObj) {
        // Any missing key throws a JSONException, which is printed and swallowed. Fields assigned
        // before the failure keep their values, and the rest stay at Java defaults (null, false,
        // 0).
        try {
            this.id = dataObj.getString("id");
            this.url = dataObj.getString("url");

            JSONObject imagesObj = dataObj.getJSONObject("images");
            this.stillUrl = imagesObj.getJSONObject("fixed_width_small_still").getString("url");
            // The small still is preferred; the fallbacks are tried only when the URL read is
            // empty, because a missing images entry throws instead.
            if (this.stillUrl == null || this.stillUrl.equals("")){
                this.stillUrl = imagesObj.getJSONObject("fixed_width_still").getString("url");
                if (this.stillUrl == null || this.stillUrl.equals("")) {
                    this.stillUrl = imagesObj.getJSONObject("fixed_height_still").getString("url");
                }
            }

            this.originalUrl = imagesObj.getJSONObject("original").getString("url");
            this.fixedWidthUrl = imagesObj.getJSONObject("fixed_width").getString("url");

            // filePath and thumbPath are set only when the files derived from the id already
            // exist; otherwise they are null.
            File file = new File(AppUtils.getGiphyFilePath(this.id));
            if (file.exists()){
                this.filePath = file.getAbsolutePath();
            } else {
                this.filePath = null;
            }

            File thumbFile = new File(AppUtils.getOriginalGifPath(this.id));
            if (thumbFile.exists()){
                this.thumbPath = thumbFile.getAbsolutePath();
            } else {
                this.thumbPath = null;
            }

            this.title = null;
            this.localPath = null;
            this.downloadPath = null;
            this.selected = false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * filePath and thumbPath are not consulted, so an item from either constructor returns null
     * until localPath or downloadPath is assigned.
     */
    public String getPath(){
        if (this.localPath != null) {
            return this.localPath;
        } else if (this.downloadPath != null) {
            return this.downloadPath;
        }
        return null;
    }
}
