package com.pelteto.gifmaker.gifcreator.shareupload;

/**
 * What Imgur answers to an upload: data.link is the uploaded image's address.
 */
public class ImgurResponse {
    public Data data = new Data();

    public static class Data {
        public String link;
    }
}
