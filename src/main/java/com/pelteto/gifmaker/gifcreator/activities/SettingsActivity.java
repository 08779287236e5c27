/*
 * Runs the settings screen: buying premium, sending feedback and opening the privacy policy.
 * Premium is bought through PremiumManager or unlocked with a promotion code. The code is typed
 * into InputLinkDialog and checked by PromotionCodeManager. Both paths end in onPurchaseResult,
 * which hides the premium controls and records the buyer with the last entered code. The activity
 * itself listens for clicks, purchase and promotion results, the code input and the premium
 * dialog's choices.
 */
package com.pelteto.gifmaker.gifcreator.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.settings.SettingsPreference;
import com.pelteto.gifmaker.gifcreator.view.DialogFactory;
import com.pelteto.gifmaker.gifcreator.view.dialog.InputLinkDialog;
import com.pelteto.gifmaker.gifcreator.view.dialog.UpdatePremiumDialog;
import com.pelteto.gifmaker.gifcreator.billing.PremiumManager;
import com.pelteto.gifmaker.gifcreator.billing.PromotionCodeManager;
import com.pelteto.gifmaker.gifcreator.billing.buyuser.BuyUserTracker;

import java.util.Locale;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener,
        PremiumManager.PurchaseListener, PromotionCodeManager.PromotionCodeListener,
        DialogFactory.OnShareListener, UpdatePremiumDialog.PremiumActionListener {

    private InputLinkDialog inputLinkDialog;
    private UpdatePremiumDialog premiumDialog;
    private SettingsPreference buyPremiumButton;
    private View premiumLabel;

    /**
     * Holds the last code passed to onShare and is empty until one is entered. A direct purchase
     * still passes whatever it holds to saveBuyUser.
     */
    private String promoCode = "";

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_buy_premium:
                if (premiumDialog != null)
                    premiumDialog.show();
                break;
            case R.id.btn_settings_feedback:
                // The chooser lets the user pick which mail app sends the feedback.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/email");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "GIF Maker - GIF Editor 1.1.2 Feedback");
                startActivity(Intent.createChooser(emailIntent, "Send Feedback:"));
                break;
            case R.id.btn_settings_privacy:
                startActivity(new Intent(this, PrivacyPolicyActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        applyLocale();
        setContentView(R.layout.activity_settings);

        premiumDialog = new UpdatePremiumDialog(this, this);
        inputLinkDialog = new InputLinkDialog(this);

        buyPremiumButton = (SettingsPreference) findViewById(R.id.btn_buy_premium);
        premiumLabel = findViewById(R.id.label_premium);
        buyPremiumButton.setOnClickListener(this);

        SettingsPreference feedback = (SettingsPreference) findViewById(R.id.btn_settings_feedback);
        feedback.setOnClickListener(this);

        SettingsPreference privacy = (SettingsPreference) findViewById(R.id.btn_settings_privacy);
        privacy.setOnClickListener(this);

        if (PremiumManager.getInstance(this).isPremium()) {
            buyPremiumButton.setVisibility(View.GONE);
            premiumLabel.setVisibility(View.GONE);
        }
    }

    public void onClickSettings(View v) {
        switch (v.getId()) {
            case R.id.btn_back_settings:
                finish();
                break;
        }
    }

    @Override
    public void onUsePromotionCode() {
        // This activity is the OnShareListener, so the code the user enters arrives in onShare.
        inputLinkDialog.showPromoInput(this);
    }

    @Override
    public void onBuyPremium() {
        PremiumManager.getInstance(this).purchasePremium(this, this);
    }

    @Override
    public void onPromotionAccepted() {
        // An accepted code saves premium status under 603 and then reports success exactly as a
        // purchase would.
        PremiumManager.getInstance(this).savePremiumStatus(603);
        onPurchaseResult(true);
    }

    @Override
    public void onPromotionRejected() {
        onPurchaseResult(false);
    }

    @Override
    public void onShare(String promo) {
        // The code is stored before the check so that onPurchaseResult can record it if it is
        // accepted.
        promoCode = promo;
        PromotionCodeManager.getInstance().checkPromotionCode(this, promo, this);
    }

    public void applyLocale() {
        Locale locale = new Locale(AppUtils.language.toLowerCase());
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }

    @Override
    public void onPurchaseResult(boolean success) {
        if (success) {
            Toast.makeText(this, "Congratulations! You are premium member. Thank you!", Toast.LENGTH_LONG).show();

            BuyUserTracker.getInstance().saveBuyUser(this, promoCode);

            buyPremiumButton.setVisibility(View.GONE);
            premiumLabel.setVisibility(View.GONE);

        } else {
            Toast.makeText(this, "Something wrong, try again!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to PremiumManager after the superclass has handled it.
        PremiumManager.getInstance(this).handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        // Each finish, including the back button in onClickSettings, plays the pull-in/pull-out
        // transition.
        super.finish();
        overridePendingTransition(R.anim.lsq_pull_in, R.anim.lsq_pull_out);
    }
}
