/*
 * Web view screen for the chores connection page that watches finished page loads. When the
 * current URL is on the chores site and the loaded page is its success URL, it logs a success
 * event and runs ChoresResultTimeoutTask with a 5000 ms value. The error URL only logs a failure
 * event.
 */
package com.telleria.circlehome.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import com.telleria.circlehome.logic.AppEventProxy;
import com.telleria.circlehome.logic.WaitTask;
import app.support.Logger;

public class ChoresWebViewActivity extends BaseWebViewActivity {

	protected WaitTask timeoutTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The task is built once per activity; an AsyncTask can run only once, so a later success
		// page in this activity builds a fresh one.
		timeoutTask = new ChoresResultTimeoutTask(this,
				5000L);
	}

	@Override
	protected void onPageFinished(WebView v, 
			String loadedUrl) {
		if (currentUrl.contains("choremonster")) {
			// URLs are matched whole, ignoring case, so a query string or a trailing slash does
			// not count as a match.
			if (loadedUrl.equalsIgnoreCase("https://www.choremonster.com/circle/success")) {
				Logger.logDebug(TAG, "onPageFinished success url="+loadedUrl);
				AppEventProxy.logEvent(AppEventProxy.EventType.ADDCONNECTION_SUCCESS_CHORES);
				if (timeoutTask.getStatus() != AsyncTask.Status.PENDING) {
					timeoutTask = new ChoresResultTimeoutTask(this,
							5000L);
				}
				// SERIAL_EXECUTOR runs queued tasks one after another, in order.
				timeoutTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
				
			} 
			else if (loadedUrl.equalsIgnoreCase("https://www.choremonster.com/circle/error")) {
				AppEventProxy.logEvent(AppEventProxy.EventType.ADDCONNECTION_FAIL_CHORES);
			}
		}
	}
}
