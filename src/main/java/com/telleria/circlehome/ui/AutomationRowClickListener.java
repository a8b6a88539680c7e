/*
 * Opens the automation screen with an explicit intent built on the application context and started
 * from the connections screen, so the intent carries no extras and therefore no animations.
 */
package com.telleria.circlehome.ui;

import android.content.Intent;
import android.view.View;

/** The automation row of the connections list. */
final class AutomationRowClickListener implements View.OnClickListener {
	private final ConnectionsActivity activity;

	AutomationRowClickListener(ConnectionsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		intent.setClass(activity.getApplicationContext(), AutomationActivity.class);
		activity.startActivity(intent);
	}
}
