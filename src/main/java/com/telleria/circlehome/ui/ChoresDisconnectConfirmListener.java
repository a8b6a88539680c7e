/*
 * Calls disconnectChoreMonster on the chores screen; it does not check which button was pressed.
 */
package com.telleria.circlehome.ui;

import android.content.DialogInterface;

/** OK on the are-you-sure alert disconnects. */
final class ChoresDisconnectConfirmListener implements DialogInterface.OnClickListener {
	private final ChoresActivity activity;

	ChoresDisconnectConfirmListener(ChoresActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.disconnectChoreMonster();
	}
}
