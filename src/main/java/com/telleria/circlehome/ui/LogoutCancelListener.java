/*
 * Dialog button handler whose only effect is to dismiss the dialog, leaving the screen as it was.
 */
package com.telleria.circlehome.ui;

import android.content.DialogInterface;

/** No on the log-out prompt: stays on the subscription screen. */
final class LogoutCancelListener implements DialogInterface.OnClickListener {
	LogoutCancelListener(GoSubscribeActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
