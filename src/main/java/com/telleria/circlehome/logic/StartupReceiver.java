package com.telleria.circlehome.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import support.AppLogger;
import support.StartupHelper;

public class StartupReceiver extends BroadcastReceiver {
	private static final String TAG = StartupReceiver.class.getCanonicalName();

	@Override
	public void onReceive(Context context, Intent intent) {	
		AppLogger.logDebug(TAG, "onReceive");
		// Every startup broadcast this receiver gets is handed to StartupHelper.
		StartupHelper.handleStartup(context);
	}
}
