/*
 * Handles the result of syncing the new admin. Failure ends the setup run unsuccessfully. Success
 * either hands off to hardware serial registration or, when none is needed, ends the run
 * successfully.
 */
package com.telleria.circlehome.ui.onboarding;

import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.net.RouterUtils;

import app.support.Logger;

class NewAdminCallback extends RetryableCommand {
	final AdminSetupTask adminSetupTask;
	NewAdminCallback(AdminSetupTask task) {
		this.adminSetupTask = task;
	}

	@Override
	public void onFailure(String errorCode) {
		Logger.logDebug(AccountAgreementFragment.TAG, "mNewAdminTask onFailure"+errorCode);
		adminSetupTask.completed = true;
		adminSetupTask.succeeded = false;
	}
	@Override
	public void onSuccess(String result) {
		Logger.logDebug(AccountAgreementFragment.TAG, "mNewAdminTask onSuccess"+result);
		// Serial registration keeps the run open, and its own callbacks set completed later.
		if (RouterUtils.shouldRegisterSerial(adminSetupTask.context)) {
			Logger.logDebug(AccountAgreementFragment.TAG, "mNewAdminTask onSuccess: registerSerial: true");
			adminSetupTask.registerSerial();
		} else {
			Logger.logDebug(AccountAgreementFragment.TAG, "mNewAdminTask onSuccess: registerSerial: false");
			adminSetupTask.succeeded = true;
			adminSetupTask.completed = true;
		}
	}
}
