/*
 * Records the result of the user query on UpdateUnmanagedTask: succeeded tells onPostExecute
 * whether to continue, and completed is set on both paths.
 */
package com.telleria.circlehome.ui;

import com.telleria.circlehome.logic.RetryableCommand;

import app.support.Logger;

class UpdateCallback extends RetryableCommand {
	final UpdateUnmanagedTask updateTask;
	UpdateCallback(UpdateUnmanagedTask task) {
		this.updateTask = task;
	}
	@Override
	public void onFailure(String result) {
		Logger.logDebug(UnmanagedDevicesActivity.TAG, "onFailure error: " + result);
		updateTask.completed = true;
		updateTask.succeeded = false;
	}
	@Override
	public void onSuccess(String result) {
		Logger.logDebug(UnmanagedDevicesActivity.TAG, "onSuccess result: " + result);
		updateTask.succeeded = true;
		updateTask.completed = true;
	}
}
