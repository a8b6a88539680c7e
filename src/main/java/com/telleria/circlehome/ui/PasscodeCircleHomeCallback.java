/*
 * Callback for the wait on home data after a good passcode; both outcomes switch to the UI thread
 * before touching the activity. On success, set-up finishes only when the cached hasCircleGo
 * equals "true" in any letter case; null, "false" or anything else leads to goToSubscribe. Failure
 * shows the no-internet toast and runs PasscodeLoadingTask with false to re-enable the inputs.
 */
package com.telleria.circlehome.ui;

import app.support.Logger;
import com.telleria.circlehome.logic.RetryableCommand;

/**
 * Once the home Circle's data is in: with Go authorised the set-up finishes, otherwise the
 * subscription is offered. Without the data the screen is given back.
 */
final class PasscodeCircleHomeCallback extends RetryableCommand {
	private static final String TAG = PasscodeCircleHomeCallback.class.getCanonicalName();
	private final GoPasscodeActivity activity;

	PasscodeCircleHomeCallback(GoPasscodeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(String response) {
		Logger.logDebug(TAG, "onSuccess");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String hasGo = com.telleria.circlehome.model.CacheDatabase.getValue(activity.getApplicationContext(), "hasCircleGo");
				if ("true".equalsIgnoreCase(hasGo)) {
					activity.finishSetup();
				} else {
					activity.goToSubscribe();
				}
			}
		});
	}

	@Override
	public void onFailure(String e) {
		Logger.logDebug(TAG, "onFailure " + e);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showNoInternetToast();
				new PasscodeLoadingTask(activity, false).run();
			}
		});
	}
}
