/*
 * Handles the reply after the home and unmanaged device lists are sent. A failure posts a toast to
 * the UI thread that also re-enables the controls. A success reopens the onboarding pager, with
 * lower activities cleared, at the home-profile card.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.Intent;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.net.RouterUtils;
import com.telleria.circlehome.ui.onboarding.OBPagerActivity;

import app.support.Logger;

class UpdateRouterCallback extends RetryableCommand {
	final UpdateUnmanagedTask updateTask;
	final Context context;
	UpdateRouterCallback(UpdateUnmanagedTask task, Context context) {
		this.updateTask = task;
		this.context = context;
	}

	@Override
	public void onFailure(String result) {
		Logger.logDebug(UnmanagedDevicesActivity.TAG, "onFailure " + result);
		UnmanagedDevicesActivity activity = updateTask.activity;
		// The failure may arrive off the UI thread, so the toast and button changes are posted
		// there.
		activity.runOnUiThread(new ShowUpdateFailToastRunnable(this));
	}

	@Override
	public void onSuccess(String result) {
		Logger.logDebug(UnmanagedDevicesActivity.TAG, "onSuccess " + result);
		boolean onRouter = RouterUtils.isOnRouter(context);
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(context, OBPagerActivity.class);
		// The router or physical card enum is chosen the same way as in the activity's back
		// handling, here to open the home-profile card.
		int nextCard = onRouter ? Constants.OBCardRouter.HOMEPROFILE.ordinal() : Constants.OBCardPhysical.HOMEPROFILE.ordinal();
		intent.putExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD", nextCard);
		updateTask.activity.startActivity(intent);
	}
}
