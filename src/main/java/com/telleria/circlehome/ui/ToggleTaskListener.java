/*
 * Last listener in the toggle chain, called by the list refresh. It records whether the refresh
 * succeeded and sets done, which ends ToggleTask's wait loop; toggleSucceeded reflects the
 * refresh, not the delete or the add.
 */
package com.telleria.circlehome.ui;

import app.support.Logger;

import com.telleria.circlehome.logic.RetryableCommand;

class ToggleTaskListener extends RetryableCommand
{
	final ToggleTask task;
	

	// ==================================================

	ToggleTaskListener(ToggleTask task)
	{
		this.task = task;
	}
	
	
	// ==================================================

	@Override
	public void onSuccess(String response)
	{
    	Logger.logDebug(CustomFilterActivity.TAG, "onSuccess queryListener result=" + response);
    	
    	task.toggleSucceeded = true;
    	task.done = true;
    	
        return;
	}

	
	// ==================================================

	@Override
	public void onFailure(String response)
	{
		Logger.logDebug(CustomFilterActivity.TAG, "onFailure queryListener error=" + response);
    	
    	task.done = true;
    	task.toggleSucceeded = false;
    	
    	return;
	}
}
