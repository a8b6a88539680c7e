/*
 * Posted to the UI thread by LoadDevicesCallback to put the newly built device list view on
 * screen.
 */
package com.telleria.circlehome.ui;

class ShowDevicesRunnable implements Runnable {
	final LoadDevicesCallback callback;
	
	ShowDevicesRunnable(LoadDevicesCallback callback) {
		this.callback = callback;
	}
	
	public void run() {
		callback.loadTask.activity.showListView();
	}
}
