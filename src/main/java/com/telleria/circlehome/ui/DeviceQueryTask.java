/*
 * Reloads the device list in the background while keeping the user's checks. onPreExecute saves
 * the checked devices. doInBackground starts the load and blocks until DeviceListCallback sets
 * completed. onPostExecute checks the devices of the new list that are found in the saved set,
 * then enables the buttons again.
 */
package com.telleria.circlehome.ui;

import android.content.Context;

import app.support.Logger;

import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.model.DeviceInfo;
import com.telleria.circlehome.net.CircleMediator;

class DeviceQueryTask extends FragmentAsyncTask {

	final AssignDevicesActivity activity;
	final Context context;

	DeviceQueryTask(AssignDevicesActivity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Logger.logDebug(AssignDevicesActivity.TAG, "onPreExecute");
		DeviceAssignedAdapter adapter = activity.adapter;
		// Taken from the list that is about to be replaced. Example: if A is checked and a refresh
		// returns a new object equal to A, onPostExecute checks that new object.
		activity.mChecked = DeviceAssignedAdapter.collectCheckedDevices(activity.mDeviceList);
		adapter.setCheckedDevices(activity.mChecked);
	}

	@Override
	protected Void doInBackground(Void... params) {
		CircleMediator.loadDevices(context, new DeviceListCallback(this));
		blockUntilCompletion();
		Logger.logDebug(AssignDevicesActivity.TAG, "mDeviceList in assign: " + activity.mDeviceList);
		return null;
	}

	@Override
	protected void onPostExecute(Void params) {
		super.onPostExecute(params);
		Logger.logDebug(AssignDevicesActivity.TAG, "onPostExecute");
		for (int i = 0; i < activity.mDeviceList.size(); i++) {
			DeviceInfo d = activity.mDeviceList.get(i);
			if (activity.mChecked.contains(d)) {
				Logger.logDebug(AssignDevicesActivity.TAG, "Devices checked after animation: " + d.getDisplayName()
						+ " ip: " + d.getIp() + " UID: " + d.getUid());
				d.setChecked(true);
			}
		}
		activity.setButtonsEnabled(true);
	}
}
