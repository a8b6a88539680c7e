/*
 * Sets a four-digit app lock code by asking for it twice. When both entries match, it stores the
 * code under "lockCode" in CacheDatabase, returns RESULT_OK, clears the app lock and closes. The
 * result defaults to RESULT_CANCELED, so leaving by cancel, by tapping the dimmed background or by
 * back reports cancellation. Typing a fourth character submits automatically.
 */
package com.telleria.circlehome.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.support.Logger;

import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.utils.Validation;

public class SetLockCodeActivity extends FadeTransitionActivity {

	private static final String TAG = SetLockCodeActivity.class.getName();

	private ImageView dimImage;
	private Button cancelButton;
	private Button continueButton;
	private TextView titleText;
	private EditText codeInput;
	
	/**
	 * null while waiting for the first entry; holds that entry during the verify step.
	 */
	private String firstEnteredCode;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logDebug(TAG, "onActivityResult data=" + data +
				",reqCode=" + requestCode + ",resultCode=" + resultCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		firstEnteredCode = null;
		setContentView(R.layout.activity_setlockcode);
		fadeTransitionEnabled = false;
		// Only a matching second entry changes this result to RESULT_OK.
		setResult(RESULT_CANCELED);

		dimImage = (ImageView)findViewById(R.id.imgSetLockCodeDim);
		cancelButton = (Button)findViewById(R.id.btnSetLockCodeCancel);
		continueButton = (Button)findViewById(R.id.btnSetLockCodeContinue);
		titleText = (TextView)findViewById(R.id.txtSetLockCodeTitle);
		codeInput = (EditText)findViewById(R.id.etSetLockCode);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		dimImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap on the dim background acts as cancel, with the click sound muted for the
				// synthetic click.
				cancelButton.setSoundEffectsEnabled(false);
				cancelButton.performClick();
				cancelButton.setSoundEffectsEnabled(true);
			}
		});
		dimImage.setSoundEffectsEnabled(false);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String code = codeInput.getText().toString().trim();
				// Input that fails validation shows a toast and stays on the current step.
				if (!Validation.isFourDigitCode(code)) {
					Toast.makeText(SetLockCodeActivity.this, R.string.toast_enterlockpin, Toast.LENGTH_SHORT).show();
					return;
				}
				if (firstEnteredCode == null) {
					// First time
					firstEnteredCode = code;
					titleText.setText(R.string.lockcode_verify);
					// Clearing the field fires afterTextChanged with length 0, so the clear
					// doesn't submit again.
					codeInput.setText(R.string.empty);
				} else {
					// Second time
					if (firstEnteredCode.equals(code)) {
						CacheDatabase.storeValue(getApplicationContext(), "lockCode", firstEnteredCode);
						setResult(RESULT_OK);
						Toast.makeText(SetLockCodeActivity.this, R.string.toast_savedlockpin, Toast.LENGTH_SHORT).show();
						AppLock.clearAppLock();
						finish();
					} else {
						// A mismatch drops the first entry and starts over from the set-code
						// prompt.
						titleText.setText(R.string.lockcode_set);
						firstEnteredCode = null;
						codeInput.setText(R.string.empty);
						Toast.makeText(SetLockCodeActivity.this, R.string.toast_lockpinmismatch, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Set up codeInput so that code entry automatically advances
		codeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Fires only at exactly 4 characters. For example, typing "1234" submits at once,
				// while the submitted value is the trimmed text.
				if (s.length() == 4) {
					// Trigger the continueButton's onClick
					continueButton.setSoundEffectsEnabled(false);
					continueButton.performClick();
					continueButton.setSoundEffectsEnabled(true);
				}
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
