/*
 * Tapping disconnect only shows the confirmation alert; disconnecting starts from that alert's OK
 * button.
 */
package com.telleria.circlehome.ui;

import android.view.View;

/** Disconnect: first asks whether the user is sure. */
final class ChoresDisconnectClickListener implements View.OnClickListener {
	private final ChoresActivity activity;

	ChoresDisconnectClickListener(ChoresActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.showChoreMonsterDisconnectAlert();
	}
}
