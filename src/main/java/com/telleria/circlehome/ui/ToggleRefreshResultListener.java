/*
 * Handles the add step of a toggle. Success and failure do the same thing: they refresh the
 * activity's list with the task's ToggleTaskListener, so the wait loop ends either way and the
 * list shows whatever the fetch returns.
 */
package com.telleria.circlehome.ui;

import app.support.Logger;

import com.telleria.circlehome.logic.RetryableCommand;

class ToggleRefreshResultListener extends RetryableCommand
{
	
	final ToggleRefreshListener refreshListener;
	
	
	// ==================================================
	
	ToggleRefreshResultListener(ToggleRefreshListener refreshListener)
	{
		this.refreshListener = refreshListener;
	}

	
	// ==================================================

	
	@Override
	public void onSuccess(String response) 
	{
		Logger.logDebug(CustomFilterActivity.TAG, "onSuccess result=" + response);
		
        // The task is reached through the delete-step listener that created this one.
        ToggleTask task = refreshListener.task;
        task.clickListener.activity.queryCustomSwitchesWithListener(null, task.listener);
        
        return;
	}
	
	
	// ==================================================

	
	@Override
	public void onFailure(String response) 
	{
		Logger.logDebug(CustomFilterActivity.TAG, "onFailure error=" + response);
		
        ToggleTask task = refreshListener.task;
        task.clickListener.activity.queryCustomSwitchesWithListener(null, task.listener);
        
        return;
	}
}
