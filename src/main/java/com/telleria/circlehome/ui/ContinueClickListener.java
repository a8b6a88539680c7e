/*
 * On Continue, takes the validated phone number from the sign-in screen's phone helper, records it
 * with its country code, and moves on to the sign-in fragment.
 */
package com.telleria.circlehome.ui;

import android.view.View;

import com.telleria.circlehome.model.AdminAccountInfo;
import com.telleria.circlehome.model.CacheDatabase;

/** Sign-in: takes the checked phone number and starts the sign-in card. */
final class ContinueClickListener implements View.OnClickListener {
	private final GoSignInActivity activity;
	private final AdminAccountInfo info;

	ContinueClickListener(GoSignInActivity activity, AdminAccountInfo info) {
		this.activity = activity;
		this.info = info;
	}

	@Override
	public void onClick(View view) {
		String phone = activity.phoneHelper.getValidatedNumber();
		// A null number stops here, so nothing is stored and the screen stays put.
		if (phone == null) {
			return;
		}
		info.phone = phone;
		info.countryCode = activity.phoneHelper.getCountryIso();
		activity.savedPhone = phone;
		CacheDatabase.storeValue(activity.getApplicationContext(), "phone", phone);
		activity.showSignInFragment();
	}
}
