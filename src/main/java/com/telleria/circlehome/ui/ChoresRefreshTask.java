/*
 * Reloads the connection list through CloudCallTask with no loading fragment, then has
 * ChoresActivity redraw; a failed call adds a toast but still redraws from what the activity
 * already holds.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.widget.Toast;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.net.ConnectionsApi;

/** Reloads the connections, then shows the current profile's state (the cached one on failure). */
final class ChoresRefreshTask extends CloudCallTask {
	private final ChoresActivity activity;

	ChoresRefreshTask(ChoresActivity activity) {
		super(activity, null);
		this.activity = activity;
	}

	@Override
	protected void send(Context context, RetryableCommand listener) {
		ConnectionsApi.queryConnections(context, listener);
	}

	@Override
	protected void onDone(boolean succeeded, String reply) {
		if (!succeeded) {
			Toast.makeText(context, R.string.checkinternetconnection, Toast.LENGTH_SHORT).show();
		}
		// Runs on both paths, so a failure still leaves the screen redrawn.
		activity.refreshConnectionState();
	}
}
