/*
 * Reacts to the CONNECTIVITY_ACTION broadcast by running Circle detection again whenever there is
 * connectivity.
 */
package com.telleria.circlehome.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.support.Logger;
import com.telleria.circlehome.net.NetworkUtils;

/**
 * On a connectivity change, looks for the Circle again (detectCircle itself only acts on the
 * paired home Wi-Fi with a stored token).
 */
public class ConnectivityReceiver extends BroadcastReceiver {
	private static final String TAG = ConnectivityReceiver.class.getCanonicalName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			return;
		}
		// When connectivity is lost completely, detection is skipped, since there is no network on
		// which to find the Circle.
		if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
			Logger.logDebug(TAG, "onReceive no connectivity");
			return;
		}
		Logger.logDebug(TAG, "onReceive connectivity changed, detecting Circle");
		// The application context is passed, so detection does not keep a reference to the
		// receiver's short-lived context.
		NetworkUtils.detectCircle(context.getApplicationContext());
	}
}
