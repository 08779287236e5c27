package com.pelteto.gifmaker.gifcreator.loader;

import android.content.Context;

/**
 * The process's one media loader, with the listener it reports to (null for none).
 */
public class MediaLoader {
    private static MediaLoader instance;
    private LoaderListener listener;

    public static synchronized MediaLoader getInstance(Context context) {
        if (instance == null) {
            instance = new MediaLoader();
        }
        return instance;
    }

    public void setListener(LoaderListener listener) {
        this.listener = listener;
    }
}
