/*
 * Opens AddProfileActivity from the add-profile confirmation and finishes that confirmation, so
 * back from the new screen does not return to it.
 */
package com.telleria.circlehome.ui;

import android.content.Intent;
import android.view.View;

/** Add another profile. */
final class ConfirmAddProfileAddAnotherClickListener implements View.OnClickListener {
	private final GoConfirmAddProfileActivity activity;

	ConfirmAddProfileAddAnotherClickListener(GoConfirmAddProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		intent.setClass(activity.getApplicationContext(), AddProfileActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}
}
