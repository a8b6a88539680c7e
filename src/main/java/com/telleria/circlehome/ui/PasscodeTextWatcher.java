/*
 * Only afterTextChanged acts, recomputing the button after each edit. Whitespace alone does not
 * count, so "  " leaves it disabled, and isBusy keeps it disabled during a check.
 */
package com.telleria.circlehome.ui;

import android.text.Editable;
import android.text.TextWatcher;

/** Continue is offered once something is typed and no check is running. */
final class PasscodeTextWatcher implements TextWatcher {
	private final GoPasscodeActivity activity;

	PasscodeTextWatcher(GoPasscodeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		activity.continueButton.setEnabled(!activity.isBusy && s.toString().trim().length() > 0);
	}
}
