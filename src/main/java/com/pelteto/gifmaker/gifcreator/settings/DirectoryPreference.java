/*
 * Shows the save folder as a settings row and lets the user change it through a
 * DirectoryPickerDialog. A click opens the picker at AppUtils.saveFolder. The chosen name goes
 * through AppUtils.setSaveFolder, and its result is stored with the inherited setValue, which
 * persists it and refreshes the summary.
 */
package com.pelteto.gifmaker.gifcreator.settings;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.view.dialog.DirectoryPickerDialog;

public class DirectoryPreference extends SettingsPreference
{
    private Dialog dialog;

    public DirectoryPreference(Context context)
    {
        super(context);
    }

    public DirectoryPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DirectoryPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public DirectoryPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void showDialog()
    {
        dialog = new DirectoryPickerDialog(context, AppUtils.saveFolder, new DirectoryPickerDialog.DirectoryChosenListener()
        {
            @Override
            public void onDirectoryChosen(String directoryName)
            {
                dialog = null;
                // The value stored is whatever AppUtils.setSaveFolder returns, not the raw picked
                // name.
                setValue(AppUtils.setSaveFolder(context, directoryName));
            }
        });
        dialog.show();
    }

    @Override
    public CharSequence getSummary()
    {
        // The summary is the stored folder string itself rather than a lookup in the entries
        // array.
        return value;
    }

    @Override
    public void onClick(View v)
    {
        showDialog();
    }
}
