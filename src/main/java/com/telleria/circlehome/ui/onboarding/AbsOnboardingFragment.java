/*
 * Base for an onboarding card page. It inflates one shared layout, binds its images, texts and
 * continue button into protected fields, and wires the cancel text to finish the host activity. It
 * then hands off to the subclass's populateContent to fill in the page-specific content.
 * handlePageSelected turns on the help, cancel and continue controls only for the selected card.
 */
package com.telleria.circlehome.ui.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telleria.circlehome.R;
import com.telleria.circlehome.ui.CircleUiUtils;

import static app.support.Logger.logDebug;

/**
 * Configurable OB page business logic
 */
public abstract class AbsOnboardingFragment extends BaseOBCardFragment {
	
    private final static String TAG=AbsOnboardingFragment.class.getCanonicalName();
       
	protected ViewGroup rootView;
    
    protected ImageView mainImage;
    protected ImageView helpImage;
    protected TextView titleText;
    protected TextView messageText;
    protected TextView helpText;
    protected TextView cancelText;
    protected Button continueButton;
    
    
    @Override
    public void handlePageSelected(boolean bSelected) {
    	// rootView is set only in onCreateView, so a call before the view exists is ignored. The
    	// child views are looked up in that same step, so they are non-null here.
    	if (rootView != null) {
    		helpText.setEnabled(bSelected);
    		cancelText.setEnabled(bSelected);
    		continueButton.setEnabled(bSelected);
    	}
    }
    
    protected void cancelSetup() {
    	Activity a = getActivity();
    	// getActivity returns null once the fragment is detached, so a late cancel tap does
    	// nothing instead of crashing.
    	if (a != null) a.finish();
    }
    
    /**
     * Called from onCreateView after every view field is bound and the default cancel text is set,
     * so implementations can use or override them directly.
     */
    protected abstract void populateContent();
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	// hashCode modulo 10000 gives a short number that tells instances apart in the log.
    	logDebug(TAG, "onCreate " + (hashCode() % 10000));
    	super.onCreate(savedInstanceState);
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	logDebug(TAG, "onCreateView " + (hashCode() % 10000));
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = (ViewGroup) inflater.inflate(R.layout.frag_absobpage, container, false);

		mainImage = (ImageView)rootView.findViewById(R.id.imgMain);
		helpImage = (ImageView)rootView.findViewById(R.id.imgHelp);
		helpText = (TextView)rootView.findViewById(R.id.txtHelp);
		cancelText = (TextView)rootView.findViewById(R.id.txtCancel);
		titleText = (TextView)rootView.findViewById(R.id.txtTitle);
		messageText = (TextView)rootView.findViewById(R.id.txtMsg);
		continueButton = (Button)rootView.findViewById(R.id.btnContinue);
    	cancelText.setText(R.string.cancel_setup);
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelSetup();
			}
		});

		// Runs after the cancel text and listener are assigned, so a subclass may replace either
		// one.
		populateContent();
		
    	CircleUiUtils.setSoftInputAdjustResize(this);
    	
		return rootView;
	}
}
