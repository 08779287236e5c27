/*
 * Splash screen that starts the GIF encoder, remote config and ad manager, spins a button, then
 * opens MainActivity either after a short delay or after an ad has been shown with a countdown.
 * onCreate asks shouldShowAds, which reads stored preferences and remote config. If an ad may
 * appear, it is loaded once the ad container has been laid out. A loaded ad slides the icon aside,
 * reveals the ad and counter, and starts a seven-second countdown that ends in goToMain. The
 * finished flag, set by finish and Back, stops the countdown, the ad callback and the fallback
 * timer from navigating afterwards.
 */
package com.pelteto.gifmaker.gifcreator.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.pelratra.studio.gifmaker.encoder.GifEncoder;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AdManager;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.RemoteConfigManager;
import com.pelteto.gifmaker.gifcreator.view.CustomTextView;

import java.util.Calendar;

public class SplashActivity extends AppCompatActivity {
    private Animation spinAnimation;
    private ImageView boundButton;
    private FrameLayout adsContainer;
    /**
     * Set by finish() and onBackPressed(). Each delayed path checks it before navigating, so
     * goToMain does not run again after the screen has closed.
     */
    private boolean finished;
    /**
     * True only once an ad has reported loaded. While it is true, the fallback timer in onCreate
     * skips its navigation and leaves the countdown to end the screen.
     */
    private boolean adLoaded;
    private View adsCounterLayout;
    private CustomTextView adsCounter;
    private View splashIcon;
    private NativeExpressAdView adView;

    /**
     * Shows the remaining seconds and calls itself again every 1000 ms. At 0 it opens
     * MainActivity, so countdown(7) shows 7 down to 0, about seven seconds. It stops once the
     * activity is finished (e.g. by Back).
     */
    private void countdown(final int second) {
        if (finished) return;
        adsCounter.setText(second + "");

        if (second <= 0) {
            goToMain();
        } else {
            adsCounter.postDelayed(new Runnable() {
                @Override
                public void run() {
                    countdown(second - 1);
                }
            }, 1000);
        }
    }

    private void loadAd() {
        float density = getResources().getDisplayMetrics().density;
        // The container size is in pixels but AdSize takes dp, so dividing by density converts it;
        // for example, 720 px at density 2.0 gives 360 dp. This relies on loadAd running after
        // layout, when the size is known.
        int adWidth = (int) (adsContainer.getWidth() / density);
        int adHeight = (int) (adsContainer.getHeight() / density);

        adView = new NativeExpressAdView(this);
        adView.setAdSize(new AdSize(adWidth, adHeight));
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adsContainer.addView(adView);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Nothing is shown on failure. adLoaded stays false, so the fallback timer opens
                // MainActivity.
                adLoaded = false;
            }

            @Override
            public void onAdLoaded() {
                adLoaded = true;

                // An ad that arrives after the activity has finished is not counted and not
                // animated.
                if (!finished) {
                    onAdsShown();
                }
            }
        });

        adView.loadAd(AdManager.getInstance(this).buildAdRequest());
    }

    /**
     * Records the impression for shouldShowAds. It raises today's count, marks that this splash
     * showed an ad so the next launch skips one, and stores the time used to detect a new day. It
     * then stops the spin and posts the slide.
     */
    private void onAdsShown() {
        // update state
        int shownToday = AppUtils.getIntPref(this, "number_show_splash_ads_today");
        AppUtils.putIntPref(this, "number_show_splash_ads_today", shownToday + 1);
        AppUtils.putBooleanPref(this, "last_time_have_show_splash_ads", true);
        AppUtils.putLongPref(this, "last_time_show_splash_ads", System.currentTimeMillis());

        boundButton.clearAnimation();

        // Posting runs the slide from the view's message queue, after the current callback has
        // returned.
        splashIcon.post(new Runnable() {
            @Override
            public void run() {
                slideIconUp();
            }
        });
    }

    private void slideIconUp() {
        // The distance that puts the icon's bottom edge 5 dp above the container's top. For
        // example, a container at 1200 px with an icon at 400 px that is 300 px tall, at density
        // 2, gives 1200 − 300 − 400 − 10 = 490 px.
        float offsetY = adsContainer.getY() - splashIcon.getHeight() - splashIcon.getY() - (5 * getResources().getDisplayMetrics().density);
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, offsetY);
        anim.setDuration(500);
        // Keeps the icon at its end position; without this it would jump back when the animation
        // ends.
        anim.setFillAfter(true);

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The ad and counter appear only after the icon has finished moving.
                adsCounterLayout.setVisibility(View.VISIBLE);
                adsContainer.setVisibility(View.VISIBLE);
                countdown(7);
            }
        });

        splashIcon.startAnimation(anim);
    }

    private void goToMain() {
        // finish() below sets finished, so any timer still pending does nothing.
        boundButton.clearAnimation();

        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
        // Called after startActivity and finish to replace the default transition with a fade.
        overridePendingTransition(R.anim.lsq_fade_in, R.anim.lsq_fade_out);
    }

    /**
     * Returns false when ads are disabled or remote config turns splash ads off. Otherwise an ad
     * is allowed if none was ever recorded, if the day of year differs from the last one, or if
     * today's count is at most the remote limit; with a limit of 3, counts 0 to 3 allow and 4
     * blocks. If the previous splash showed an ad, the flag is cleared and this launch is skipped,
     * so two launches in a row never both show one.
     */
    private boolean shouldShowAds() {
        boolean show = false;
        AdManager adManager = AdManager.getInstance(this);

        if (adManager.adsEnabled) {
            RemoteConfigManager remoteConfig = RemoteConfigManager.getInstance();
            boolean showAds = remoteConfig.getBoolean(RemoteConfigManager.showAdsSplashKey);
            if (showAds) {
                show = true;

                long lastTimeShowAd = AppUtils.getLongPref(this, "last_time_show_splash_ads");
                Calendar calendar = Calendar.getInstance();
                int currDay = calendar.get(Calendar.DAY_OF_YEAR);
                calendar.setTimeInMillis(lastTimeShowAd);
                int lastDay = calendar.get(Calendar.DAY_OF_YEAR);

                if ((lastTimeShowAd == 0) || (lastDay != currDay)
                        || (AppUtils.getIntPref(this, "number_show_splash_ads_today") <= remoteConfig.getDouble(RemoteConfigManager.numberShowAdsKey))) {
                    show = true;

                    if (lastDay != currDay) {
                        // Starts the new day's count at zero; onAdsShown raises it again.
                        AppUtils.putIntPref(this, "number_show_splash_ads_today", 0);
                    }
                } else {
                    show = false;
                }

                boolean lastTimeShowAds = AppUtils.getBooleanPref(this, "last_time_have_show_splash_ads");
                // Because the flag is cleared here, the launch after a skipped one may show an ad
                // again.
                if (lastTimeShowAds) {
                    AppUtils.putBooleanPref(this, "last_time_have_show_splash_ads", false);
                    show = false;
                }
            }

        }

        return show;
    }

    @Override
    public void finish() {
        // Set before super.finish so that callbacks arriving later see it.
        finished = true;
        super.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finished = true;
    }

    @Override
    protected void onDestroy() {
        // adView stays null when no ad was requested.
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GifEncoder.init(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash_screen);

        // Config and the ad manager are set up before shouldShowAds reads from them.
        RemoteConfigManager.init();
        AdManager.getInstance(getApplicationContext());

        spinAnimation = AnimationUtils.loadAnimation(this, R.anim.clockwise);
        splashIcon = findViewById(R.id.splash_icon);
        boundButton = (ImageView) findViewById(R.id.splash_bound_button_gif);
        adsContainer = (FrameLayout) findViewById(R.id.ads_container);
        adsCounterLayout = findViewById(R.id.ads_counter_layout);
        adsCounter = (CustomTextView) findViewById(R.id.ads_counter);

        final boolean showAds = shouldShowAds();

        if (showAds) {
            // loadAd needs the container's measured size, so it waits for a layout pass. The
            // listener then removes itself so the ad is created only once.
            adsContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            adsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            loadAd();
                        }
                    });
        }

        boundButton.startAnimation(spinAnimation);

        finished = false;
        adLoaded = false;

        // Fallback exit after 1 s without ads, or 5 s when an ad was requested. It goes to
        // MainActivity unless an ad has loaded, in which case the countdown leaves, or the
        // activity has already finished.
        boundButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!finished && !adLoaded) {
                    goToMain();
                }
            }
        }, showAds ? 5000 : 1000);
    }
}
