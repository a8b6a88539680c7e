/*
 * Posted by DeviceListCallback through runOnUiThread so the activity swaps in the newly built list
 * view.
 */
package com.telleria.circlehome.ui;

class ShowListRunnable implements Runnable {

	final DeviceListCallback callback;

	ShowListRunnable(DeviceListCallback callback) {
		this.callback = callback;
	}

	public void run() {
		DeviceQueryTask queryTask = callback.queryTask;
		AssignDevicesActivity activity = queryTask.activity;
		activity.replaceListView();
	}
}
