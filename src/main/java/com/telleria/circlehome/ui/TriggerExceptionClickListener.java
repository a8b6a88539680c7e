/*
 * Click listener for the test options screen that throws an IllegalStateException on every click,
 * with the activity's getPendingException() value in the message.
 */
package com.telleria.circlehome.ui;

import android.view.View;

/** Test option: throws, to try the crash handling. */
final class TriggerExceptionClickListener implements View.OnClickListener {
	private final TestOptionsActivity activity;

	TriggerExceptionClickListener(TestOptionsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		throw new IllegalStateException("Test exception from test options, pending=" + activity.getPendingException());
	}
}
