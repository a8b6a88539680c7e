/*
 * Tapping connect only shows the explanatory alert; the connection starts from that alert's OK
 * button.
 */
package com.telleria.circlehome.ui;

import android.view.View;

/** Connect: first explains the connection in an alert. */
final class ChoresConnectClickListener implements View.OnClickListener {
	private final ChoresActivity activity;

	ChoresConnectClickListener(ChoresActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.showChoreMonsterConnectAlert();
	}
}
