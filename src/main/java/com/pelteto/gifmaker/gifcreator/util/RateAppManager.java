package com.pelteto.gifmaker.gifcreator.util;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;

import com.pelteto.gifmaker.gifcreator.view.dialog.RateAppDialog;

/**
 * Asks for a store rating once the app has been in use long enough. Rated is the "rate_app" flag
 * that the rate dialogs set.
 */
public class RateAppManager {
    private static RateConfig config;
    private static long installDate;
    private static int launchTimes;

    /**
     * The prompt is due when both are reached: days since the first start, and starts.
     */
    public static class RateConfig {
        private final int installDays;
        private final int launchTimes;

        public RateConfig(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }
    }

    public static void setConfig(RateConfig rateConfig) {
        config = rateConfig;
    }

    /**
     * Counts this start; the first one also records the install date.
     */
    public static void loadPreferences(Context context) {
        installDate = AppUtils.getLongPref(context, "rate_install_date");
        if (installDate == 0) {
            installDate = System.currentTimeMillis();
            AppUtils.putLongPref(context, "rate_install_date", installDate);
        }
        launchTimes = AppUtils.getIntPref(context, "rate_launch_times") + 1;
        AppUtils.putIntPref(context, "rate_launch_times", launchTimes);
    }

    /**
     * Shows RateAppDialog when it is due and the app is not rated yet. Showing starts the count
     * again, so a declined prompt returns only after as many days and starts.
     */
    public static void tryShowRateDialog(Activity activity) {
        if (config == null || AppUtils.getBooleanPref(activity, "rate_app")) return;
        if (launchTimes < config.launchTimes
                || System.currentTimeMillis() - installDate < config.installDays * DateUtils.DAY_IN_MILLIS) return;
        installDate = System.currentTimeMillis();
        launchTimes = 0;
        AppUtils.putLongPref(activity, "rate_install_date", installDate);
        AppUtils.putIntPref(activity, "rate_launch_times", launchTimes);
        new RateAppDialog(activity).show();
    }

    /**
     * Opens the app's store page.
     */
    public static void rateApp(Context context) {
        AppUtils.openAppInMarket(context, context.getPackageName());
    }
}
