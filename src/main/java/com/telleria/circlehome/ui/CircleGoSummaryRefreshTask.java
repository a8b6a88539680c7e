/*
 * Runnable that redraws the Go summary from the device list and counts already stored on the
 * activity, without loading anything.
 */
package com.telleria.circlehome.ui;

/** Redraws the Go summary from the activity's current device list. */
final class CircleGoSummaryRefreshTask implements Runnable {
	private final CircleGoSummaryActivity activity;

	CircleGoSummaryRefreshTask(CircleGoSummaryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.updateUi();
	}
}
