/*
 * Opens the premium feature list from the subscribe screen through CircleUiUtils; the activity is
 * only passed along as context.
 */
package com.telleria.circlehome.ui;

import android.view.View;

/** Subscribe: the premium feature list, where the purchase is made. */
final class SubscribeClickListener implements View.OnClickListener {
	private final GoSubscribeActivity activity;

	SubscribeClickListener(GoSubscribeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		CircleUiUtils.openFeatureListActivity(activity);
	}
}
