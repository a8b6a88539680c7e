/*
 * Runs the token query through the shared cloud-call task with no fragment, then in onDone opens
 * the chores web view only if the call succeeded with a non-empty reply. Any other outcome shows a
 * check-your-connection toast.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.widget.Toast;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.net.ConnectionsApi;

/** Gets the chores token ("choresToken"), then opens the chores web view. */
final class ChoresConnectTask extends CloudCallTask {
	private final ChoresActivity activity;

	ChoresConnectTask(ChoresActivity activity) {
		super(activity, null);
		this.activity = activity;
	}

	@Override
	protected void send(Context context, RetryableCommand listener) {
		ConnectionsApi.queryToken(context, listener);
	}

	@Override
	protected void onDone(boolean succeeded, String reply) {
		// A success with a null or empty reply counts as a failure.
		if (succeeded && reply != null && !reply.isEmpty()) {
			activity.launchChoresWebView();
		} else {
			Toast.makeText(context, R.string.checkinternetconnection, Toast.LENGTH_SHORT).show();
		}
	}
}
