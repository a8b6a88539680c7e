/*
 * Sends the scanned app and device ids for authorisation through CloudCallTask. When that
 * succeeds, it replaces the scan screen with CircleGoSummaryActivity.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.Intent;

import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.net.AdmApi;

/** Authorises the scanned device for Go behind a loading card, then shows the device summary. */
final class ScanCardController extends CloudCallTask {
	private final PrepScanActivity activity;
	private final String appId;
	private final String deviceId;

	ScanCardController(PrepScanActivity activity, String appId, String deviceId) {
		super(activity, null);
		this.activity = activity;
		this.appId = appId;
		this.deviceId = deviceId;
	}

	@Override
	protected void send(Context context, RetryableCommand listener) {
		// The listener given by CloudCallTask receives the reply to this call.
		AdmApi.authorizeCircleGo(context, appId, deviceId, listener);
	}

	@Override
	protected void onDone(boolean succeeded, String reply) {
		if (succeeded) {
			Intent intent = new Intent();
			intent.setClass(context, CircleGoSummaryActivity.class);
			activity.startActivity(intent);
			// Finishing the scan screen keeps back from returning to it; on failure the screen
			// stays open and shows its error.
			activity.finish();
		} else {
			activity.showConnectionError();
		}
	}
}
