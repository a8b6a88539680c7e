/*
 * Handles Send code on the phone screen. It validates the number, stores it in the account info
 * and in CacheDatabase, then runs an AdmRegisterTask behind a loading fragment. Success opens
 * GoPasscodeActivity and finishes this screen; failure shows a toast and re-enables the inputs
 * through refreshOnUiThread.
 */
package com.telleria.circlehome.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.telleria.circlehome.R;
import com.telleria.circlehome.model.AdminAccountInfo;
import com.telleria.circlehome.model.CacheDatabase;

/**
 * Takes the checked phone number into the account, registers it (the service texts a passcode)
 * and goes on to the passcode screen. Inputs are off while it runs.
 */
final class SetupPhoneSendCodeClickListener implements View.OnClickListener {
	private final GoSetupPhoneActivity activity;
	private final AdminAccountInfo accountInfo;

	SetupPhoneSendCodeClickListener(GoSetupPhoneActivity activity, AdminAccountInfo accountInfo) {
		this.activity = activity;
		this.accountInfo = accountInfo;
	}

	@Override
	public void onClick(View view) {
		// A click while a registration is still running is dropped, so the same number is never
		// registered twice at once.
		if (activity.phoneStateManager != null && activity.phoneStateManager.isRunning()) {
			return;
		}
		String phone = activity.phoneHelper.getValidatedNumber();
		// A null number means the input did not pass validation; nothing is changed then.
		if (phone == null) {
			return;
		}
		accountInfo.phone = phone;
		accountInfo.countryCode = activity.phoneHelper.getCountryIso();
		CacheDatabase.storeValue(activity.getApplicationContext(), "phone", phone);
		// Inputs stay off until success finishes the screen or failure turns them back on.
		activity.setInputsEnabled(false);
		activity.phoneStateManager = new AdmRegisterTask(activity, null, accountInfo) {
			@Override
			protected void onDone(boolean succeeded, String reply) {
				if (succeeded) {
					Intent intent = new Intent();
					intent.setClass(activity.getApplicationContext(), GoPasscodeActivity.class);
					// Tells the passcode screen which activity sent the user there, by canonical
					// class name.
					intent.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", GoSetupPhoneActivity.class.getCanonicalName());
					activity.startActivity(intent);
					activity.finish();
				} else {
					Toast.makeText(context, R.string.checkinternetconnection, Toast.LENGTH_SHORT).show();
					activity.refreshOnUiThread();
				}
			}
		};
		// The previous fragment is passed in together with the new task, and the fragment returned
		// is kept for the next attempt.
		activity.phoneFragment = CircleUiUtils.addFragmentWithAnimation(activity.getSupportFragmentManager(),
				activity.phoneFragment, activity.phoneStateManager);
	}
}
