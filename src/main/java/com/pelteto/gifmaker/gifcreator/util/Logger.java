package com.pelteto.gifmaker.gifcreator.util;

import android.util.Log;

/**
 * Debug logging over android.util.Log. The one-argument forms log under the app's own tag. A null
 * message (e.g. an exception without one) is logged as "null".
 */
public class Logger {
    private static final String TAG = "gifmaker";

    public static void logInfo(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logWarning(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void logTrace(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }
}
