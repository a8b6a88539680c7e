/*
 * Broadcast receiver that does no work itself: every broadcast it receives is handed, with its
 * Context, to StartupHelper.handleStartup, and the Intent is not used.
 */
package com.telleria.circlehome.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.support.Logger;
import app.support.StartupHelper;

public class StartupReceiver extends BroadcastReceiver {
	private static final String TAG = StartupReceiver.class.getCanonicalName();

	@Override
	public void onReceive(Context context, Intent intent) {	
		Logger.logDebug(TAG, "onReceive");
		StartupHelper.handleStartup(context);
	}
}
