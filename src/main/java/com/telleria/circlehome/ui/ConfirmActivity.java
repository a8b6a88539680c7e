/*
 * Full-screen confirmation that closes with RESULT_OK. Touch, back and the untitled-message timer
 * all go through close, whose flag lets the first caller win, so setResult and finish run once.
 * The timer is a WaitTask started in onResume and cancelled in onPause, so leaving and returning
 * restarts the full wait.
 */
package com.telleria.circlehome.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.support.Logger;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.WaitTask;

/**
 * Shows a confirmation message (EXTRA_MESSAGE, optional EXTRA_TITLE) on the caller's colour
 * (EXTRA_COLOR). A touch, back or, for an untitled message, a short timeout closes it with
 * RESULT_OK; a titled message is a warning and waits for a touch.
 */
public class ConfirmActivity extends FadeTransitionActivity {

	private static final String TAG = "com.telleria.circlehome.ui.ConfirmActivity";

	private AsyncTask<Void, Void, Void> task;
	private boolean hasTitle;
	private boolean closed = false;
	private int color;

	private void close() {
		if (closed) {
			return;
		}
		closed = true;
		if (task != null) {
			task.cancel(true);
		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		close();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Only ACTION_UP closes, so a tap closes once, on release; returning true for every event
		// keeps all touches from reaching the views below.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			close();
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm);

		View rootView = findViewById(R.id.confirmrootcontainer);
		TextView titleText = (TextView) findViewById(R.id.txtConfirmTitle);
		TextView messageText = (TextView) findViewById(R.id.txtConfirmMessage);

		Intent intent = getIntent();
		String title = intent.getStringExtra("com.telleria.circlehome.EXTRA_TITLE");
		String message = intent.getStringExtra("com.telleria.circlehome.EXTRA_MESSAGE");
		color = intent.getIntExtra("com.telleria.circlehome.EXTRA_COLOR",
				ContextCompat.getColor(getApplicationContext(), R.color.blue));
		Logger.logDebug(TAG, "onCreate title=" + title + " message=" + message);

		rootView.setBackgroundColor(color);
		// A blank or whitespace-only title counts as none: "  " trims to length 0, so the title is
		// hidden and the timer runs.
		hasTitle = title != null && title.trim().length() > 0;
		if (hasTitle) {
			titleText.setText(title);
		} else {
			titleText.setVisibility(View.GONE);
		}
		messageText.setText(message == null ? "" : message);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		CircleUiUtils.setStatusBarColor(this, color);
		if (!hasTitle) {
			// The untitled message closes itself 2500 ms after resume.
			task = new WaitTask(2500L) {
				@Override
				protected void onPostExecute(Void v) {
					Logger.logDebug(TAG, "task onPostExecute");
					close();
				}
			};
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
	}
}
