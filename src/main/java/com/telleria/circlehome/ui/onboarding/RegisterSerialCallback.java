/*
 * Handles the result of hardware serial registration, passing the returned passcode on to be
 * stored.
 */
package com.telleria.circlehome.ui.onboarding;

import com.telleria.circlehome.logic.RetryableCommand;

import app.support.Logger;

class RegisterSerialCallback extends RetryableCommand {
	final AdminSetupTask adminSetupTask;

	RegisterSerialCallback(AdminSetupTask task) {
		this.adminSetupTask = task;
	}

	@Override
	public void onFailure(String error) {
		Logger.logWarn(AccountAgreementFragment.TAG, "registerSerial: onFailure: " + error);
		// A "no tts" error counts as success and ends the run without storing a passcode. Any
		// other error shows the failed layout, which makes the next Continue retry from this step.
		if ("no tts".equals(error)) {
			adminSetupTask.succeeded = true;
		} else {
			adminSetupTask.succeeded = false;
			adminSetupTask.continueClickListener.accountAgreementFragment.showQueryFailedUi();
		}
		adminSetupTask.completed = true;
	}

	@Override
	public void onSuccess(String result) {
		Logger.logDebug(AccountAgreementFragment.TAG, "registerSerial: onSuccess: passcode: " + result);
		adminSetupTask.storePasscode(result);
	}
}
