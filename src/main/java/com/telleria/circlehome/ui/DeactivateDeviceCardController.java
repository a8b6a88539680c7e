/*
 * Runs CircleApiClient.deactivateDevice for the named device through CloudCallTask, with no
 * loading fragment. onDone forwards the outcome to the optional controller, shows a toast on
 * failure and always reloads the device list.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.widget.Toast;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.net.CircleApiClient;

/**
 * Stops Go filtering on one device behind a loading card, passes the answer on to the caller's
 * controller and reloads the device list.
 */
final class DeactivateDeviceCardController extends CloudCallTask {
	private final CircleGoSummaryActivity activity;
	private final String deviceName;
	private final RetryableCommand controller;

	DeactivateDeviceCardController(CircleGoSummaryActivity activity, String deviceName, RetryableCommand controller) {
		super(activity, null);
		this.activity = activity;
		this.deviceName = deviceName;
		this.controller = controller;
	}

	@Override
	protected void send(Context context, RetryableCommand listener) {
		CircleApiClient.deactivateDevice(context, deviceName, listener);
	}

	@Override
	protected void onDone(boolean succeeded, String reply) {
		// A null controller is allowed; then only the toast and the reload happen.
		if (controller != null) {
			if (succeeded) {
				controller.onSuccess(reply);
			} else {
				controller.onFailure(reply);
			}
		}
		if (!succeeded) {
			Toast.makeText(context, R.string.checkinternetconnection, Toast.LENGTH_SHORT).show();
		}
		// Reloads on both paths, after the controller has been told.
		activity.loadDevices();
	}
}
