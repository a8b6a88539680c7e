/*
 * Background task for one toggle change: it starts the delete step and then polls until
 * ToggleTaskListener, which sits at the end of the delete, add and refresh chain, sets done.
 * withSite must run before execution, because it creates that listener and resets both flags.
 */
package com.telleria.circlehome.ui;

import app.support.Logger;

import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.RetryableCommand;

class ToggleTask extends FragmentAsyncTask
{
	boolean toggleSucceeded;
	/**
	 * volatile so the 300 ms polling loop sees the listener's write.
	 */
	volatile boolean done;
	RetryableCommand listener;
	
	final ToggleClickListener clickListener;
	private String site;

	ToggleTask(ToggleClickListener clickListener)
	{
		this.clickListener = clickListener;
	}
	
	
	// ==================================================

	@Override
	protected Void doInBackground(Void... params)
	{
            ToggleRefreshListener commandResultListener = new ToggleRefreshListener(this);

            // the switch is deleted first, then re-added with its new toggle value
            clickListener.sendSwitchDelete(commandResultListener);

    		while (!done)
    		{
    			try
    			{
    				Thread.sleep(300);
    			} catch (InterruptedException e)
    			{
    		    	Logger.logDebug(CustomFilterActivity.TAG, "deleteTask sleep interrupted");
    			}
    		}

            return null;
	}
    
	
	// ==================================================

	protected FragmentAsyncTask withSite(String site)
	{
		this.site = site;
		toggleSucceeded = false;
		done = false;
		
		listener = new ToggleTaskListener(this);
		
		return this;
	}
}
