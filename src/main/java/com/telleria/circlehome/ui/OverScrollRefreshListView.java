/*
 * A refresh list view whose refresh gesture stops its current animation, then reloads the
 * activity's devices through the callback's task, then starts the spin animation.
 */
package com.telleria.circlehome.ui;

import android.content.Context;

import app.support.Logger;

class OverScrollRefreshListView extends RefreshListView {
	final LoadDevicesCallback callback;
	OverScrollRefreshListView(LoadDevicesCallback callback, Context context) {
		super(context);
		this.callback = callback;
	}
	@Override
	protected void startRefresh() {
		Logger.logDebug(UnmanagedDevicesActivity.TAG, "animateOverScrollRefresh unmanaged devices");
		cancelAnimation();
		callback.loadTask.activity.loadDevices();
		startSpinAnimation();
	}
}
