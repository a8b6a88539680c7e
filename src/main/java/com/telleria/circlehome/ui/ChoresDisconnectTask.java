/*
 * Sends one disconnect request for the pid given at construction through the CloudCallTask flow,
 * then asks ChoresActivity to redraw its connection state whether or not the request succeeded.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.net.ConnectionsApi;

/** Disconnects one profile from the chores service, then shows the new state. */
final class ChoresDisconnectTask extends CloudCallTask {
	private final ChoresActivity activity;
	private final String pid;

	ChoresDisconnectTask(ChoresActivity activity, Fragment fragment, String pid) {
		super(activity, fragment);
		this.activity = activity;
		this.pid = pid;
	}

	@Override
	protected void send(Context context, RetryableCommand listener) {
		// The same service key as ChoresActivity's connection checks.
		ConnectionsApi.storeConnection(context, "CHMON24052", pid, false, listener);
	}

	@Override
	protected void onDone(boolean succeeded, String reply) {
		if (!succeeded) {
			Toast.makeText(context, R.string.checkinternetconnection, Toast.LENGTH_SHORT).show();
		}
		// The state is redrawn on failure too, so the screen shows whatever the activity holds
		// rather than an assumed disconnect.
		activity.refreshConnectionState();
	}
}
