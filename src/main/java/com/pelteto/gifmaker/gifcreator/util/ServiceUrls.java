package com.pelteto.gifmaker.gifcreator.util;

/**
 * Base addresses of the web services the app calls, the real ones by default. Tests point them
 * at a local server; the system property gifmaker.<field> sets one at start.
 */
public class ServiceUrls {
    /** Giphy's API: trending, search and lookup by ids (GifLoader, GifDownloadTask). */
    public static String giphyApi = System.getProperty("gifmaker.giphyApi", "https://api.giphy.com");
    /** The video-link resolver: POST /getvideo (VideoDownloadTask). */
    public static String videoResolver = System.getProperty("gifmaker.videoResolver", "http://catchvideo.net");
    /** Giphy's upload API: POST /v1/gifs (GiphyUpload). */
    public static String giphyUpload = System.getProperty("gifmaker.giphyUpload", "https://upload.giphy.com");
    /** Where Giphy serves a GIF by its id: /media/<id>/giphy.gif (GiphyUpload). */
    public static String giphyMedia = System.getProperty("gifmaker.giphyMedia", "https://media.giphy.com");
    /** Imgur's API: POST /3/image (ImgurUpload). */
    public static String imgurApi = System.getProperty("gifmaker.imgurApi", "https://api.imgur.com");
}
