/*
 * Shows a fullscreen sheet with one text field that slides up on show and slides down before it
 * really closes. It has two modes. showLinkInput clears the field, sets a link hint and can show a
 * supported-sites link. showPromoInput hides the ad slot and relabels the field for a promotion
 * code. Tapping the get-link button passes the field's text to the OnShareListener.
 */
package com.pelteto.gifmaker.gifcreator.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AdManager;
import com.pelteto.gifmaker.gifcreator.view.CustomEditText;
import com.pelteto.gifmaker.gifcreator.view.CustomTextView;
import com.pelteto.gifmaker.gifcreator.view.DialogFactory.OnShareListener;

public class InputLinkDialog extends Dialog implements DialogInterface.OnShowListener, View.OnClickListener {
    private Context context;
    private OnShareListener linkListener;
    private View contentView;
    private CustomEditText linkInput;
    private View supportLinkView;
    private RelativeLayout adContainer;

    public InputLinkDialog(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {
        contentView = LayoutInflater.from(context).inflate(R.layout.custom_dialog_input_gif_link, null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        colorDrawable.setAlpha(25);
        getWindow().setBackgroundDrawable(colorDrawable);
        setContentView(contentView);
        // The content starts GONE and stays hidden until onShow starts the slide-in animation.
        contentView.setVisibility(View.GONE);
        contentView.setOnClickListener(this);
        contentView.findViewById(R.id.btn_get_link).setOnClickListener(this);
        linkInput = contentView.findViewById(R.id.dialog_enter_link_input);
        supportLinkView = contentView.findViewById(R.id.dialog_enter_link_support_link);
        supportLinkView.setOnClickListener(this);
        setOnShowListener(this);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        adContainer= contentView.findViewById(R.id.content_native_ads_input_dialog);
        // Converts pixel dimensions to dp by dividing by density. For example, 300 px at density
        // 2.0 gives 150.
        int adWidth = (int) (contentView.getResources().getDimensionPixelSize(R.dimen.native_ads_dialog_width) / context.getResources().getDisplayMetrics().density);
        int adHeight = (int) (contentView.getResources().getDimensionPixelSize(R.dimen.native_ads_dialog_height)  / context.getResources().getDisplayMetrics().density);
        AdManager.getInstance(context).addNativeAd(adContainer,adWidth,adHeight,"ca-app-pub-0000000000000000/0000000000");
    }

    public void dismissDialog() {
        super.dismiss();
    }

    /**
     * The ad slot is hidden here regardless of the ads setting, and the field's text is not
     * cleared.
     */
    public void showPromoInput(OnShareListener sharedListener) {
        if (adContainer!=null){
            adContainer.setVisibility(View.GONE);
        }
        this.linkListener = sharedListener;
        supportLinkView.setVisibility(View.GONE);
        ((CustomTextView) contentView.findViewById(R.id.label_input_link_dialog)).setText("Enter promotion code");
        linkInput.setHint("promotion code");
        super.show();
    }

    public void showLinkInput(OnShareListener sharedListener, boolean supportLink) {
        this.linkListener = sharedListener;
        // Clears any earlier entry so each link prompt starts empty.
        linkInput.setText("");

        if (supportLink) {
            supportLinkView.setVisibility(View.VISIBLE);
            linkInput.setHint(contentView.getResources().getString(R.string.input_link));
        } else {
            supportLinkView.setVisibility(View.GONE);
            linkInput.setHint(contentView.getResources().getString(R.string.giphy_or_gif_link));
        }
        if(!AdManager.getInstance(context).adsEnabled && adContainer !=null){
            adContainer.setVisibility(View.GONE);
        }
        super.show();
    }

    public void animateVisibility(boolean visible) {
        // The tag holds the latest requested state, and onAnimationEnd reads it, so only a
        // finished hide closes the dialog for real.
        contentView.setTag(visible);
        contentView.clearAnimation();
        contentView.setVisibility(View.VISIBLE);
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

    @Override
    public void dismiss() {
        // Both dismiss and back are routed through the slide-out, which calls dismissDialog when
        // it ends.
        animateVisibility(false);
    }

    @Override
    public void onBackPressed() {
        animateVisibility(false);
    }

    /**
     * Within this class, these hosts only feed the support-link list. Input is not checked against
     * them.
     */
    public static final CharSequence[] supportedHosts = {"facebook.com",
            "vimeo.com", "twitter.com", "flickr.com", "liveleak.com",
            "daclips.in", "movpod.in", "break.com", "vbox7.com"};

    @Override
    public void onClick(View v) {
        // The support link is excluded so its list opens over the still-visible sheet. Every other
        // click, the backdrop included, starts the hide.
        if (v.getId() != R.id.dialog_enter_link_support_link)
            animateVisibility(false);
        switch (v.getId()) {
            case R.id.btn_get_link:
                if (linkListener != null) {
                    // Passes the text exactly as entered, which may be an empty string.
                    linkListener.onShare(linkInput.getText().toString());
                }
                break;
            case R.id.dialog_enter_link_support_link:
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(contentView.getResources().getString(R.string.support_link));
                // A null listener means tapping a host does nothing beyond closing the list.
                builder.setItems(supportedHosts, null);
                builder.create().show();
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
