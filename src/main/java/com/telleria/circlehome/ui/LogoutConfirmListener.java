/*
 * Deletes the cached goToken, admCert and hasCircleGo values, then dismisses the dialog, opens
 * GoCrossroadsActivity and finishes the subscription screen. The deletes run before the new screen
 * is started.
 */
package com.telleria.circlehome.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.telleria.circlehome.model.CacheDatabase;

/** Yes on the log-out prompt: forgets the Go account and starts again at the crossroads. */
final class LogoutConfirmListener implements DialogInterface.OnClickListener {
	private final GoSubscribeActivity activity;

	LogoutConfirmListener(GoSubscribeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		CacheDatabase.deleteValue(activity.getApplicationContext(), "goToken");
		CacheDatabase.deleteValue(activity.getApplicationContext(), "admCert");
		CacheDatabase.deleteValue(activity.getApplicationContext(), "hasCircleGo");
		dialog.dismiss();
		Intent intent = new Intent();
		intent.setClass(activity.getApplicationContext(), GoCrossroadsActivity.class);
		activity.startActivity(intent);
		activity.finish();
	}
}
