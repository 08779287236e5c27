/*
 * Binds a boolean setting, stored as the string "true" or "false", to the switch inside the
 * inherited row. init runs the base setup, shows the switch and sets it from the stored value. It
 * attaches the change listener only afterwards, so the initial setChecked does not write back.
 * Toggling the switch and tapping the row both end in setValue, which here only stores and
 * persists the string.
 */
package com.pelteto.gifmaker.gifcreator.settings;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.pelteto.gifmaker.gifcreator.R;

public class SwitchPreference extends SettingsPreference implements CompoundButton.OnCheckedChangeListener {
    private SwitchCompat switchView;

    public SwitchPreference(Context context) {
        super(context);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
        switchView = (SwitchCompat) findViewById(R.id.settings_item_switch);
        switchView.setVisibility(VISIBLE);
        switchView.setChecked(Boolean.parseBoolean(value));
        switchView.setOnCheckedChangeListener(this);
    }

    @Override
    public String getValueFromKey() {
        // A missing stored value reads as "true", so the switch starts on; super.init already uses
        // this override through readAttributes.
        return key == null || key.equals("") ? null : PreferenceManager.getDefaultSharedPreferences(context).getString(key, "true");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (switchView != null)
            setValue(Boolean.toString(switchView.isChecked()));
    }

    @Override
    public void onClick(View v) {
        if (switchView != null) {
            // setChecked fires onCheckedChanged, which saves first; the following setValue sees an
            // equal string and does nothing.
            switchView.setChecked(!switchView.isChecked());
            setValue(Boolean.toString(switchView.isChecked()));
        }
    }

    @Override
    public void setValue(String value) {
        if (!TextUtils.equals(this.value, value)) {
            this.value = value;
            persistValue(value);
        }
    }
}
