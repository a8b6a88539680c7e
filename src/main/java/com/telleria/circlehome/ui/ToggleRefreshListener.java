/*
 * Handles the delete step of a toggle: on success it sends the add with the new toggle value and
 * chains to ToggleRefreshResultListener; on failure it skips the add and refreshes the list
 * directly, passing the task's listener so the task's wait loop still ends.
 */
package com.telleria.circlehome.ui;

import com.telleria.circlehome.logic.RetryableCommand;

class ToggleRefreshListener extends RetryableCommand
{
	
	final ToggleTask task;

	
	// ==================================================

	ToggleRefreshListener(ToggleTask task)
	{
		this.task = task;
	}
	
	
	// ==================================================

	@Override
	public void onSuccess(String response)
	{
        task.clickListener.sendSwitchUpdate(new ToggleRefreshResultListener(this));
	}

	
	// ==================================================

	@Override
    public void onFailure(String response)
    {
    	task.clickListener.activity.queryCustomSwitchesWithListener(null, task.listener);
    	
    	return;
    }

}
