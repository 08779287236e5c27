/*
 * Shows an untitled, cancelable rate-the-app prompt with a transparent window background and two
 * buttons. Cancel only closes it; OK notifies ImagePicker, calls RateAppManager.rateApp and then
 * closes.
 */
package com.pelteto.gifmaker.gifcreator.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.ImagePicker;
import com.pelteto.gifmaker.gifcreator.util.RateAppManager;
import com.pelteto.gifmaker.gifcreator.view.CustomTextView;

public class RateAppDialog extends Dialog implements View.OnClickListener {
    private Context context;

    public RateAppDialog(Context context) {
        super(context);
        this.context = context;
        // Must precede setContentView, and the view lookups below only work once the layout is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
        colorDrawable.setAlpha(0);
        if(getWindow() != null) {
            getWindow().setBackgroundDrawable(colorDrawable);
        }
        setCancelable(true);
        setContentView(R.layout.custom_dialog_rate_app);

        findViewById(R.id.btn_custom_dialog_rate_app_ok).setOnClickListener(this);
        CustomTextView cancelButton = findViewById(R.id.btn_custom_dialog_rate_app_quit);
        // Replaces whatever text the layout gives this button.
        cancelButton.setText("Cancel");
        findViewById(R.id.btn_custom_dialog_rate_app_quit).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_custom_dialog_rate_app_quit:
                dismiss();
                break;
            case R.id.btn_custom_dialog_rate_app_ok:
                // Both calls run before dismiss, while the dialog is still showing.
                ImagePicker.onRateAppConfirmed(context);
                RateAppManager.rateApp(context);
                dismiss();
                break;
        }
    }

}
