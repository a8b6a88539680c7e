/*
 * Opens the home screen through CircleUiUtils and finishes the add-profile confirmation, so it is
 * not left on the back stack.
 */
package com.telleria.circlehome.ui;

import android.view.View;

/** I'm finished: the home screen. */
final class ConfirmAddProfileFinishedClickListener implements View.OnClickListener {
	private final GoConfirmAddProfileActivity activity;

	ConfirmAddProfileFinishedClickListener(GoConfirmAddProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		CircleUiUtils.openHomeActivity(activity);
		activity.finish();
	}
}
