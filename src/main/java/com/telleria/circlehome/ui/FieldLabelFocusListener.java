/*
 * Focus listener bound to one label: each focus change reads the colour through the view's
 * context, so the label shows blue or gray to match the field's current focus.
 */
package com.telleria.circlehome.ui;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telleria.circlehome.R;

/** Colours a field's label blue while the field has focus, gray otherwise. */
class FieldLabelFocusListener implements View.OnFocusChangeListener {
	private final TextView label;

	FieldLabelFocusListener(TextView label) {
		this.label = label;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		label.setTextColor(ContextCompat.getColor(view.getContext(), hasFocus ? R.color.blue : R.color.gray));
	}
}
