package com.pelteto.gifmaker.gifcreator.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.pelteto.gifmaker.gifcreator.billing.PremiumManager;

/**
 * Banner, native and interstitial ads. adsEnabled follows the premium state: PremiumManager sets
 * it on every change, and the first value is read from it.
 */
public class AdManager {
    // An interstitial is due again this long after the last one shown.
    private static final long INTERSTITIAL_INTERVAL = 60 * 1000;
    private static AdManager instance;
    private Context context;
    public boolean adsEnabled = true;
    private InterstitialAd interstitialAd;
    private AdClosedListener closedListener;
    private long lastInterstitialTime;

    public interface AdClosedListener {
        void onAdClosed();
    }

    private AdManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The instance is stored before the premium state is asked for, so a PremiumManager that sets
     * the flag while it is being created finds this one.
     */
    public static AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager(context);
            instance.setAdsEnabled(!PremiumManager.getInstance(context).isPremium());
        }
        return instance;
    }

    /**
     * Enabling loads the first interstitial.
     */
    public void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
        if (adsEnabled && interstitialAd == null) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // The next one is loaded before the caller goes on.
                    interstitialAd.loadAd(buildAdRequest());
                    AdClosedListener listener = closedListener;
                    closedListener = null;
                    if (listener != null) {
                        listener.onAdClosed();
                    }
                }
            });
            interstitialAd.loadAd(buildAdRequest());
        }
    }

    public AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    public void loadBannerAd(AdView adView) {
        adView.loadAd(buildAdRequest());
    }

    /**
     * Null when ads are off. The view stays GONE until its ad has loaded.
     */
    public NativeExpressAdView createNativeExpressAd(int widthDp, int heightDp, String adUnitId) {
        if (!adsEnabled) return null;
        final NativeExpressAdView adView = new NativeExpressAdView(context);
        adView.setAdSize(new AdSize(widthDp, heightDp));
        adView.setAdUnitId(adUnitId);
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(buildAdRequest());
        return adView;
    }

    public void addNativeAd(ViewGroup container, int widthDp, int heightDp, String adUnitId) {
        addNativeAd(container, widthDp, heightDp, adUnitId, null);
    }

    /**
     * Adds a native ad of that size into the container and loads it; listener (may be null)
     * hears how the load went. Nothing is added when ads are off.
     */
    public void addNativeAd(ViewGroup container, int widthDp, int heightDp, String adUnitId, AdListener listener) {
        if (!adsEnabled) return;
        NativeExpressAdView adView = new NativeExpressAdView(container.getContext());
        adView.setAdSize(new AdSize(widthDp, heightDp));
        adView.setAdUnitId(adUnitId);
        if (listener != null) {
            adView.setAdListener(listener);
        }
        container.addView(adView);
        adView.loadAd(buildAdRequest());
    }

    /**
     * Shows the interstitial when ads are on and one is loaded; listener (may be null) is called
     * once it is closed, or at once when none is shown.
     */
    public void showInterstitial(AdClosedListener listener) {
        if (adsEnabled && interstitialAd != null && interstitialAd.isLoaded()) {
            closedListener = listener;
            lastInterstitialTime = System.currentTimeMillis();
            interstitialAd.show();
        } else if (listener != null) {
            listener.onAdClosed();
        }
    }

    /**
     * As showInterstitial, but only when INTERSTITIAL_INTERVAL has passed since the last one.
     */
    public void showInterstitialIfDue(AdClosedListener listener) {
        if (System.currentTimeMillis() - lastInterstitialTime >= INTERSTITIAL_INTERVAL) {
            showInterstitial(listener);
        } else if (listener != null) {
            listener.onAdClosed();
        }
    }
}
