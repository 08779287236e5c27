/*
 * Presents a settings row whose value is picked from a single-choice list dialog built from the
 * inherited entries and entryValues arrays. A click opens the dialog with the current value
 * checked. Tapping an item records a positive result and dismisses, and the dismiss listener then
 * writes the matching entry value. The dialog has only a Cancel button, which records a negative
 * result, so nothing is stored.
 */
package com.pelteto.gifmaker.gifcreator.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import com.pelteto.gifmaker.gifcreator.R;

public class ListsPreference extends SettingsPreference
{
    /**
     * Index into entries and entryValues of the item to save; -1 when the stored value matches no
     * entry, which leaves nothing checked in the list.
     */
    protected int selectedIndex;
    private int clickedButton;
    private Dialog dialog;

    public ListsPreference(Context context)
    {
        super(context);
    }

    public ListsPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ListsPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public ListsPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void showDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setPositiveButton(null, null).setNegativeButton(context.getText(R.string.cancel), this);

        if (entries == null || entryValues == null)
        {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
        }

        selectedIndex = getValueIndex();
        builder.setSingleChoiceItems(entries, selectedIndex, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                selectedIndex = which;
                // Tapping an item counts as OK: with entryValues {"1","2"}, tapping index 1 sets
                // clickedButton to BUTTON_POSITIVE, the dismiss fires onDismiss, and setValue("2")
                // runs.
                ListsPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    protected void onDialogClosed(boolean positiveResult)
    {
        if (positiveResult && selectedIndex >= 0 && entryValues != null)
        {
            setValue(entryValues[selectedIndex].toString());
        }
    }

    @Override public void onClick(DialogInterface dialog, int which)
    {
        clickedButton = which;
    }

    @Override public void onClick(View v)
    {
        showDialog();
    }


    @Override
    public void onDismiss(DialogInterface dialog)
    {
        this.dialog = null;
        onDialogClosed(clickedButton == DialogInterface.BUTTON_POSITIVE);
    }
}
