/*
 * Runs on the UI thread after a failed router update. It shows a short failure toast and
 * re-enables the activity's Back and Done controls so the user can try again.
 */
package com.telleria.circlehome.ui;

import android.widget.Toast;

import com.telleria.circlehome.R;

class ShowUpdateFailToastRunnable implements Runnable {
	final UpdateRouterCallback callback;
	ShowUpdateFailToastRunnable(UpdateRouterCallback callback) {
		this.callback = callback;
	}
	
	public void run() {
		Toast.makeText(callback.context, R.string.toast_unmanageddevicesupdatefail, Toast.LENGTH_SHORT).show();
		callback.updateTask.activity.setButtonsEnabled(true);
	}
}
