/*
 * Callback that a download task calls with the absolute path of the saved file.
 */
package com.pelteto.gifmaker.gifcreator.download;

public interface DownloadCallback {
    void onFinished(String result);
}
