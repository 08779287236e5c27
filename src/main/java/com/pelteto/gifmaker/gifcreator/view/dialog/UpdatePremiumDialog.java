/*
 * Shows an untitled, cancelable premium offer with a close button and two choices, each reported
 * through PremiumActionListener.
 */
package com.pelteto.gifmaker.gifcreator.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.pelteto.gifmaker.gifcreator.R;

public class UpdatePremiumDialog extends Dialog implements View.OnClickListener {
    /**
     * May be null; the two choice buttons then only close the dialog.
     */
    private PremiumActionListener listener;

    public interface PremiumActionListener {
        void onUsePromotionCode();
        void onBuyPremium();
    }

    public UpdatePremiumDialog(Context context, PremiumActionListener listener) {
        super(context);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        colorDrawable.setAlpha(0);
        // Guarded because getWindow can return null, in which case the transparent background is
        // skipped.
        if(getWindow() != null) {
            getWindow().setBackgroundDrawable(colorDrawable);
        }
        setCancelable(true);
        setContentView(R.layout.custom_dialog_update_premium);
        findViewById(R.id.btn_custom_dialog_close).setOnClickListener(this);
        findViewById(R.id.btn_use_promotion_code).setOnClickListener(this);
        findViewById(R.id.btn_use_buy_premium).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each choice dismisses first and then calls the listener, so the callback runs after the
        // dialog has been told to close; the close button only dismisses.
        switch (view.getId()) {
            case R.id.btn_custom_dialog_close:
                dismiss();
                break;
            case R.id.btn_use_promotion_code:
                dismiss();
                if (listener != null) {
                    listener.onUsePromotionCode();
                }
                break;
            case R.id.btn_use_buy_premium:
                dismiss();
                if (listener != null) {
                    listener.onBuyPremium();
                }
                break;
        }
    }
}
