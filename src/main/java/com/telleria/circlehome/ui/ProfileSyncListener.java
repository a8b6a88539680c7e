/*
 * Reports a profile sync outcome to its SaveProfileTask. Success sets succeeded and failure clears
 * it. Both set completed so the task's wait ends and the task passes succeeded to the activity.
 */
package com.telleria.circlehome.ui;

import app.support.Logger;

import com.telleria.circlehome.logic.SyncProfileListener;

class ProfileSyncListener extends SyncProfileListener {

	final SaveProfileTask saveTask;
	
	ProfileSyncListener(SaveProfileTask saveTask) {
		this.saveTask = saveTask;
	}
	@Override
	public void onSyncComplete() {
		Logger.logDebug(AssignDevicesActivity.TAG, "onSyncComplete");
		saveTask.succeeded = true;
		saveTask.completed = true;
	}

	@Override
	public void onSyncFailed(String reason) {
		Logger.logDebug(AssignDevicesActivity.TAG, "onSyncFailed " + reason);
		saveTask.completed = true;
		saveTask.succeeded = false;
	}
}
