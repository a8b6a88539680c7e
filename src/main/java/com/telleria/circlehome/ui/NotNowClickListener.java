/*
 * Opens the home screen through CircleUiUtils and finishes the subscription screen, so back from
 * home does not return to it.
 */
package com.telleria.circlehome.ui;

import android.view.View;

/** Not now: on to the home screen without subscribing. */
final class NotNowClickListener implements View.OnClickListener {
	private final GoSubscribeActivity activity;

	NotNowClickListener(GoSubscribeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		CircleUiUtils.openHomeActivity(activity);
		activity.finish();
	}
}
