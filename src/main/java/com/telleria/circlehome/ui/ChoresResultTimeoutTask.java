/*
 * Waits the given number of milliseconds through WaitTask and then closes the
 * ChoresWebViewActivity it was built for.
 */
package com.telleria.circlehome.ui;

import com.telleria.circlehome.logic.WaitTask;

/** After the chores site reports success, waits a moment so the page can be read, then closes. */
final class ChoresResultTimeoutTask extends WaitTask {
	private final ChoresWebViewActivity activity;

	ChoresResultTimeoutTask(ChoresWebViewActivity activity, long timeoutMillis) {
		super(timeoutMillis);
		this.activity = activity;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// onPostExecute runs on the UI thread, so finishing the activity here is allowed.
		activity.finish();
	}
}
