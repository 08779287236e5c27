/*
 * Shows a link in a full-screen sheet with a label, two share buttons, a copy button and a native
 * ad, sliding in and out. showUrl stores the callback and link, renders the link as tappable HTML,
 * hides the ad slot when ads are off and shows the window; onShow starts the slide-in. Closing
 * through dismiss, back or most clicks runs the slide-out. The window is only dismissed when that
 * animation ends, which then fires onDismiss and the interstitial call. Copying the link leaves
 * the sheet open.
 */
package com.pelteto.gifmaker.gifcreator.view.dialog;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AdManager;
import com.pelteto.gifmaker.gifcreator.view.CustomTextView;
import com.pelteto.gifmaker.gifcreator.view.DialogFactory;

public class ShowUrlDialog extends Dialog implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener, View.OnClickListener {
    private Context context;
    private CustomTextView labelView;
    private CustomTextView urlLink;
    private RelativeLayout adsLayout;
    private View contentView;
    private DialogFactory.OnDialogActionListener listener;
    /**
     * Set by showUrl and read by the copy button; it is null until showUrl runs.
     */
    private String shareUrl;

    public ShowUrlDialog(Context context) {
        super(context);
        this.context = context;
        initViews();

    }

    private void initViews() {
        // Inflate custom layout
        contentView = LayoutInflater.from(context).inflate(R.layout.custom_dialog_show_url_upload, null);
        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // set fullscreen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // semi-transparent black background
        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        // Alpha 25 out of 255 leaves the backdrop about 10% opaque.
        colorDrawable.setAlpha(25);
        getWindow().setBackgroundDrawable(colorDrawable);
        setContentView(contentView);
        // hide content layout for animation
        contentView.setVisibility(View.GONE);
        // Taps on the content root fall into the default case and close the sheet.
        contentView.setOnClickListener(this);
        labelView = contentView.findViewById(R.id.label_show_url_dialog);
        urlLink = contentView.findViewById(R.id.dialog_show_url_link);
        contentView.findViewById(R.id.btn_share_facebook).setOnClickListener(this);
        contentView.findViewById(R.id.btn_share_twitter).setOnClickListener(this);
        contentView.findViewById(R.id.btn_copy_url).setOnClickListener(this);

        urlLink.setClickable(true);

        setOnShowListener(this);
        // Fires only on the real dismissal in dismissDialog, after the slide-out, not when dismiss
        // merely starts the animation.
        setOnDismissListener(this);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        adsLayout = contentView.findViewById(R.id.content_native_ads_show_dialog);
        // ad size in dp
        int adsWidth = (int) (contentView.getResources().getDimensionPixelSize(R.dimen.native_ads_dialog_width) / context.getResources().getDisplayMetrics().density);
        int adsHeight = (int) (contentView.getResources().getDimensionPixelSize(R.dimen.native_ads_dialog_height) / context.getResources().getDisplayMetrics().density);

        AdManager.getInstance(context).addNativeAd(adsLayout, adsWidth, adsHeight, "ca-app-pub-0000000000000000/1111111111");
    }

    public void dismissDialog() {
        super.dismiss();
    }

    public void showUrl(String label, String url, DialogFactory.OnDialogActionListener listener) {
        this.listener = listener;
        this.shareUrl = url;
        // The URL serves as both the link target and the visible text, padded with a space on each
        // side.
        String urlLinkHtml = "<a href='" + shareUrl + "'> " + shareUrl + " </a>";
        // The movement method makes the rendered anchor respond to taps.
        urlLink.setMovementMethod(LinkMovementMethod.getInstance());
        urlLink.setText(Html.fromHtml(urlLinkHtml));
        // A null label keeps the layout's text or the text from an earlier call.
        if (label != null) {
            labelView.setText(label);
        }
        // Evaluated on every showUrl, so the ad slot follows the current ads setting.
        if(!AdManager.getInstance(context).adsEnabled && adsLayout != null) {
        	adsLayout.setVisibility(View.GONE);
        }

        super.show();
    }

    public void animateSlide(boolean isShowing) {
        // Store mode
        contentView.setTag(isShowing);
        // Cancels any running slide first; the view is made visible for both directions, since it
        // starts GONE.
        contentView.clearAnimation();
        contentView.setVisibility(View.VISIBLE);
        // Create slide animation
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, isShowing ? 1.0f : 0.0f,
                Animation.RELATIVE_TO_SELF, isShowing ? 0.0f : 1.0f);
        // Translation is in units of the view's own height: 1.0 to 0.0 slides up into place when
        // showing, and 0.0 to 1.0 slides down out when hiding, over 250 ms at constant speed.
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
                    // Only a finished slide-out, as recorded in the tag by the latest call,
                    // dismisses the window and hides the content.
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
        // Any dismiss call animates first; super.dismiss runs later through dismissDialog.
        animateSlide(false);
    }

    @Override
    public void onBackPressed() {
        animateSlide(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_share_facebook:
                // The share buttons close the sheet before reporting code 4 or 5; with a null
                // listener only the close happens.
                animateSlide(false);
                if (listener != null) {
                    listener.onAction(4);
                }
                break;
            case R.id.btn_share_twitter:
                animateSlide(false);
                if (listener != null) {
                    listener.onAction(5);
                }
                break;

            case R.id.btn_copy_url:
                // Copies the raw URL and confirms with a long toast; there is no slide-out here,
                // so the sheet stays open.
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(shareUrl);
                Toast.makeText(context, contentView.getResources().getString(R.string.copy_success), Toast.LENGTH_LONG).show();

                break;

            default:
                animateSlide(false);
                break;

        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Runs after every real dismissal, so AdManager.showInterstitial is called with null each
        // time the sheet closes.
        AdManager.getInstance(context).showInterstitial(null);
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Animate show
        animateSlide(true);
    }
}
