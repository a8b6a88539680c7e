/*
 * Base for one-shot cloud calls: subclasses implement send to start the request with the given
 * listener, and onDone to act on the outcome. doInBackground passes a listener that records reply
 * and outcome and sets completed, then blocks the worker; onPostExecute hands both to onDone.
 */
package com.telleria.circlehome.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;

import app.support.Logger;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.RetryableCommand;

/**
 * Runs one cloud call behind a loading fragment: send() issues it, the worker waits for its
 * reply, and onDone(succeeded, reply) runs on the UI thread.
 */
abstract class CloudCallTask extends FragmentAsyncTask {
	private static final String TAG = CloudCallTask.class.getCanonicalName();
	protected final Context context;
	protected String reply;

	CloudCallTask(Context context, Fragment fragment) {
		super(fragment);
		// Only the application context is stored and handed to send, for toasts and API calls that
		// need no activity.
		this.context = context.getApplicationContext();
	}

	protected abstract void send(Context context, RetryableCommand listener);

	protected abstract void onDone(boolean succeeded, String reply);

	@Override
	protected Void doInBackground(Void... params) {
		send(context, new RetryableCommand() {
			@Override
			public void onSuccess(String response) {
				reply = response;
				succeeded = true;
				completed = true;
			}

			@Override
			public void onFailure(String e) {
				Logger.logDebug(TAG, "onFailure " + e);
				// On failure the error text becomes the reply, so onDone sees the failure message
				// in place of a response.
				reply = e;
				succeeded = false;
				completed = true;
			}
		});
		blockUntilCompletion();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		onDone(succeeded, reply);
	}
}
