/*
 * Sets isBusy and the enabled state of the field and the button together. The shown callers run it
 * with false on the UI thread after a failure.
 */
package com.telleria.circlehome.ui;

/** Turns the passcode screen's inputs off while loading and back on after. */
final class PasscodeLoadingTask implements Runnable {
	private final GoPasscodeActivity activity;
	private final boolean loading;

	PasscodeLoadingTask(GoPasscodeActivity activity, boolean loading) {
		this.activity = activity;
		this.loading = loading;
	}

	@Override
	public void run() {
		activity.isBusy = loading;
		activity.passcodeField.setEnabled(!loading);
		activity.continueButton.setEnabled(!loading);
	}
}
