/*
 * Base settings row: a LinearLayout that inflates the setting_item layout and binds one
 * SharedPreferences string, named by the key attribute, to an icon, a title and a summary.
 * Constructors that take attributes call init, which reads the styled attributes and the stored
 * value and then fills the row. Subclasses change behavior by overriding init, getSummary,
 * getValueFromKey, setValue and the click and dismiss callbacks. setValue is the write path: when
 * the value changes, it persists the value, recomputes the summary and calls
 * AppUtils.loadSettings.
 */
package com.pelteto.gifmaker.gifcreator.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.util.Logger;
import com.pelteto.gifmaker.gifcreator.view.CustomTextView;

public class SettingsPreference extends LinearLayout implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, View.OnClickListener
{
    protected Context context;
    protected ImageView imageView;
    protected CustomTextView labelView, summaryView;

    protected Drawable icon;

    protected CharSequence[] entries;
    protected CharSequence[] entryValues;

    /**
     * value holds the stored string. summary is the fixed summary attribute; when present, init
     * shows it instead of the summary derived from value.
     */
    protected String value, key, title, summary;

    /**
     * Receives row clicks; it is kept here rather than on the layout because setOnClickListener is
     * overridden.
     */
    protected View.OnClickListener clickListener;

    public SettingsPreference(Context context)
    {
        super(context);
    }

    public SettingsPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public SettingsPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public SettingsPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void readAttributes(AttributeSet attrs)
    {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingElement);
        entries = typedArray.getTextArray(R.styleable.SettingElement_entries);
        entryValues = typedArray.getTextArray(R.styleable.SettingElement_entryValues);
        icon = typedArray.getDrawable(R.styleable.SettingElement_settingIcon);
        key = typedArray.getString(R.styleable.SettingElement_key);
        title = typedArray.getString(R.styleable.SettingElement_settingTitle);
        summary = typedArray.getString(R.styleable.SettingElement_summary);
        value = getValueFromKey();
        Logger.logInfo("mKey = " + key + ", mValue = " + value);
        typedArray.recycle();
    }

    public int findValueIndex(String value)
    {
        if (value != null && entryValues != null)
        {
            // Scans from the end, so with duplicate entry values the last match wins: entryValues
            // {"a","b","a"} and "a" give 2.
            for (int i = entryValues.length - 1; i >= 0; i--)
            {
                if (entryValues[i].equals(value))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    protected void init(Context context, AttributeSet attrs)
    {
        this.context = context;
        readAttributes(attrs);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated without a parent and then added with explicit params, so the row fills the
        // width and wraps its height.
        View view = layoutInflater.inflate(R.layout.setting_item, null);
        view.setClickable(true);
        // Clicks on the inflated row, not on this layout, reach onClick(View).
        view.setOnClickListener(this);
        imageView = (ImageView) view.findViewById(R.id.settings_item_image);
        labelView = (CustomTextView) view.findViewById(R.id.settings_item_label);
        summaryView = (CustomTextView) view.findViewById(R.id.settings_item_summary);
        if (icon != null) imageView.setImageDrawable(icon);
        if (title != null) labelView.setText(title);
        setSummary(summary != null ? summary : getSummary());
        addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    protected void persistValue(String value)
    {
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sp.putString(key, value);
        // commit writes synchronously, so the value is saved before setValue reloads the settings.
        sp.commit();
    }

    public CharSequence getSummary()
    {
        int index = findValueIndex(value);
        // Returns null when the value matches no entry, or when entries is missing or shorter than
        // entryValues; setSummary then hides the summary line.
        return index == -1 || entries == null || index >= entries.length ? null : entries[index];
    }

    public String getValueFromKey()
    {
        // Gives null when there is no key, and the empty string when the key has nothing stored.
        return key == null || key.equals("") ? null : PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public int getValueIndex()
    {
        return findValueIndex(value);
    }

    /**
     * No-op dialog hooks for subclasses; ListsPreference overrides both.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }

    @Override
    public void onClick(View v)
    {
        // Passes this preference, not the inner row view, as the clicked view.
        if (clickListener != null)
            clickListener.onClick(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener)
    {
        clickListener = listener;
    }

    public void setSummary(CharSequence s)
    {
        if (summaryView != null)
        {
            if (s != null)
            {
                summaryView.setVisibility(VISIBLE);
                summaryView.setText(s);
            } else
            {
                summaryView.setVisibility(GONE);
            }
        }
    }

    public void setValue(String value)
    {
        if (!TextUtils.equals(this.value, value))
        {
            this.value = value;
            persistValue(value);
            setSummary(getSummary());
            AppUtils.loadSettings(getContext());
        }
    }
}
