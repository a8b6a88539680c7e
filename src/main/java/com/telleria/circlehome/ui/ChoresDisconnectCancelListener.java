/*
 * Handles the negative button of the disconnect alert by dismissing the dialog, which leaves the
 * connection as it is.
 */
package com.telleria.circlehome.ui;

import android.content.DialogInterface;

/** Cancel on the are-you-sure alert only closes it. */
final class ChoresDisconnectCancelListener implements DialogInterface.OnClickListener {
	private final ChoresActivity activity;

	ChoresDisconnectCancelListener(ChoresActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
