/*
 * Starts ChoresTutorialActivity when the Chores row is tapped, using the connections screen as the
 * launching activity.
 */
package com.telleria.circlehome.ui;

import android.content.Intent;
import android.view.View;

/** The Chores row of the connections list: opens the chores tutorial. */
final class ChoresRowClickListener implements View.OnClickListener {
	private final ConnectionsActivity activity;

	ChoresRowClickListener(ConnectionsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		intent.setClass(activity.getApplicationContext(), ChoresTutorialActivity.class);
		// Started from the activity rather than the application context, so the tutorial opens in
		// the activity's own task.
		activity.startActivity(intent);
	}
}
