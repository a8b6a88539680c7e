/*
 * A tap is dropped while isBusy is set, and empty or all-space text gets the invalid toast.
 * Otherwise isBusy is set and the button disabled before verifyPasscode, so a double tap starts
 * only one check.
 */
package com.telleria.circlehome.ui;

import android.view.View;

/** Checks the typed passcode with the service, unless a check is already running. */
final class PasscodeContinueClickListener implements View.OnClickListener {
	private final GoPasscodeActivity activity;

	PasscodeContinueClickListener(GoPasscodeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		if (activity.isBusy) {
			return;
		}
		if (activity.passcodeField.getText().toString().trim().isEmpty()) {
			activity.showInvalidPasscodeToast();
			return;
		}
		activity.isBusy = true;
		activity.continueButton.setEnabled(false);
		activity.verifyPasscode();
	}
}
