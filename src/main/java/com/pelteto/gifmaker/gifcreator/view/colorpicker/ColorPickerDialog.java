/*
 * Shows a color wheel in an alert dialog seeded with a starting color. OK hands the wheel's
 * current color to the ColorSelectedListener, and Cancel closes the dialog without reporting
 * anything.
 */
package com.pelteto.gifmaker.gifcreator.view.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ColorPickerDialog extends AlertDialog {
    private final ColorSelectedListener listener;
    private ColorWheelView colorWheel;

    public ColorPickerDialog(Context ctx, int initialColor, ColorSelectedListener listener) {
        super(ctx);
        this.listener = listener;

        RelativeLayout layout = new RelativeLayout(ctx);

        RelativeLayout.LayoutParams wheelParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        wheelParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        colorWheel = new ColorWheelView(ctx);
        // Seeds the wheel before it is first drawn. The wheel keeps only hue, saturation and
        // value, so any alpha in initialColor is dropped.
        colorWheel.setColor(initialColor);
        layout.addView(colorWheel, wheelParams);

        this.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(android.R.string.ok), buttonListener);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(android.R.string.cancel), buttonListener);
        this.setView(layout);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * setButton registers it.
     */
    private DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
                case AlertDialog.BUTTON_NEGATIVE:
                    dialogInterface.dismiss();
                    break;

                case AlertDialog.BUTTON_POSITIVE:
                    // listener is called without a null check, so the constructor needs a non-null
                    // one.
                    listener.onColorSelected(colorWheel.getColor());
                    break;
            }
        }
    };

    public interface ColorSelectedListener {
        void onColorSelected(int color);
    }
}
