/*
 * Dialog-style update prompt whose message and buttons depend on EXTRA_REQUIRED. When the update
 * is required, the later button is hidden and both back and the dim area do nothing, so Update is
 * the only exit. Otherwise the dim area and back both close with RESULT_CANCELED.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.support.Logger;
import com.telleria.circlehome.R;

/**
 * Asks the user to update the app, as required or only recommended (EXTRA_REQUIRED). Update
 * opens the app's store page and returns RESULT_OK; "not now" (recommended only) returns
 * RESULT_CANCELED.
 */
public class ConfirmAppUpdateActivity extends FadeTransitionActivity {
	private static final String logTag = ConfirmAppUpdateActivity.class.getName();
	private ImageView dimView;
	private Button updateButton, laterButton;
	private boolean required;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirmappupdate);
		fadeTransitionEnabled = false;
		// A missing extra means a recommended update.
		required = getIntent().getBooleanExtra("com.telleria.circlehome.EXTRA_REQUIRED", false);
		Logger.logDebug(logTag, "onCreate required? " + required);

		dimView = (ImageView) findViewById(R.id.imgAppUpdateDim);
		TextView messageText = (TextView) findViewById(R.id.txtAppUpdateMsg);
		updateButton = (Button) findViewById(R.id.btnAppUpdate);
		laterButton = (Button) findViewById(R.id.btnAppUpdateLater);

		messageText.setText(required ? R.string.appupdate_required_msg : R.string.appupdate_recommended_msg);
		// A required update offers no way to put it off.
		laterButton.setVisibility(required ? View.GONE : View.VISIBLE);

		updateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openStorePage();
				// RESULT_OK is set even if no store app could be opened, since openStorePage only
				// logs that case.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		laterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { setResult(Activity.RESULT_CANCELED); finish(); }
		});
		dimView.setSoundEffectsEnabled(false);
		dimView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A dim-area tap reuses the later button's handler, so both exits return the same
				// result.
				if (!required) laterButton.performClick();
			}
		});
	}

	private void openStorePage() {
		// The market scheme goes to whatever app handles it; with none installed, startActivity
		// throws ActivityNotFoundException, which is caught below.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger.logWarn(logTag, "no app store to open: " + e.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		if (required) return;
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}
}
