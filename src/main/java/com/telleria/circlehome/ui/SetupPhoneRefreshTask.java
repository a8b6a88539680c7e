/*
 * Runnable for after a failed attempt: it turns the phone inputs back on and refreshes the country
 * flag.
 */
package com.telleria.circlehome.ui;

/** Gives the phone screen its inputs back after a failed attempt. */
final class SetupPhoneRefreshTask implements Runnable {
	private final GoSetupPhoneActivity activity;

	SetupPhoneRefreshTask(GoSetupPhoneActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.setInputsEnabled(true);
		activity.phoneHelper.refreshFlag();
	}
}
