/*
 * Cloud call that checks the passcode typed on GoPasscodeActivity and routes the outcome back to
 * that screen. send reads the field when the call is made and forwards the reply to the listener
 * it is given. onDone then waits for home data on success and shows the invalid-passcode toast
 * otherwise.
 */
package com.telleria.circlehome.ui;

import android.content.Context;

import app.support.Logger;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.net.CircleApiClient;

/** The passcode check behind a loading card, for the code texted to the given phone. */
final class PasscodeCardController extends CloudCallTask {
	private static final String TAG = PasscodeCardController.class.getCanonicalName();
	private final GoPasscodeActivity activity;
	private final String phone;

	PasscodeCardController(GoPasscodeActivity activity, String phone) {
		super(activity, null);
		this.activity = activity;
		this.phone = phone;
	}

	@Override
	protected void send(Context context, final RetryableCommand listener) {
		// Captured as a final local, so getPasscode returns the trimmed text from send time even
		// if the field changes while the request is pending.
		final String passcode = activity.passcodeField.getText().toString().trim();
		Logger.logDebug(TAG, "checking the passcode texted to " + phone);
		CircleApiClient.verifyPasscode(context, new CircleApiClient.PasscodeCallback() {
			@Override
			public String getPasscode() {
				return passcode;
			}

			@Override
			public void onSuccess(String response) {
				listener.onSuccess(response);
			}

			@Override
			public void onFailure(String e) {
				listener.onFailure(e);
			}
		});
	}

	@Override
	protected void onDone(boolean succeeded, String reply) {
		if (succeeded) {
			activity.waitForCircleHome();
		} else {
			activity.showInvalidPasscodeToast();
		}
	}
}
