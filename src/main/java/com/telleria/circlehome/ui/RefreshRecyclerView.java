/*
 * List view whose pull-to-refresh reaches the activity through the callback's query task. It
 * restarts the device query, which cancels any query still running, and then starts the refresh
 * animation.
 */
package com.telleria.circlehome.ui;

import android.content.Context;

import app.support.Logger;

class RefreshRecyclerView extends OverScrollRecyclerView {

	final DeviceListCallback callback;

	RefreshRecyclerView(DeviceListCallback callback, Context context) {
		super(context);
		this.callback = callback;
	}

	@Override
	protected void startRefresh() {
		Logger.logDebug(AssignDevicesActivity.TAG, "animateOverScrollRefresh");
		cancelAnimation();
		DeviceQueryTask queryTask = callback.queryTask;
		AssignDevicesActivity activity = queryTask.activity;
		activity.startDeviceQuery();
		startRefreshAnimation();
	}
}
