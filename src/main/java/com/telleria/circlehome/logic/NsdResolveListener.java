/*
 * Resolve listener for Android network service discovery that only logs each outcome at warning
 * level, success included. The resolved service info is neither stored nor passed on.
 */
package com.telleria.circlehome.logic;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import app.support.Logger;

public class NsdResolveListener implements NsdManager.ResolveListener {
	private static final String TAG = NsdResolveListener.class.getCanonicalName();

	@Override
	public void onResolveFailed(NsdServiceInfo service, int errorCode) {
		Logger.logWarn(TAG, "Failed to resolve host: " + service);
	}

	@Override
	public void onServiceResolved(NsdServiceInfo service) {
		Logger.logWarn(TAG, "Resolved host: " + service);
	}

}
