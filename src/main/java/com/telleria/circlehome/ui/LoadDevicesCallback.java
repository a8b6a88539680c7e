/*
 * Handles the reply to the device query started by LoadDevicesTask. The JSON reply is stored on
 * the activity and parsed into DeviceInfo objects. Only devices whose cached owner has pid "1" or
 * "0" are kept, and cached OUI devices among them start checked. The kept list is sorted and a
 * fresh list view is built around the activity's adapter, then shown on the UI thread. Every exit
 * path sets the task's completed flag.
 */
package com.telleria.circlehome.ui;

import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.DeviceInfo;

import app.support.Logger;

import java.util.ArrayList;

import org.json.JSONObject;

class LoadDevicesCallback extends RetryableCommand {
	final LoadDevicesTask loadTask;
	LoadDevicesCallback(LoadDevicesTask task) {
		this.loadTask = task;
	}

	@Override
	public void onFailure(String result) {
		Logger.logWarn(UnmanagedDevicesActivity.TAG, "Unable to query devices");
		loadTask.completed = true;
	}

	@Override
	public void onSuccess(String result) {
		try {
			// The raw reply is kept on the activity as well as parsed here. A reply that is not
			// valid JSON ends the load without touching the current device list.
			loadTask.activity.queryResult = new JSONObject(result);
		} catch (Exception e) {
			Logger.logWarnThrowable(UnmanagedDevicesActivity.TAG, "", e);
			loadTask.completed = true;
			return;
		}
		ArrayList<DeviceInfo> devs = ResponseParser
				.parseDevices(loadTask.activity.queryResult);
		// Clearing before refilling means a repeated load replaces the list rather than appending
		// to it.
		loadTask.activity.devices.clear();
		CacheMediator cache = CacheMediator.getInstance();
		for (DeviceInfo dev : devs) {
			CircleProfile ownerProfile = cache.getDeviceOwner(dev);
			// A device with no cached owner fails this test and is skipped, as is any owner pid
			// other than "1" or "0".
			boolean isUnassigned = ownerProfile != null && ("1".equals(ownerProfile.getPid()) || "0".equals(ownerProfile.getPid()));
			if (isUnassigned) { 
				if (cache.isOUIDevice(dev.getUid())) {
					dev.setChecked(true);
				}
				loadTask.activity.devices.add(dev);
			} else {
				Logger.logDebug(UnmanagedDevicesActivity.TAG, "Skipping device with owner assigned: " + (ownerProfile != null ? ownerProfile.getPid() : ""));
			}
		}
		// The sorted result replaces the activity's list reference, so the adapter, which reads
		// the field through the activity, sees the sorted order.
		loadTask.activity.devices = DeviceListAdapter.sortDevices(loadTask.activity.devices);
		// The current view is parked in oldListView so showListView can stop its animation and
		// detach it once the new view is in place.
		loadTask.activity.oldListView = loadTask.activity.listView;
		loadTask.activity.listView = new OverScrollRefreshListView(this, loadTask.activity);
		loadTask.activity.listView.setAdapter(loadTask.activity.adapter);
		// The view swap must happen on the UI thread, so it is posted there rather than done
		// inline.
		loadTask.activity.runOnUiThread(new ShowDevicesRunnable(this));
		loadTask.completed = true;
	}
}
