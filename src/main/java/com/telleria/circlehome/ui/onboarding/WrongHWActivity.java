/*
 * Shows an incompatibility screen with two actions: a store button that opens the store listing
 * through CrashReporter, and a toolbar exit icon that behaves like back. getContentLayoutId and
 * initContent override base-class hooks that supply this screen's layout and set up its toolbar.
 */
package com.telleria.circlehome.ui.onboarding;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.telleria.circlehome.R;
import com.telleria.circlehome.ui.ToolbarBaseActivity;
import app.support.CrashReporter;

/**
 * Splash screen showing incompatibility
 */
public class WrongHWActivity extends ToolbarBaseActivity {
	  
	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Button bStore = (Button)findViewById(R.id.btnStore);
	    bStore.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				// The activity itself is passed as the context for opening the listing.
				CrashReporter.openStoreListing(WrongHWActivity.this);
			}
	    });
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_wrong_hw;
	}

	@Override
	protected void initContent() {
		// the X button is the only way out of this screen
		helpImage.setVisibility(View.VISIBLE);
		helpImage.setImageResource(R.drawable.ic_exit_white);
		helpImage.setBackgroundResource(R.drawable.ripple_whiteonchpblue_rounded);
		helpImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Exit goes through onBackPressed, so it follows the normal back handling.
					onBackPressed();
				}
			});
		setToolbarColor(R.color.blue_chp);
		// The back arrow, title and done items are hidden, leaving the exit icon as the only
		// toolbar control.
		backImage.setVisibility(View.GONE);
		titleText.setVisibility(View.GONE);
		doneText.setVisibility(View.GONE);
	}
}
