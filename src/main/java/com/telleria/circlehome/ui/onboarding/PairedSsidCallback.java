/*
 * Handles the contact-info update that starts a fresh setup run. Failure ends the run
 * unsuccessfully, and success records the current Wi-Fi SSID as the paired one before moving on to
 * the admin sync.
 */
package com.telleria.circlehome.ui.onboarding;

import android.content.Context;

import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.net.NetworkUtils;

import app.support.Logger;

class PairedSsidCallback extends RetryableCommand {
	final AdminSetupTask adminSetupTask;
	PairedSsidCallback(AdminSetupTask task) {
		this.adminSetupTask = task;
	}

	@Override
	public void onFailure(String errorCode) {
		Logger.logDebug(AccountAgreementFragment.TAG, "mNewAdminTask fail: "+errorCode);
		adminSetupTask.completed = true;
		adminSetupTask.succeeded = false;
	}
	@Override
	public void onSuccess(String result) {
		Logger.logDebug(AccountAgreementFragment.TAG, "mNewAdminTask success: "+result);

		Context ctx = adminSetupTask.continueClickListener.accountAgreementFragment.getContext();
		// Stored before the admin sync, so it is kept even if a later step fails.
		CacheDatabase.storeValue(ctx, "pairedSSID",
				NetworkUtils.getCurrentSsid(ctx));

		adminSetupTask.ensureAdmin();
	}
}
