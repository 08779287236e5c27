package com.pelteto.gifmaker.gifcreator.util;

import java.util.HashMap;

/**
 * The remotely tunable values: splash ads on or off, and how many splash ads a day. No remote
 * source is reachable, so the values are the app's own defaults, set by init.
 */
public class RemoteConfigManager {
    public static String showAdsSplashKey = "show_ads_splash";
    public static String numberShowAdsKey = "number_show_ads_splash";

    private static RemoteConfigManager instance;
    private final HashMap<String, Object> values = new HashMap<>();

    public static synchronized RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    public static void init() {
        RemoteConfigManager config = getInstance();
        config.values.put(showAdsSplashKey, true);
        config.values.put(numberShowAdsKey, 3.0);
    }

    /**
     * False for a key without a value.
     */
    public boolean getBoolean(String key) {
        Object value = values.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    /**
     * 0 for a key without a value.
     */
    public double getDouble(String key) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }
}
