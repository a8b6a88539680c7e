/*
 * Fetches the chores token through the CloudCallTask flow. Once a non-empty token arrives, it has
 * ChoresActivity show its connect fragment; otherwise the user only sees a connection toast.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.net.ConnectionsApi;

/** Disconnecting needs the chores token: gets it, then runs the disconnect. */
final class ChoresDisconnectTokenTask extends CloudCallTask {
	private final ChoresActivity activity;

	ChoresDisconnectTokenTask(ChoresActivity activity, Fragment fragment) {
		super(activity, fragment);
		this.activity = activity;
	}

	@Override
	protected void send(Context context, RetryableCommand listener) {
		ConnectionsApi.queryToken(context, listener);
	}

	@Override
	protected void onDone(boolean succeeded, String reply) {
		// A successful call with a null or empty reply counts as a failure, since there is no
		// token to go on.
		if (succeeded && reply != null && !reply.isEmpty()) {
			activity.showConnectFragment();
		} else {
			Toast.makeText(context, R.string.checkinternetconnection, Toast.LENGTH_SHORT).show();
		}
	}
}
