/*
 * Counts consecutive failed sync results under the object's lock and sets or clears its owner's
 * reset-pending flag.
 */
package com.telleria.circlehome.logic;

import app.wifi.LogUtil;

/**
 * The circuit breaker of the command hosts: after THRESHOLD failed commands in a row it opens its
 * host (reset pending, shown as "not connected"); a success closes it again, a reset restarts the count.
 */
public class CircuitBreaker extends ComponentBase {
	private static final String TAG = "CB." + CircuitBreaker.class.getCanonicalName();
	static final int THRESHOLD = 3;

	private int failures = 0;

	@Override
	public synchronized void onResult(SyncResult result) {
		// Any result without exceptions clears both the count and the owner's flag, even if the
		// flag was never set.
		if (!result.hasExceptions()) {
			failures = 0;
			if (owner != null) {
				owner.setResetPending(false);
			}
			return;
		}
		failures++;
		LogUtil.debug(TAG, "failures " + failures);
		// Fires on the third failure and on every one after it: failures 3, 4 and 5 each set the
		// flag again.
		if (failures >= THRESHOLD && owner != null) {
			owner.setResetPending(true);
		}
	}

	@Override
	public synchronized void onReset() {
		failures = 0;
	}

	@Override
	public synchronized void onResetSkipped() {
		failures = 0;
	}
}
