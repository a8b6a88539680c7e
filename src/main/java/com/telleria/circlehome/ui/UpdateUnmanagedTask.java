/*
 * Saves the user's device choices in two steps. In the background it queries users and blocks
 * until UpdateCallback sets the result, or reports success at once when the list is empty. On the
 * UI thread it either shows a connection error and re-enables the controls, or sorts devices into
 * the unmanaged and home lists. On success it sends both lists, and UpdateRouterCallback handles
 * the reply.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.widget.Toast;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.net.CircleMediator;

import app.support.Logger;

class UpdateUnmanagedTask extends FragmentAsyncTask {
	final UnmanagedDevicesActivity activity;
	UpdateUnmanagedTask(UnmanagedDevicesActivity activity) {
		this.activity = activity;
	}
	@Override
	protected void onCancelled(Void result) {
		super.onCancelled(result);
		activity.setButtonsEnabled(true);
	}
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		final Context appContext = activity.getApplicationContext();
		Logger.logDebug(UnmanagedDevicesActivity.TAG, "onPostExecute");
		// On failure the controls are re-enabled here, since no router update will follow to do
		// it.
		if (!succeeded) {
			Toast.makeText(appContext, R.string.cantconnecttocircle, Toast.LENGTH_SHORT).show();
			activity.setButtonsEnabled(true);
			return;
		}
		/*
		 * Send the home and unmanaged device lists
		 */
		Logger.logDebug(UnmanagedDevicesActivity.TAG, "updating unmanaged devices");
		// Classification happens only after the query succeeds, so the lists are built from the
		// owners cached at that point.
		activity.classifyDevices();
		UpdateRouterCallback callback = new UpdateRouterCallback(this, appContext);
		CircleMediator.addHomeAndUnmanagedDevices(appContext, callback, activity.unmanagedList, activity.homeList);
	}
	@Override
	protected Void doInBackground(Void... params) {
		/*
		 * With devices present, query the users and wait for the result;
		 * otherwise report success right away.
		 */
		if (activity.devices.size() > 0) {
			UpdateCallback callback = new UpdateCallback(this);
			CircleMediator.queryUsers(activity.getApplicationContext(), callback);
			blockUntilCompletion();
		} else {
			// With no devices there is nothing to query, so the task counts as succeeded and the
			// update still runs, with empty lists.
			succeeded = true;
			completed = true;
		}
		return null;
	}
}
