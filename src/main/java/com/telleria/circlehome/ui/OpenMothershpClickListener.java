/*
 * Starts ChoresActivity from the chores tutorial but leaves the tutorial running, so back from the
 * chores screen returns to it.
 */
package com.telleria.circlehome.ui;

import android.content.Intent;
import android.view.View;

/** From the chores tutorial to the chores screen, where a profile is connected. */
final class OpenMothershpClickListener implements View.OnClickListener {
	private final ChoresTutorialActivity activity;

	OpenMothershpClickListener(ChoresTutorialActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		intent.setClass(activity.getApplicationContext(), ChoresActivity.class);
		activity.startActivity(intent);
	}
}
