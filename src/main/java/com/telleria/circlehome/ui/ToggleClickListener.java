/*
 * Cycles a row's custom switch through On, Off and Unmanaged when its toggle button is tapped,
 * updates the button at once, and then starts a ToggleTask that pushes the change through
 * CircleMediator. The task calls back into sendSwitchDelete and sendSwitchUpdate, so the change is
 * sent as a delete of the site followed by an add with the new toggle value. withRow must be
 * called before any click, because every method reads the row.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import app.support.Logger;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.CustomSwitch;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.ui.CustomFilterActivity.CustomFilterViewHolder;

class ToggleClickListener implements View.OnClickListener
{
	
	
	final CustomFilterViewHolder viewHolder;
	final CustomFilterActivity activity;
	
	/**
	 * Row whose button was tapped; set by withRow.
	 */
	CustomFilterViewHolder row;

	
	// ==================================================

	ToggleClickListener(CustomFilterViewHolder viewHolder, CustomFilterActivity activity)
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
        Logger.logDebug(CustomFilterActivity.TAG, "onClick v=" + (v.hashCode() % 1000));

        // Three guards, for edit mode, a list query in flight and a running edit animation, each
        // drop the tap before the model is touched.
        if (activity.editing)
        {
        	Logger.logDebug(CustomFilterActivity.TAG, "canceling click. disabled while editing");
        	return;
        }

        
        if (!activity.toggleEnabled)
        {
        	Logger.logDebug(CustomFilterActivity.TAG, "canceling click. disabled during transaction");
        	return;
        }
        
        
        if (activity.animator != null && activity.animator.isStarted())
        {
        	Logger.logDebug(CustomFilterActivity.TAG, "canceling click, animating edit mode");
        	return;
        }
        
        
        
		// The switch is looked up by the row's adapter position and changed in place, so the
		// adapter's list holds the new toggle before the request is sent.
		CustomSwitch cs = activity.adapter.getSwitch(row.position);

		Context context = activity.getApplicationContext();
		Resources res = activity.getResources();
		float alpha = 1.0f;
		CircleProfile circleProfile = CircleProfile.getEditableInstance(context);
		String agecat = circleProfile.getAgeCategory();
		
		String toggleText;
		int textColor;
		int resBackground;
	
		// State cycle: On becomes Off (not allowed, filtered ripple for the profile's age
		// category), Off becomes Unmanaged (half opacity), and any other value, Unmanaged
		// included, becomes On (allowed, themed text color and allowed ripple).
		if (cs.isOn())
		{
			cs.setToggle("Off");
			toggleText = res.getString(R.string.notallowed);
			
			// text color
			textColor = res.getColor(R.color.white);
			
			resBackground = CircleUiUtils.getFilteredRippleForAgeCategory(context, agecat);
		} else if (cs.isOff())
		{
			cs.setToggle("Unmanaged");
			toggleText = res.getString(R.string.unmanaged);

			// text color
			textColor = res.getColor(R.color.white);
			
			// background
			resBackground = R.drawable.ripple_filter_unmanaged;
			
			alpha = 0.5f;
		} else
		{
			cs.setToggle("On");
			toggleText = res.getString(R.string.allowed);
			
			// text color
			textColor = CircleUiUtils.getThemeColorForAgeCategory(context, agecat);
			
			resBackground = CircleUiUtils.getAllowedRippleResId(context, agecat);
		}
		
		
		// The button shows the new state straight away; the list refresh at the end of the task
		// then replaces the list data with what the fetch returns.
		row.toggleButton.setText(toggleText);
		
		row.toggleButton.setTextColor(textColor);
		
		row.toggleButton.setBackgroundResource(resBackground);
		
		row.toggleButton.setAlpha(alpha);

		
        startToggleTask();

        return;
    }

	
	// ==================================================
	
	
    void sendSwitchUpdate(RetryableCommand commandResultListener)
    {
        // Sends the site with the toggle value that onClick already wrote, read back from the
        // adapter by position.
        CustomSwitch cs = activity.adapter.getSwitch(row.position);
    	
		CircleProfile circleProfile = CircleProfile.getEditableInstance(
				 activity.getApplicationContext());    	
    	
        CircleMediator.addCustomSwitch(
    			activity,
    			circleProfile,
        		cs.getSite(), cs.getToggle(),
        		commandResultListener);
    }

    
    // ==================================================
    
    
    void sendSwitchDelete(RetryableCommand commandResultListener)
    {
		// Deletes by the site text shown in the row.
		CircleProfile circleProfile = CircleProfile.getEditableInstance(
				 activity.getApplicationContext());
    	
        CircleMediator.deleteCustomSwitch(activity, circleProfile, 
        		row.siteText.getText().toString(), commandResultListener);
    }

    
    // ==================================================

    private void startToggleTask()
    {
    	
	    // Need to show the progress sync fragment
	    // 
		activity.backgroundTask = new ToggleTask(this).withSite(row.siteText.getText().toString());
		
		// Same fragment swap as the add and delete flows: the old loading fragment is removed and
		// a new one for this task is added in one fade transaction.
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
