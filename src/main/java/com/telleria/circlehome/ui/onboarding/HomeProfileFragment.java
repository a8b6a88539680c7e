/*
 * Onboarding page that shows the home-profile instructions and opens the home filter settings
 * screen when its OK button is pressed. It hides the help and cancel links. It enables its button
 * only while its page is selected. A back press opens the unmanaged devices screen instead of
 * moving back a page.
 */
package com.telleria.circlehome.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import app.support.Logger;
import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.ui.UnmanagedDevicesActivity;

public class HomeProfileFragment extends AbsOnboardingFragment {
    private final static String TAG = HomeProfileFragment.class.getCanonicalName();
	
	@Override
	public boolean handleBackPress() {
		// Returning true marks the back press as handled, so the pager stays put while the
		// unmanaged devices screen opens.
		Intent i = new Intent();
        i.setClass(getOBPagerActivity(), UnmanagedDevicesActivity.class);
        startActivity(i);

		return true;
	}
	
	@Override
	public void handlePageSelected(boolean isSelected) {
		Button continueBtn = continueButton;
		// The button field may not be set yet, so it is checked before its enabled state is tied
		// to selection.
		if (continueBtn != null)
			continueBtn.setEnabled(isSelected);
	}
	
	@Override
	protected void populateContent() {
		mainImage.setImageResource(R.drawable.ob_homeprofile);		
		continueButton.setText(R.string.ok_allcaps);
		titleText.setText(R.string.homeprofile);
		messageText.setText(R.string.homeprofileinstructions);

		helpText.setEnabled(false);
		helpText.setClickable(false);
		helpText.setVisibility(View.INVISIBLE);
		cancelText.setEnabled(false);
		cancelText.setClickable(false);
		cancelText.setVisibility(View.INVISIBLE);
		
		continueButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(getOBPagerActivity(), HomeFilterSettingsActivity.class);
				startActivity(i);
			}
		});
	}
	
	@Override
	public void onAttach(Context context) {
		Logger.logDebug(TAG, "onAttach");
		super.onAttach(context);
		// The card index comes from one of two enumerations, chosen by isRouterUser, so this page
		// registers at its position in either the router flow or the physical-device flow.
		pagerListener.onCardAttached(
				this,
				isRouterUser? 
						Constants.OBCardRouter.HOMEPROFILE.ordinal(): 
						Constants.OBCardPhysical.HOMEPROFILE.ordinal());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
