/*
 * Receives the result of CircleMediator.loadDevices for one DeviceQueryTask and writes it into
 * that task's activity. It sets the task's completed flag on every outcome so the task's blocking
 * wait ends.
 */
package com.telleria.circlehome.ui;

import app.support.Logger;

import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.logic.RetryableCommand;

import org.json.JSONObject;

class DeviceListCallback extends RetryableCommand {

	final DeviceQueryTask queryTask;

	DeviceListCallback(DeviceQueryTask queryTask) {
		this.queryTask = queryTask;
	}

	@Override
	public void onFailure(String reason) {
		Logger.logWarn(AssignDevicesActivity.TAG, "Unable to get query devices");
		queryTask.completed = true;
	}

	@Override
	public void onSuccess(String jsonDeviceList) {
		try {
			queryTask.activity.responseJson = new JSONObject(jsonDeviceList);
		} catch (Exception e) {
			Logger.logWarnThrowable(AssignDevicesActivity.TAG, "", e);
			// On a parse error completed is set so the waiting query task can continue
			// past its wait.
			queryTask.completed = true;
			return;
		}
		Logger.logDebug(AssignDevicesActivity.TAG, "Making device list from response");
		AssignDevicesActivity act = queryTask.activity;
		// The response is parsed, sorted and handed to the existing adapter, while the view
		// changes are posted with runOnUiThread.
		act.mDeviceList = ResponseParser.parseDevices(act.responseJson);
		act.mDeviceList = DeviceListAdapter.sortDevices(act.mDeviceList);
		act.adapter.setDevices(act.mDeviceList);
		// The view on screen becomes prevListView so that replaceListView can remove it. Each load
		// builds a new RefreshRecyclerView bound to this callback.
		act.prevListView = act.listView;
		act.listView = new RefreshRecyclerView(this, queryTask.context);
		act.listView.setAdapter(act.adapter);
		act.runOnUiThread(new ShowListRunnable(this));
		queryTask.completed = true;
	}
}
