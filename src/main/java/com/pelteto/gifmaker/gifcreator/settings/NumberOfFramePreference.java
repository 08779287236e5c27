/*
 * Shows the maximum frame count setting as a row, edits it with a number picker dialog, and stores
 * the result as an int in the default SharedPreferences. It mirrors SettingsPreference but keeps
 * an int value. init reads the styled attributes and the stored number, inflates the row, and
 * fills in the icon, title and formatted summary. A row click opens the dialog, and the button
 * clicks only record which button was pressed. The dismiss listener then decides whether to read
 * the picker and apply it through setValue, which persists the value, refreshes the summary and
 * calls AppUtils.loadSettings.
 */
package com.pelteto.gifmaker.gifcreator.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.Logger;
import com.pelteto.gifmaker.gifcreator.view.CustomTextView;

public class NumberOfFramePreference extends LinearLayout implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, View.OnClickListener
{
    protected Context context;
    protected ImageView imageView;
    protected CustomTextView labelView, summaryView;

    protected Drawable icon;

    /**
     * Current frame count, read from the key at init; it is 100 when nothing is stored.
     */
    protected int value;

    protected String key, title;

    /**
     * Last dialog button pressed; reset to BUTTON_NEGATIVE each time a dialog opens, so closing it
     * with back or an outside touch counts as cancel.
     */
    private int clickedButton;
    private NumberPicker picker;

    private Dialog dialog;

    public NumberOfFramePreference(Context context)
    {
        super(context);
    }

    public NumberOfFramePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public NumberOfFramePreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public NumberOfFramePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        this.context = context;
        // Attributes must be read before the summary is built, because getSummary formats the
        // value loaded here.
        readAttributes(attrs);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.setting_item, null);
        view.setClickable(true);
        view.setOnClickListener(this);
        imageView = (ImageView) view.findViewById(R.id.settings_item_image);
        labelView = (CustomTextView) view.findViewById(R.id.settings_item_label);
        summaryView = (CustomTextView) view.findViewById(R.id.settings_item_summary);
        if (icon != null) imageView.setImageDrawable(icon);
        if (title != null) labelView.setText(title);
        setSummary(getSummary());
        addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }


    private void readAttributes(AttributeSet attrs)
    {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingElement);
        icon = typedArray.getDrawable(R.styleable.SettingElement_settingIcon);
        key = typedArray.getString(R.styleable.SettingElement_key);
        title = typedArray.getString(R.styleable.SettingElement_settingTitle);
        // Throws IllegalStateException when the layout gives no key, so every instance built from
        // XML attributes needs a key attribute.
        value = getValueFromKey();
        Logger.logInfo("mKey = " + key + ", mValue = " + value);
        typedArray.recycle();
    }

    public void showDialog()
    {
        clickedButton = DialogInterface.BUTTON_NEGATIVE;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
                .setPositiveButton(context.getResources().getString(R.string.ok), this)
                .setNegativeButton(context.getResources().getString(R.string.cancel), this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        picker = new NumberPicker(getContext());
        picker.setLayoutParams(layoutParams);
        // The picker offers 50 through 300 and wraps from one end to the other.
        picker.setMinValue(50);
        picker.setMaxValue(300);
        picker.setWrapSelectorWheel(true);
        picker.setValue(value);
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.addView(picker);
        builder.setView(frameLayout);
        dialog = builder.create();
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    protected void persistValue(int value)
    {
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sp.putInt(key, value);
        // commit writes synchronously, so the new count is saved before setValue calls
        // AppUtils.loadSettings.
        sp.commit();
    }

    protected void onDialogClosed(boolean positiveResult)
    {
        if (positiveResult)
        {
            // Clearing focus makes the picker apply any number still being typed in its text field
            // before getValue reads it.
            picker.clearFocus();
            setValue(picker.getValue());
        }
    }

    public String getSummary()
    {
        // For example, a value of 150 is substituted into the max_frame_summary format string.
        return String.format(context.getString(R.string.max_frame_summary), value);
    }

    public int getValueFromKey()
    {
        if (key == null || key.equals("")) throw new IllegalStateException("Preference requires an key");
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 100);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        clickedButton = which;
    }

    @Override
    public void onClick(View v)
    {
        showDialog();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        this.dialog = null;
        // Only an OK press applies the picker value; Cancel, back and outside touches leave the
        // value unchanged.
        onDialogClosed(clickedButton == DialogInterface.BUTTON_POSITIVE);
    }

    public void setSummary(String s)
    {
        if (summaryView != null)
        {
            summaryView.setText(s);
        }
    }

    public void setValue(int value)
    {
        // Picking the value already stored does nothing: no write, no summary update and no
        // settings reload.
        if (this.value != value)
        {
            this.value = value;
            persistValue(value);
            setSummary(getSummary());
            AppUtils.loadSettings(getContext());
        }
    }
}
