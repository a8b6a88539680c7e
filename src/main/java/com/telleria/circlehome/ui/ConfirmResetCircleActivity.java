/*
 * Confirms a circle reset, sends it through CircleMediator.resetCircle and, on success, clears
 * local state before returning. The reset button disables all controls before sending. On success
 * the callback clears the cached config, invalidates all caches held by the CacheMediator
 * singleton and resets CrashReporter, then reports RESULT_OK. On failure it reports code 39 with
 * the error text. No default result is set in onCreate; the cancel path sets RESULT_CANCELED
 * itself.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import app.support.CrashReporter;
import app.support.Logger;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.net.CircleMediator;

public class ConfirmResetCircleActivity extends FadeTransitionActivity {
	private static final String logTag = ConfirmResetCircleActivity.class.getName();
	
	private ImageView dimView;
	private Button cancelButton;
	private Button resetButton;
	
	/**
	 * Detaches listeners and disables both buttons so a second reset cannot start while one is
	 * pending.
	 */
	private void disableButtons() {
		dimView.setOnClickListener(null);
		cancelButton.setOnClickListener(null);
		cancelButton.setEnabled(false);
		resetButton.setOnClickListener(null);
		resetButton.setEnabled(false);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebug(logTag, "onActivityResult data=" + data + ",reqCode=" + requestCode + ",resultCode=" + resultCode);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_confirmresetcircle);
		fadeTransitionEnabled = false;
		dimView = (ImageView) findViewById(R.id.imgConfirmResetCircleDim);
		cancelButton = (Button) findViewById(R.id.btnCancelResetCircle);
		resetButton = (Button) findViewById(R.id.btnResetCircle);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			// The cancel result is set here, so backdrop taps routed through this button report it
			// too.
			public void onClick(View v) { setResult(Activity.RESULT_CANCELED); finish(); }
		});
		dimView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Mutes the synthetic click on the cancel button, then restores its sound.
				cancelButton.setSoundEffectsEnabled(false);
				cancelButton.performClick();
				cancelButton.setSoundEffectsEnabled(true);
			}
		});
		dimView.setSoundEffectsEnabled(false);
		resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Runs before the request so repeated taps cannot send overlapping reset commands.
				disableButtons();
				CircleMediator.resetCircle(getApplicationContext(),new RetryableCommand() {
					@Override
					public void onSuccess(String msg) {
						// Local state is cleared only after the reset succeeds, so a failed
						// request leaves the cached config and caches untouched.
						CacheDatabase.resetConfig(getApplicationContext());
						CacheMediator.getInstance().invalidateAllCaches(getApplicationContext());						
						CrashReporter.reset();
						Intent i = new Intent();
						// The caller reads the outcome text from EXTRA_MESSAGE.
						i.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", getString(R.string.resetcircle_success));
						ConfirmResetCircleActivity.this.setResult(Activity.RESULT_OK, i);
						finish();
					}
					@Override
					public void onFailure(String errStr) {
						Intent i = new Intent();
						i.putExtra("com.telleria.circlehome.EXTRA_MESSAGE", getString(R.string.requestfailed) + ": " + errStr);
						// Code 39 marks a failed request as distinct from a cancel; the message is
						// the request-failed string, ": " and errStr.
						ConfirmResetCircleActivity.this.setResult(39, i);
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
