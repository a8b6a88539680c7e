/*
 * Calls connectChoreMonster on the chores screen; it does not check which button was pressed.
 */
package com.telleria.circlehome.ui;

import android.content.DialogInterface;

/** OK on the connect alert starts connecting. */
final class ChoresConnectAlertListener implements DialogInterface.OnClickListener {
	private final ChoresActivity activity;

	ChoresConnectAlertListener(ChoresActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.connectChoreMonster();
	}
}
