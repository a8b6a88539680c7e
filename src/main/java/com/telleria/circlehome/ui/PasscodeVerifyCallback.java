/*
 * Callback for the passcode check. The passcode is trimmed and fixed in the constructor, so
 * getPasscode returns what was typed when the check began. onSuccess calls waitForCircleHome
 * directly on whatever thread delivers the reply. onFailure moves to the UI thread, picks the
 * toast from the current network state, then re-enables the inputs with PasscodeLoadingTask.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.support.Logger;
import com.telleria.circlehome.net.CircleApiClient;

/**
 * The passcode check: a good code waits for the home Circle's data before finishing set-up; a
 * refused code, or no network, says so and gives the screen back.
 */
final class PasscodeVerifyCallback extends CircleApiClient.PasscodeCallback {
	private static final String TAG = PasscodeVerifyCallback.class.getCanonicalName();
	private final GoPasscodeActivity activity;
	private final Context context;
	private final String passcode;

	PasscodeVerifyCallback(GoPasscodeActivity activity, Context context) {
		this.activity = activity;
		this.context = context;
		this.passcode = activity.passcodeField.getText().toString().trim();
	}

	@Override
	public String getPasscode() {
		return passcode;
	}

	@Override
	public void onSuccess(String response) {
		Logger.logDebug(TAG, "onSuccess");
		activity.waitForCircleHome();
	}

	@Override
	public void onFailure(final String e) {
		Logger.logDebug(TAG, "onFailure " + e);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Without a network the code could not be checked at all; otherwise it was refused.
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				// A missing ConnectivityManager counts as no network, which leads to the
				// no-internet toast.
				NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
				if (network != null && network.isConnected()) {
					activity.showInvalidPasscodeToast();
				} else {
					activity.showNoInternetToast();
				}
				new PasscodeLoadingTask(activity, false).run();
			}
		});
	}
}
