/*
 * Background task that sends a delete request for one site and then waits for DeleteResultListener
 * to report back. withSite must run first, since it sets the site and resets the done and
 * deleteSucceeded flags.
 */
package com.telleria.circlehome.ui;

import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.net.CircleMediator;

import app.support.Logger;

class DeleteSwitchTask extends FragmentAsyncTask
{
	boolean deleteSucceeded;
	/**
	 * volatile so the polling loop sees the listener's write.
	 */
	volatile boolean done;
	
	final DeleteClickListener clickListener;
	private String site;

	DeleteSwitchTask(DeleteClickListener clickListener)
	{
		this.clickListener = clickListener;
	}
	
	
    // ==================================================
    //

	@Override
	protected Void doInBackground(Void... params)
	{
		CircleProfile circleProfile = CircleProfile.getEditableInstance(
				 clickListener.activity.getApplicationContext());

        CircleMediator.deleteCustomSwitch(
        		clickListener.row.context, 
        		circleProfile, site, new DeleteResultListener(this));

		// Polls every 300 ms until the listener sets done; an interrupt is logged and the wait
		// goes on.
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
	
	
	// ---------------------------------------------
	//
	protected FragmentAsyncTask withSite(String site)
	{
		this.site = site;
		deleteSucceeded = false;
		done = false;
		
		return this;
	}
}
