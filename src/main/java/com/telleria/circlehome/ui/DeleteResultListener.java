/*
 * Receives the outcome of the delete request for a DeleteSwitchTask: on success it asks the
 * activity to refresh the list, and on either outcome it records the result and sets done, which
 * ends the task's wait loop.
 */
package com.telleria.circlehome.ui;

import app.support.Logger;

import com.telleria.circlehome.logic.RetryableCommand;

class DeleteResultListener extends RetryableCommand
{
	final DeleteSwitchTask task;

	
	DeleteResultListener(DeleteSwitchTask task)
	{
		this.task = task;
	}

	
	// ==================================================

	
	@Override
	public void onSuccess(String response)
	{
    	Logger.logDebug(CustomFilterActivity.TAG, "onSuccess result=" + response);

		// The refresh is requested before done is set, so the task's loop ends only after the
		// refresh call has returned.
		task.clickListener.activity.queryCustomSwitches(null);

        task.done = true;
        task.deleteSucceeded = true;

		return;
	}


	// ==================================================

	
	@Override
	public void onFailure(String response)
	{
    	Logger.logDebug(CustomFilterActivity.TAG, "onFailure error=" + response);

        task.done = true;
        task.deleteSucceeded = false;

		return;
	}

}
