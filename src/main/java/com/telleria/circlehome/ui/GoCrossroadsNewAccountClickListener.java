/*
 * Opens GoSetupAccountActivity and then finishes the crossroads activity, so pressing back from
 * account set-up does not return to the crossroads screen.
 */
package com.telleria.circlehome.ui;

import android.content.Intent;
import android.view.View;

/** New account: name and email first. */
final class GoCrossroadsNewAccountClickListener implements View.OnClickListener {
	private final GoCrossroadsActivity activity;

	GoCrossroadsNewAccountClickListener(GoCrossroadsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		intent.setClass(activity.getApplicationContext(), GoSetupAccountActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}
}
