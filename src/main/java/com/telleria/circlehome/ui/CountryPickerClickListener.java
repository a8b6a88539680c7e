/*
 * Starts CountryListActivity for result with request code 50, so the chosen country comes back
 * through the launching activity's onActivityResult.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/** Opens the country list; PhoneNumberInput takes its answer (request 50). */
class CountryPickerClickListener implements View.OnClickListener {
	private final Activity activity;

	CountryPickerClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		intent.setClass(activity, CountryListActivity.class);
		activity.startActivityForResult(intent, 50);
	}
}
