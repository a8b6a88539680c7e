/*
 * Keeps one process-wide lock flag that screens set, read and clear through three static calls; a
 * fresh process starts with it unlocked.
 */
package com.telleria.circlehome.ui;

import app.support.Logger;

/**
 * Whether the app is locked behind its PIN (the stored "lockCode"). The base activity locks it
 * when the app goes to the background or the screen turns off; a new PIN unlocks it.
 */
public class AppLock {
	private static final String TAG = AppLock.class.getCanonicalName();

	/**
	 * volatile, so a write made on one thread is seen by reads on any other.
	 */
	private static volatile boolean locked = false;

	static void lockApp() {
		locked = true;
	}

	static boolean isAppLocked() {
		return locked;
	}

	/** Unlocks, so the PIN just set is not asked for at once. */
	public static void clearAppLock() {
		Logger.logDebug(TAG, "clearAppLock");
		locked = false;
	}
}
