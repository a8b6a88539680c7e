/*
 * Shows a list of CustomSwitch entries for CustomFilterActivity. Each row shows the site text and
 * a toggle button. The button is styled by the switch's toggle value and by the age category of
 * the editable profile. Data arrives only through setSwitches, which swaps the list reference and
 * notifies on the UI thread; until then the item count is zero. Holders come from the activity's
 * createViewHolder, and each bound holder is recorded by its position in a map that getHolders
 * exposes.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.support.Logger;
import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.CustomSwitch;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomSwitchAdapter extends RecyclerView.Adapter<CustomFilterActivity.CustomFilterViewHolder> {
	private static final String TAG = "com.telleria.circlehome.ui.i";

	private CustomFilterActivity activity = null;
	private ArrayList<CustomSwitch> switches = null;
	/**
	 * Keyed by the position each holder was last bound to. Rebinding a position overwrites its
	 * entry, and nothing in this adapter removes entries.
	 */
	private HashMap<Integer,CustomFilterActivity.CustomFilterViewHolder> holders = new HashMap<Integer,CustomFilterActivity.CustomFilterViewHolder>();


	public CustomSwitchAdapter(CustomFilterActivity activity) {
		this.activity = activity;
	}


	/**
	 * Returns null instead of throwing when the list is unset or the index is out of range; the
	 * caught exception is only logged.
	 */
	public CustomSwitch getSwitch(int i) {
		CustomSwitch s = null;
		try {
			s = switches.get(i);
	    } catch (Exception e) {
			Logger.logDebugThrowable(TAG, "getSwitch error", e);
	    }
	    return s;
	}


	public HashMap<Integer, CustomFilterActivity.CustomFilterViewHolder> getHolders() {
		return holders;
	}

	@Override
   	public void onBindViewHolder(final CustomFilterActivity.CustomFilterViewHolder holder, int position) {
		Logger.logDebug(TAG, "onBindViewHolder");

		CustomSwitch s = getSwitch(position);
		holder.position = position;

     	holder.siteText.setText(s.getSite());

		Resources res = activity.getResources();
		String theToggle = s.getToggle();
		// The age category is read again on every bind, so the theme colour and ripple follow the
		// current editable profile.
		String ageCategory = CircleProfile.getEditableInstance(activity).getAgeCategory();

		String toggleText = null;
		int color = 0;
		int backgroundResourceId = 0;
		float alpha = 1.0f;
		// Matching ignores case, so "ON" or "on" counts as allowed. Any value other than on or
		// off, such as "Pause", falls through to the unmanaged style at half opacity.
		if (theToggle.equalsIgnoreCase("On")) {
			toggleText = res.getString(R.string.allowed);
			color = CircleUiUtils.getThemeColorForAgeCategory(activity, ageCategory);
			backgroundResourceId = CircleUiUtils.getAllowedRippleResId(activity, ageCategory);
		} else if (theToggle.equalsIgnoreCase("Off")) {
			toggleText = res.getString(R.string.notallowed);
			color = res.getColor(R.color.white);
			backgroundResourceId = CircleUiUtils.getFilteredRippleForAgeCategory(activity, ageCategory);
        } else {
            toggleText = res.getString(R.string.unmanaged);
			color = res.getColor(R.color.white);
			backgroundResourceId = R.drawable.ripple_filter_unmanaged;
			alpha = .5f;
        }

    	holder.toggleButton.setText(toggleText);
    	holder.toggleButton.setTextColor(color);
		holder.toggleButton.setBackgroundResource(backgroundResourceId);
		// Alpha is set on every bind, so a recycled holder that showed an unmanaged row goes back
		// to full opacity for an On or Off switch.
		holder.siteText.setAlpha(alpha);

		holder.applyEditState();

		// Records the holder under its current position for callers of getHolders.
		holders.put(position, holder);
	}

    @Override
    public CustomFilterActivity.CustomFilterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View v = ((LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_customswitch, viewGroup, false);
		// Replaces the inflated params so each row spans the parent's width and wraps its height.
		v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		final CustomFilterActivity.CustomFilterViewHolder holder = activity.createViewHolder(v);
		// The tag lets code that holds only the row view reach its holder through getTag.
		v.setTag(holder);
		holder.context = activity;
		return holder;
    }

	/**
	 * Only the reference is stored, on the UI thread together with the notify, so this may be
	 * called from a background thread.
	 */
	public void setSwitches(final ArrayList<CustomSwitch> switches) {
		// Until the posted runnable runs, getItemCount still reports the size of the previous
		// list.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CustomSwitchAdapter.this.switches = switches;
				notifyDataSetChanged();
			}
		});
	}

    public int getItemCount() {
        // Zero before the first setSwitches runnable has executed.
        return (switches == null) ? 0 : switches.size();
    }

}
