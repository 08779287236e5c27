/*
 * A Spinner that calls an extra listener on every setSelection(int), even when the position is
 * unchanged, a case the standard OnItemSelectedListener does not report.
 */
package com.pelteto.gifmaker.gifcreator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class CustomSpinner extends Spinner {
	
	AdapterView.OnItemSelectedListener itemSelectedListener;

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemSelectedEvenIfUnchangedListener(
			AdapterView.OnItemSelectedListener itemSelectedListener){
		this.itemSelectedListener = itemSelectedListener;
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		// The listener gets a null parent and view and an id of 0, so it can rely only on the
		// position.
		if (itemSelectedListener != null)
			itemSelectedListener.onItemSelected(null, null, position, 0);
	}

}
