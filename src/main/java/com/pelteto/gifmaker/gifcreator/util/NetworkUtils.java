package com.pelteto.gifmaker.gifcreator.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class NetworkUtils {

    /**
     * True when the system reports an active, connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * For callers without a Context: true when the configured web service (ServiceUrls.giphyApi)
     * takes a connection, within 5 s. Network I/O: call it off the main thread.
     */
    public static boolean isNetworkAvailable() {
        try (Socket socket = new Socket()) {
            URL url = new URL(ServiceUrls.giphyApi);
            socket.connect(new InetSocketAddress(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort()), 5000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Requests the URL and is true on a 2xx answer. Network I/O: call it off the main thread.
     */
    public static boolean isUrlReachable(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } catch (IOException | ClassCastException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
