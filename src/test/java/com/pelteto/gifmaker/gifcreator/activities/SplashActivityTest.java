/*
 * Runs the splash screen's ad flow under Robolectric and checks what it shows and what it starts
 * next. launch() sets up a fresh SplashActivity and advances the main looper with the kit's idle.
 * next() reads the intent that activity started. The tests cover an ad with its countdown and the
 * hand-off to MainActivity, the stored preferences that decide whether an ad appears at all, and a
 * back press during the countdown. The shared AdManager's adsEnabled flag is set before each test,
 * so an earlier test that turns ads off cannot leak into the next.
 */
package com.pelteto.gifmaker.gifcreator.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AdManager;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.pelteto.gifmaker.gifcreator.HomeTestKit.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void adsOn() {
        // AdManager outlives a test; a fresh install is not premium.
        AdManager.getInstance(app).adsEnabled = true;
    }

    /**
     * Each call builds a new activity, so one test can launch the splash several times against the
     * same stored preferences. idle(100) lets work posted during startup run before the caller
     * looks at the views.
     */
    private ActivityController<SplashActivity> launch() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        idle(100);
        return splash;
    }

    /**
     * Robolectric's getNextStartedActivity removes the intent it returns from the queue and gives
     * null when nothing was started, so a second call sees only later starts.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void adCountsDownSevenSecondsAndTheNextLaunchHasNone() {
        Activity splash = launch().get();
        idle(600); // the icon slides up
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ads_counter_layout).getVisibility());
        assertEquals(1, ((FrameLayout) splash.findViewById(R.id.ads_container)).getChildCount());
        // The countdown is seven seconds. Three more seconds of idling leave the counter at 7 - 3
        // = 4, and home must not have been opened yet.
        idle(3000);
        assertEquals("4", ((TextView) splash.findViewById(R.id.ads_counter)).getText().toString());
        assertNull(next(splash));
        // Five more seconds run past the end of the countdown, so by now MainActivity has been
        // started and the splash is finishing.
        idle(5000);
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The next launch shows no ad and opens home after a second.
        Activity second = launch().get();
        assertEquals(0, ((FrameLayout) second.findViewById(R.id.ads_container)).getChildCount());
        idle(1000);
        assertEquals(MainActivity.class.getName(), next(second).getComponent().getClassName());
    }

    @Test
    public void splashAdRules() {
        // Daily limit: with 4 shown today (limit 3) no ad; on another day the count restarts.
        AppUtils.putLongPref(app, "last_time_show_splash_ads", System.currentTimeMillis());
        // The last-show time is now, so the count of 4 belongs to today and is above the limit.
        AppUtils.putIntPref(app, "number_show_splash_ads_today", 4);
        assertEquals(0, ((FrameLayout) launch().get().findViewById(R.id.ads_container)).getChildCount());
        // 86400000 ms is 24 h, which puts the last showing on an earlier day, so the old count no
        // longer blocks the ad.
        AppUtils.putLongPref(app, "last_time_show_splash_ads", System.currentTimeMillis() - 86400000L);
        assertEquals(1, ((FrameLayout) launch().get().findViewById(R.id.ads_container)).getChildCount());
        // Showing the ad restarts today's count at 1 instead of adding to the old 4.
        assertEquals(1, AppUtils.getIntPref(app, "number_show_splash_ads_today"));

        // Premium (ads off): no ad.
        AppUtils.putBooleanPref(app, "last_time_have_show_splash_ads", false);
        // The earlier launch in this test showed an ad, and the first test shows that a launch
        // right after an ad gets none. Clearing that preference first means only the ads-off flag
        // can explain an empty container here.
        AdManager.getInstance(app).adsEnabled = false;
        assertEquals(0, ((FrameLayout) launch().get().findViewById(R.id.ads_container)).getChildCount());
    }

    @Test
    public void backDuringAdCountdownOpensNothing() {
        Activity splash = launch().get();
        idle(1000);
        // Back is pressed about a second into the countdown. Ten seconds is well past the
        // seven-second countdown, so any delayed start would have happened by the time of the
        // check.
        splash.onBackPressed();
        idle(10000);
        assertNull(next(splash));
    }
}
