/*
 * Receives the account's device list as a RetryableCommand result and stores it on
 * CircleGoSummaryActivity with its total and enabled counts, then redraws; a failure only logs and
 * shows a connection toast. All activity fields are written inside runOnUiThread, so updateUi
 * reads them on the thread that set them.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.widget.Toast;

import app.support.Logger;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.Device;

import java.util.ArrayList;

/** The account's device list: counts the devices and the enabled ones, then redraws. */
final class CircleGoSummaryDevicesCallback extends RetryableCommand {
	private static final String TAG = CircleGoSummaryDevicesCallback.class.getCanonicalName();
	private final CircleGoSummaryActivity activity;
	private final Context context;

	CircleGoSummaryDevicesCallback(CircleGoSummaryActivity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onSuccess(String response) {
		final ArrayList<Device> devices = (ArrayList<Device>) getResult();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null result becomes an empty list, so the loop and size below never see null;
				// three devices with two enabled give totalCount 3 and enabledCount 2.
				activity.devices = devices != null ? devices : new ArrayList<Device>();
				int enabled = 0;
				for (Device d : activity.devices) {
					if (d.isEnabled()) {
						enabled++;
					}
				}
				activity.totalCount = activity.devices.size();
				activity.enabledCount = enabled;
				activity.updateUi();
			}
		});
	}

	@Override
	public void onFailure(String e) {
		Logger.logDebug(TAG, "onFailure " + e);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, R.string.checkinternetconnection, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
