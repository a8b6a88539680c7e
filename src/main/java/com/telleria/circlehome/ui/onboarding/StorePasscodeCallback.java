/*
 * Handles the result of storing the passcode, which is the last step of a serial registration
 * chain.
 */
package com.telleria.circlehome.ui.onboarding;

import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.net.RouterUtils;

import app.support.Logger;

class StorePasscodeCallback extends RetryableCommand {
	final AdminSetupTask adminSetupTask;

	StorePasscodeCallback(AdminSetupTask task) {
		this.adminSetupTask = task;
	}

	@Override
	public void onFailure(String error) {
		Logger.logWarn(AccountAgreementFragment.TAG, "storePasscode: onFailure: error: " + error);
		adminSetupTask.completed = true;
		adminSetupTask.succeeded = false;

		// Showing the failed layout also sets queryFailed, so the next Continue retries from
		// serial registration.
		adminSetupTask.continueClickListener.accountAgreementFragment.showQueryFailedUi();
	}

	@Override
	public void onSuccess(String result) {
		Logger.logDebug(AccountAgreementFragment.TAG, "storePasscode: onSuccess: " + result);
		adminSetupTask.succeeded = true;
		adminSetupTask.completed = true;

		// Clearing the flag restores normal back handling and lets a later run create the account
		// again; setUxType then records the UX type as true.
		adminSetupTask.continueClickListener.accountAgreementFragment.queryFailed = false;
		RouterUtils.setUxType(adminSetupTask.context, true);
	}
}
