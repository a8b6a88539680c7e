/*
 * Shows a confirmation overlay for rebooting the circle and returns the outcome to the caller
 * through the activity result. onCreate first sets RESULT_CANCELED, so the cancel button and the
 * dim backdrop report a cancel. The reboot button disables every control and passes a
 * RetryableCommand to CircleMediator.rebootCircle. Its callback sets RESULT_OK, or code 39 on
 * failure, with an EXTRA_MESSAGE string, then finishes.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import app.support.Logger;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.net.CircleMediator;

public class ConfirmRebootCircleActivity extends FadeTransitionActivity {
	private static final String logTag = ConfirmRebootCircleActivity.class.getName();
	
	private ImageView dimView;
	private Button cancelButton;
	private Button rebootButton;
			
	/**
	 * Detaches every listener and disables both buttons, so a second reboot cannot start while the
	 * first is pending; the dim view loses its listener but is not disabled.
	 */
	private void disableButtons() {
		dimView.setOnClickListener(null);
		cancelButton.setOnClickListener(null);
		cancelButton.setEnabled(false);
		rebootButton.setOnClickListener(null);
		rebootButton.setEnabled(false);
	}
		
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebug(logTag, "onActivityResult data=" + data + ",reqCode=" + requestCode + ",resultCode=" + resultCode);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_confirmrebootcircle);
		fadeTransitionEnabled = false;
		// Set before any listener exists, so every finish that does not come from the reboot
		// callbacks reports a cancel.
		setResult(Activity.RESULT_CANCELED);		
		dimView = (ImageView) findViewById(R.id.imgConfirmRebootCircleDim);
		cancelButton = (Button) findViewById(R.id.btnCancelRebootCircle);
		rebootButton = (Button) findViewById(R.id.btnRebootCircle);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { finish(); }
		});
		dimView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Backdrop taps reuse the cancel button's click path, so they behave exactly like
				// cancel; sound is muted for this synthetic click and then restored, and the
				// backdrop's own click sound is turned off below.
				cancelButton.setSoundEffectsEnabled(false);
				cancelButton.performClick();
				cancelButton.setSoundEffectsEnabled(true);
			}
		});
		dimView.setSoundEffectsEnabled(false);
		rebootButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Runs before the request is sent, so repeated taps cannot issue overlapping
				// reboot commands.
				disableButtons();
				CircleMediator.rebootCircle(getApplicationContext(),new RetryableCommand() {
					@Override
					public void onSuccess(String msg) {
						Intent i = new Intent();
						// The caller reads the outcome text from EXTRA_MESSAGE; on success it is
						// the fixed reboot success string.
						i.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", getString(R.string.rebootcircle_success));
						ConfirmRebootCircleActivity.this.setResult(Activity.RESULT_OK, i);
						finish();
					}
					@Override
					public void onFailure(String errStr) {
						Intent i = new Intent();
						i.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", getString(R.string.requestfailed) + ": " + errStr);
						// Code 39 is used instead of RESULT_CANCELED so the caller can tell a
						// failed request from a user cancel; for errStr "timeout" the message is
						// the request-failed string followed by ": timeout".
						ConfirmRebootCircleActivity.this.setResult(39, i);
						finish();
					}
				});			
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
