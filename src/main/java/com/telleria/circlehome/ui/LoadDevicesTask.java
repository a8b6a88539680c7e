/*
 * Loads the device list in the background for UnmanagedDevicesActivity. The Back and Done controls
 * are disabled while the request runs. The background step sends the query with a
 * LoadDevicesCallback bound to this task, then blocks until the callback finishes. The controls
 * are re-enabled whether the task completes or is cancelled.
 */
package com.telleria.circlehome.ui;

import android.content.Context;

import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.net.CircleMediator;

class LoadDevicesTask extends FragmentAsyncTask {
	final UnmanagedDevicesActivity activity;
	final Context context;
	LoadDevicesTask(UnmanagedDevicesActivity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}
	
	@Override
	protected void onCancelled(Void result) {
		super.onCancelled(result);
		activity.setButtonsEnabled(true);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		activity.setButtonsEnabled(true);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		activity.setButtonsEnabled(false);
		LoadDevicesCallback callback = new LoadDevicesCallback(this);
		CircleMediator.loadDevicesOptionalRefresh(context, callback, false);
		blockUntilCompletion();
		return null;
	}
}
