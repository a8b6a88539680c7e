/*
 * Handles a tap on a row's delete text by starting a DeleteSwitchTask for that row's site and
 * showing it in a new loading fragment. Taps during an edit-mode animation are ignored. withRow
 * must be called before any click, because onClick reads the row's site text.
 */
package com.telleria.circlehome.ui;

import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import app.support.Logger;

import com.telleria.circlehome.R;
import com.telleria.circlehome.ui.CustomFilterActivity.CustomFilterViewHolder;

class DeleteClickListener implements View.OnClickListener
{
    
	final CustomFilterViewHolder viewHolder;
	final CustomFilterActivity activity;
	
    /**
     * Row whose site gets deleted; set by withRow after construction.
     */
    CustomFilterViewHolder row;

    
	// ==================================================

    DeleteClickListener(
    		CustomFilterViewHolder viewHolder,
    		CustomFilterActivity activity)
    {
    	this.viewHolder = viewHolder;
    	this.activity = activity;
    	this.row = null;
    }
    
    
	// ==================================================

    View.OnClickListener withRow(CustomFilterViewHolder row)
    {
        this.row = row;
        
        return this;
    }

    
	// ==================================================

	@Override
	public void onClick(View v)
	{
        // The tap is ignored while the activity's edit transition is running.
        if (activity.animator != null && activity.animator.isStarted())
        {
        	Logger.logDebug(CustomFilterActivity.TAG, "canceling delete click, animating edit mode");
        	return;
        }
		
		
	    // Need to show the progress sync fragment
	    // 
		activity.backgroundTask = new DeleteSwitchTask(this).withSite(row.siteText.getText().toString());
		
		// The task is stored on the activity and handed to a new loading fragment, which replaces
		// any previous one in the same fade transaction.
		SyncLoadingFragment fragment = activity.progressFragment;
		activity.progressFragment = new SyncLoadingFragment(activity.backgroundTask);
		FragmentTransaction transaction =
				activity.getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout);
		if (fragment != null)
		{
			transaction.remove(fragment);
		}
		transaction
			.add(android.R.id.content, activity.progressFragment)
			.commit();
		
		return;
	}
	
}
