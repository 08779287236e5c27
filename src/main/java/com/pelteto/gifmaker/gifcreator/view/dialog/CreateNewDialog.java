/*
 * Shows a fullscreen, lightly dimmed sheet of creation options that slides up on show. Every
 * dismissal path slides it down first and only then closes it for real. Option buttons forward
 * fixed codes to an OnDialogActionListener. The ad slot holds either a native ad from AdManager or
 * a house ad for the app named by skypePackage. The house ad appears only when that app is not
 * installed, a coin toss passes, and a daily counter kept in preferences allows it.
 */
package com.pelteto.gifmaker.gifcreator.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AdManager;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.view.DialogFactory.OnDialogActionListener;

import java.util.Calendar;
import java.util.Random;

public class CreateNewDialog extends Dialog implements DialogInterface.OnShowListener, View.OnClickListener {

    private View contentView;
    private Context context;
    private OnDialogActionListener optionListener;
    private RelativeLayout adContainer;

    public CreateNewDialog(Context context) {
        super(context);
        this.context = context;
        initViews();
    }


    private void initViews() {
        // The content starts GONE and stays hidden until onShow starts the slide-in animation.
        contentView = LayoutInflater.from(context).inflate(R.layout.custom_dialog_create_new, null);
        // Android requires requestWindowFeature before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        // Alpha 25 out of 255 gives only a faint black tint behind the sheet.
        colorDrawable.setAlpha(25);
        getWindow().setBackgroundDrawable(colorDrawable);
        setContentView(contentView);
        contentView.setVisibility(View.GONE);
        contentView.setOnClickListener(this);
        // Buttons the device cannot use are hidden together with their padding views, so no empty
        // gaps remain.
        if (AppUtils.hasCamera(getContext())){
            contentView.findViewById(R.id.btn_create_new_from_camera).setOnClickListener(this);
        } else {
            contentView.findViewById(R.id.btn_create_new_from_camera).setVisibility(View.GONE);
            contentView.findViewById(R.id.view_padding_camera_button).setVisibility(View.GONE);
        }
        if (AppUtils.isLollipopOrLater()) {
            contentView.findViewById(R.id.btn_create_new_from_recorder).setOnClickListener(this);
        } else {
            contentView.findViewById(R.id.btn_create_new_from_recorder).setVisibility(View.GONE);
            contentView.findViewById(R.id.view_padding_recorder_button).setVisibility(View.GONE);
        }
        contentView.findViewById(R.id.btn_create_new_from_device_video).setOnClickListener(this);
        contentView.findViewById(R.id.btn_create_new_from_multi_image).setOnClickListener(this);
        contentView.findViewById(R.id.btn_create_new_from_gif_link).setOnClickListener(this);
        contentView.findViewById(R.id.btn_create_new_from_link_video).setOnClickListener(this);
        setOnShowListener(this);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        adContainer= contentView.findViewById(R.id.content_native_ads_create_new_dialog);
        loadAd();
    }

    /**
     * Because of short-circuiting, isFrequencyAllowed is evaluated, and its counter bumped, only
     * when the coin toss passes. Otherwise a native ad is requested.
     */
    private void loadAd(){
        if(!isSkypeInstalled()) {
            if(isRandomlyChosen() && isFrequencyAllowed()) {
                showHouseAd();
                return;
            }
        }
        adContainer.removeAllViews();
        // Converts the pixel dimension to dp. For example, 300 px at density 2.0 gives 150.
        int adWidth = (int) (contentView.getResources().getDimensionPixelSize(R.dimen.native_ads_dialog_width) / context.getResources().getDisplayMetrics().density);
        int adHeight = (int) (contentView.getResources().getDimensionPixelSize(R.dimen.native_ads_dialog_height)  / context.getResources().getDisplayMetrics().density);
        AdManager.getInstance(context).addNativeAd(adContainer, adWidth, adHeight, "ca-app-pub-0000000000000000/0000000000", new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // When the native ad fails, the house ad is shown without the coin toss or the
                // daily limit, unless the target app is installed.
                if(isSkypeInstalled()) return;
                showHouseAd();
            }
        });
    }

    /**
     * Preference keys for the house-ad counter and the day it was last reset.
     */
    public final String prefCountKey = "count_collage";
    public final String prefDateKey = "date_collage";
    public final String skypePackage = "com.recorder.skypeaudio.skypevideo";
    private void showHouseAd() {
        View houseAdView = LayoutInflater.from(context).inflate(R.layout.collage_maker_ads_layout, null);
        houseAdView.findViewById(R.id.btn_install).setOnClickListener(this);
        adContainer.removeAllViews();
        adContainer.addView(houseAdView);
    }

    public void showWithListener(OnDialogActionListener optionListener) {
        this.optionListener = optionListener;
        // If ads are disabled, the slot is hidden before showing.
        if(!AdManager.getInstance(context).adsEnabled && adContainer!=null){
            adContainer.setVisibility(View.GONE);
        }
        super.show();
    }

    public void animateVisibility(boolean visible) {
        // The tag records the latest requested state, and onAnimationEnd reads the tag rather than
        // visible. A show that interrupts a hide therefore keeps the dialog open.
        contentView.setTag(visible);
        contentView.clearAnimation();
        contentView.setVisibility(View.VISIBLE);
        // Slides vertically by the view's own height: from one height below into place when
        // showing, and back down when hiding.
        Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, visible ? 1.0f : 0.0f,
                Animation.RELATIVE_TO_SELF, visible ? 0.0f : 1.0f
        );
        anim.setDuration(250);
        anim.setInterpolator(new LinearInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!((boolean) contentView.getTag())) {
                    // Calls the real Dialog.dismiss, since dismiss() is overridden to animate.
                    dismissDialog();
                    contentView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        contentView.startAnimation(anim);
    }

    /**
     * Allows three showings per calendar day. The first ever call stamps the date and bumps the
     * count 0 to 1. Same-day calls then go 1 to 2 and 2 to 3, and the next call returns false. A
     * call on a different day resets the count to 1 and the stamp, and returns true. Days are
     * compared by day of year only.
     */
    public boolean isFrequencyAllowed(){
        Calendar calendar = Calendar.getInstance();
        int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
        int count = AppUtils.getIntPref(context, prefCountKey);
        long lastDate = AppUtils.getLongPref(context, prefDateKey);

        boolean result = false;
        if (lastDate == 0) {
            AppUtils.putIntPref(context, prefCountKey, count + 1);
            AppUtils.putLongPref(context, prefDateKey, System.currentTimeMillis());
            result = true;
        } else {
            calendar.setTimeInMillis(lastDate);
            int date = calendar.get(Calendar.DAY_OF_YEAR);
            if (date == currentDay && count < 3) {
                AppUtils.putIntPref(context, prefCountKey, count + 1);
                result = true;
            } else if (date != currentDay) {
                AppUtils.putIntPref(context, prefCountKey, 1);
                AppUtils.putLongPref(context, prefDateKey, System.currentTimeMillis());
                result = true;
            }
        }
        return result;
    }

    public boolean isRandomlyChosen() {
        return new Random().nextBoolean();
    }

    public Intent getSkypeIntent() {
        Intent launchIntent;
        PackageManager pm = context.getPackageManager();
        try {
            // A null launch intent is routed into the catch, so both "not found" cases fall back
            // to a store page for the package.
            launchIntent = pm.getLaunchIntentForPackage(skypePackage);
            if (launchIntent == null) {
                throw new PackageManager.NameNotFoundException();
            }
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        } catch (PackageManager.NameNotFoundException e) {
            launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + skypePackage));
        }
        return launchIntent;
    }

    public boolean isSkypeInstalled() {
        boolean found = false;
        PackageManager pm = context.getPackageManager();
        try {
            // Any exception is swallowed and reported as not installed.
            if (pm.getLaunchIntentForPackage(skypePackage) != null) found = true;
        } catch (Exception e) {

        }
        return found;
    }

    @Override
    public void dismiss() {
        animateVisibility(false);
    }

    public void dismissDialog() {
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        animateVisibility(false);
    }

    @Override
    public void onClick(View v) {
        // Every click starts the hide animation first, including a click on the backdrop or the
        // install button.
        animateVisibility(false);
        switch (v.getId()) {
            case R.id.btn_create_new_from_camera:
                if (optionListener != null)
                    optionListener.onAction(256);
                break;
            case R.id.btn_create_new_from_recorder:
                if (optionListener != null)
                    optionListener.onAction(257);
                break;
            case R.id.btn_create_new_from_multi_image:
                if (optionListener != null)
                    optionListener.onAction(252);
                break;
            case R.id.btn_create_new_from_device_video:
                if (optionListener != null)
                    optionListener.onAction(250);
                break;
            case R.id.btn_create_new_from_gif_link:
                if (optionListener != null)
                    optionListener.onAction(255);
                break;
            case R.id.btn_create_new_from_link_video:
                if (optionListener != null)
                    optionListener.onAction(253);
                break;
            case R.id.btn_install:
                // A count of 10 exceeds the daily limit of 3, so the house ad is not chosen again
                // until the day changes.
                AppUtils.putIntPref(context, prefCountKey, 10);
                ((Activity)context).startActivity(getSkypeIntent());
                loadAd();
                break;
            default:
                break;
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        animateVisibility(true);
    }
}
