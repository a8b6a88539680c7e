/*
 * Shows a confirmation overlay for removing a device and only reports the choice, with no request
 * made here. The remove button returns RESULT_OK. Cancel and the dim backdrop finish with the
 * RESULT_CANCELED set in onCreate. onResume recolors the action bar from an optional EXTRA_COLOR.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.support.Logger;
import com.telleria.circlehome.R;

public class ConfirmRemoveDeviceActivity extends FadeTransitionActivity {
	private static final String logTag = ConfirmRemoveDeviceActivity.class.getName();
	private ImageView dimView;
	private Button cancelButton;
	private Button removeButton;
	private TextView messageView;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logDebug(logTag, "onActivityResult data=" + data + ",reqCode=" + requestCode + ",resultCode=" + resultCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirmremovedevice);
		messageView = (TextView) findViewById(R.id.txtConfirmRemoveDeviceMessage);
		fadeTransitionEnabled = false;
		// This default means cancel, backdrop taps and leaving the screen all report
		// RESULT_CANCELED unless remove is tapped.
		setResult(Activity.RESULT_CANCELED);
		dimView = (ImageView) findViewById(R.id.imgConfirmRemoveDeviceDim);
		cancelButton = (Button) findViewById(R.id.btnCancelRemoveDevice);
		removeButton = (Button) findViewById(R.id.btnRemoveDevice);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		dimView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Routes backdrop taps through the cancel button with its click sound muted, then
				// turns the sound back on.
				cancelButton.setSoundEffectsEnabled(false);
				cancelButton.performClick();
				cancelButton.setSoundEffectsEnabled(true);
			}
		});
		dimView.setSoundEffectsEnabled(false);
		removeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No data is attached; the result code alone carries the confirmation.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent i = getIntent();
		// Zero stands for "no color supplied", so a caller that passes 0 keeps the default action
		// bar colors; when set, the same value is used for both color arguments.
		int color = i.getIntExtra("com.telleria.circlehome.EXTRA_COLOR", 0);
		if (color != 0) {
			CircleUiUtils.setActionBarColors(ConfirmRemoveDeviceActivity.this,
				color,color);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
