/*
 * Starts whichever activity handles ACTION_SCAN_DEVICE, for a result delivered to
 * PrepScanActivity. When nothing on the phone handles the action, startActivityForResult throws
 * ActivityNotFoundException. It is caught here, so the tap logs a warning and shows a toast
 * instead of crashing.
 */
package com.telleria.circlehome.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.support.Logger;
import com.telleria.circlehome.R;

/**
 * Ready to scan: asks a scanner for the device's code (request 58, answered with EXTRA_APPID and
 * EXTRA_DEVICEID). Without a scanner on the phone it says so.
 */
final class ReadyToScanClickListener implements View.OnClickListener {
	private static final String TAG = ReadyToScanClickListener.class.getCanonicalName();
	static final String ACTION_SCAN_DEVICE = "com.telleria.circlehome.action.SCAN_DEVICE";
	private final PrepScanActivity activity;

	ReadyToScanClickListener(PrepScanActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(ACTION_SCAN_DEVICE);
		try {
			activity.startActivityForResult(intent, 58);
		} catch (ActivityNotFoundException e) {
			Logger.logWarn(TAG, "no scanner: " + e.getMessage());
			Toast.makeText(activity, R.string.toast_noscanner, Toast.LENGTH_SHORT).show();
		}
	}
}
