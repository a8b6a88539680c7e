/*
 * Listens for the boot-completed broadcast and, for that action only, starts Circle detection with
 * the application context.
 */
package com.telleria.circlehome.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.support.Logger;
import com.telleria.circlehome.net.NetworkUtils;

/**
 * After boot the Circle's LAN address may have changed, so it is looked for again.
 */
public class BootReceiver extends BroadcastReceiver {
	private static final String TAG = BootReceiver.class.getCanonicalName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action, or a null intent, is ignored, so the receiver reacts only to boot even
		// if it is registered for more actions.
		if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			return;
		}
		Logger.logDebug(TAG, "onReceive boot completed");
		NetworkUtils.detectCircle(context.getApplicationContext());
	}
}
