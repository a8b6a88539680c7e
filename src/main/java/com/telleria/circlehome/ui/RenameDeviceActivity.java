/*
 * Edits the display name of the editable DeviceInfo in a dialog-style screen. The result is set to
 * cancelled first, so cancel, a tap on the dim backdrop or back all report cancelled, and only a
 * valid save changes it. Save trims the text and rejects invalid names with one of two toasts. It
 * then stores the name, sets RESULT_OK, hides the keyboard and finishes.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.support.Logger;
import com.telleria.circlehome.R;
import com.telleria.circlehome.model.DeviceInfo;
import com.telleria.circlehome.utils.Validation;

/**
 * Dialog for a new device name. Save writes the name into the editable DeviceInfo and returns
 * RESULT_OK; the caller sends it to the Circle. Any other exit returns RESULT_CANCELED.
 */
public class RenameDeviceActivity extends FadeTransitionActivity {
	private static final String TAG = RenameDeviceActivity.class.getName();
	private ImageView dimView;
	private Button cancelButton;
	private Button saveButton;
	private EditText nameInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_renamedevice);
		fadeTransitionEnabled = false;
		setResult(Activity.RESULT_CANCELED);
		dimView = (ImageView) findViewById(R.id.imgRenameDeviceDim);
		cancelButton = (Button) findViewById(R.id.btnRenameDeviceCancel);
		saveButton = (Button) findViewById(R.id.btnRenameDeviceSave);
		nameInput = (EditText) findViewById(R.id.etRenameDevice);

		final DeviceInfo device = DeviceInfo.getEditableInstance(getApplicationContext());
		nameInput.setText(device.getDisplayName());

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		dimView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A backdrop tap reuses cancel's handler; sound effects are turned off around
				// performClick so the silent dim view does not play cancel's click sound.
				cancelButton.setSoundEffectsEnabled(false);
				cancelButton.performClick();
				cancelButton.setSoundEffectsEnabled(true);
			}
		});
		dimView.setSoundEffectsEnabled(false);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = nameInput.getText().toString().trim();
				Validation.Error valid = Validation.isValidName(name);
				// TOO_LONG gets its own message; every other result that is not OK shares the
				// generic one.
				if (valid == Validation.Error.TOO_LONG) {
					Toast.makeText(getApplicationContext(), R.string.toast_nametoolong, Toast.LENGTH_SHORT).show();
					return;
				} else if (valid != Validation.Error.OK) {
					Toast.makeText(getApplicationContext(), R.string.toast_entervalidname, Toast.LENGTH_SHORT).show();
					return;
				}
				Logger.logDebug(TAG, "new display name " + name);
				// Written only after validation passes, so a rejected entry leaves the editable
				// DeviceInfo unchanged.
				device.setDisplayName(name);
				setResult(Activity.RESULT_OK);
				CircleUiUtils.hideSoftKeyboard(getApplicationContext(), nameInput);
				finish();
			}
		});
	}

}
