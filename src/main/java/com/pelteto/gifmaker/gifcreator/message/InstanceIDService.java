package com.pelteto.gifmaker.gifcreator.message;

import android.content.Context;

import com.pelteto.gifmaker.gifcreator.util.AppUtils;

/**
 * Keeps the messaging token of this installation.
 */
public class InstanceIDService {
    /**
     * Stored under the key MainActivity reads, so the token is fetched only once.
     */
    public static void updateToken(Context context, String token) {
        AppUtils.putStringPref(context, "firebasse_token", token);
    }
}
