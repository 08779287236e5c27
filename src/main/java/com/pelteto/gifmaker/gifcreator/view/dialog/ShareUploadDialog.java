/*
 * Shows a full-screen sheet of share and upload buttons, plus a native ad, over a faint dark
 * backdrop, and slides it in and out. showWithListener stores the callback, hides the ad slot when
 * ads are off and shows the window; onShow then starts the slide-in. Every closing path (dismiss,
 * back key, any click) runs the slide-out instead, and the window is only really dismissed,
 * through dismissDialog, when that animation ends. The clicked button is reported to the listener
 * as a fixed integer code.
 */
package com.pelteto.gifmaker.gifcreator.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AdManager;
import com.pelteto.gifmaker.gifcreator.view.DialogFactory;

public class ShareUploadDialog extends Dialog implements DialogInterface.OnShowListener, View.OnClickListener {
    private Context context;
    private RelativeLayout adsLayout;
    /**
     * Starts GONE so nothing appears before the slide-in; its tag holds the direction of the
     * latest slide.
     */
    private View contentView;
    /**
     * Replaced on each showWithListener; when null, clicks only close the sheet.
     */
    private DialogFactory.OnDialogActionListener listener;


    public ShareUploadDialog(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Inflate custom layout
        contentView = LayoutInflater.from(context).inflate(R.layout.custom_dialog_share_upload, null);
        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // set fullscreen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // semi-transparent black background
        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        // Alpha 25 out of 255 gives roughly 10% opaque black behind the sheet.
        colorDrawable.setAlpha(25);
        getWindow().setBackgroundDrawable(colorDrawable);
        setContentView(contentView);
        // hide content layout for animation
        contentView.setVisibility(View.GONE);
        // The content root listens too, so a tap outside the buttons closes the sheet without an
        // action.
        contentView.setOnClickListener(this);

        contentView.findViewById(R.id.btn_share_facebook).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_twitter).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_instagram).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_google_plus).setOnClickListener(this);
        contentView.findViewById(R.id.btn_upload_giphy).setOnClickListener(this);
        contentView.findViewById(R.id.btn_upload_imgur).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_whatsapp).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_to_video).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_more_option).setOnClickListener(this);

        // onShow below starts the slide-in once the window is displayed.
        setOnShowListener(this);
        // fill the screen
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        adsLayout = contentView.findViewById(R.id.content_native_ads_share_dialog);
        // ad size in dp
        int adsWidth = (int) (contentView.getResources().getDimensionPixelSize(R.dimen.native_ads_dialog_width) / context.getResources().getDisplayMetrics().density);
        int adsHeight = (int) (contentView.getResources().getDimensionPixelSize(R.dimen.native_ads_dialog_height) / context.getResources().getDisplayMetrics().density);
        AdManager.getInstance(context).addNativeAd(adsLayout, adsWidth, adsHeight, "ca-app-pub-0000000000000000/1111111111");

    }

    /**
     * Bypasses the animated dismiss override and closes the window at once; the slide-out ends
     * here.
     */
    public void dismissDialog() {
        super.dismiss();
    }

    public void showWithListener(DialogFactory.OnDialogActionListener listener) {
        this.listener = listener;
        // Checked at each show, so the ad slot follows the current ads setting rather than the one
        // at construction.
        if(!AdManager.getInstance(context).adsEnabled && adsLayout != null) {
        	adsLayout.setVisibility(View.GONE);
        }

        // Calls super.show directly; onShow then starts the slide-in.
        super.show();
    }

    public void animateSlide(boolean isShowing) {
        // Store mode
        contentView.setTag(isShowing);
        // Cancels any running slide before starting the new one; the view is made visible for both
        // directions, since it starts GONE.
        contentView.clearAnimation();
        contentView.setVisibility(View.VISIBLE);
        // Create slide animation
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, isShowing ? 1.0f : 0.0f,
                Animation.RELATIVE_TO_SELF, isShowing ? 0.0f : 1.0f);
        // Y moves in units of the view's own height: from 1.0 (one full height below) to 0.0 when
        // showing, and the reverse when hiding, over 250 ms at constant speed.
        animation.setDuration(250);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Dismiss once the slide-out has finished
                if (!(Boolean) contentView.getTag()) {
                    // Only a finished slide-out, as recorded in the tag by the latest call, closes
                    // the window and hides the content.
                    dismissDialog();
                    contentView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        contentView.startAnimation(animation);
    }

    @Override
    public void dismiss() {
        // Any dismiss call from callers animates out first; the real dismissal follows in
        // onAnimationEnd.
        animateSlide(false);
    }

    @Override
    public void onBackPressed() {
        // Back also slides the sheet out instead of closing it at once.
        animateSlide(false);
    }


    @Override
    public void onClick(View view) {
        // The slide-out starts before the listener is called, so the callback runs while the sheet
        // is still animating.
        animateSlide(false);
        // Each button has a fixed code: 4, 5, 9, 10, 11 and 12 for the share buttons, 6 and 7 for
        // the two upload buttons, and 8 for more options; the content root matches no case.
        switch (view.getId()) {
            case R.id.btn_share_facebook:
                if (listener != null) {
                    listener.onAction(4);
                }
                break;
            case R.id.btn_share_twitter:
                if (listener != null) {
                    listener.onAction(5);
                }
                break;

            case R.id.btn_share_instagram:
                if (listener != null) {
                    listener.onAction(9);
                }
                break;

            case R.id.btn_share_google_plus:
                if (listener != null) {
                    listener.onAction(10);
                }
                break;

            case R.id.btn_share_whatsapp:
                if (listener != null) {
                    listener.onAction(11);
                }
                break;

            case R.id.btn_share_to_video:
                if (listener != null) {
                    listener.onAction(12);
                }
                break;

            case R.id.btn_upload_giphy:
                if (listener != null) {
                    listener.onAction(6);
                }
                break;
            case R.id.btn_upload_imgur:
                if (listener != null) {
                    listener.onAction(7);
                }
                break;
            case R.id.btn_share_more_option:
                if (listener != null) {
                    listener.onAction(8);
                }
                break;

        }
    }


    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Animate show
        animateSlide(true);
    }
}
