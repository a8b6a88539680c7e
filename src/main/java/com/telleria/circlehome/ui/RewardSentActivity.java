/*
 * Confirmation screen shown after a reward is sent: it shows a message with the profile's name and
 * logs a SEND_REWARD event. It then opens ProfileActivity, either when a 2.5 second timer ends or
 * on the first touch. The timer is a WaitTask created in onResume and cancelled in onPause, and
 * the back key does nothing.
 */
package com.telleria.circlehome.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import app.support.Logger;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.AppEventProxy;
import com.telleria.circlehome.logic.WaitTask;
import com.telleria.circlehome.model.CircleProfile;

public class RewardSentActivity extends FadeTransitionActivity {

	private static final String TAG = "com.telleria.circlehome.ui.RewardSentActivity";

	/**
	 * Current timer; onPause and the first touch call cancel on it, so both rely on onResume
	 * having created it.
	 */
	AsyncTask<Void, Void, Void> task;

	private TextView messageText;

	/**
	 * Empty on purpose, so back cannot leave the screen; it closes only through the timer or a
	 * touch.
	 */
	@Override
	public void onBackPressed() {}

	private void openProfileActivity() {
		Intent intent = new Intent();
		intent.setClass(this, ProfileActivity.class);
		intent.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
		// If ProfileActivity is already in the task, the activities above it are removed rather
		// than a new copy stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The first touch cancels the timer so it cannot open the profile a second time, then
		// leaves at once; the touch's later events find the screen finishing.
		if (!isFinishing()) {
			task.cancel(true);
			finish();
			openProfileActivity();
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rewardsent);

		messageText = (TextView) findViewById(R.id.txtRewardSent);
		Bundle rewardsSentBundle = getIntent().getExtras();
		// Defaults to 1 when the extra is missing; only a value above 1 selects the plural
		// message.
		int rewardsSent = rewardsSentBundle.getInt("com.telleria.circlehome.EXTRA_REWARDSSENT", 
				1);
		Logger.logDebug(TAG, "onCreate rewardsSent:"+rewardsSent);
		String userNameExtra = CircleProfile.getEditableInstance(getApplicationContext()).getName();
		if(userNameExtra == null) {
			Logger.logWarn(TAG, "Expected valid name, got null");
			userNameExtra = "";
		}
		String messageTemplate;
		if(rewardsSent > 1) {
			messageTemplate = getResources().getString(R.string.rewardssent);
		} else {
			messageTemplate = getResources().getString(R.string.rewardsent);
		}
		AppEventProxy.logEvent(AppEventProxy.EventType.SEND_REWARD);
		// Puts the profile name, or an empty string, in place of the placeholder text in the
		// template.
		String messageString = messageTemplate.replace(getResources().getString(R.string.rewardsent_replace), 
				userNameExtra);
		messageText.setText(messageString);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The timer only runs while the screen shows; onResume starts a new one.
		task.cancel(true);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CircleUiUtils.setStatusBarColor(this, getResources().getColor(R.color.lightgray));
		// After 2500 ms closes this screen and opens the profile, unless a touch or onPause
		// cancelled it first.
		task = new WaitTask(2500L) {
			@Override
			protected void onPostExecute(Void v) {
				Logger.logDebug(TAG, "mTask onPostExecute");
				finish();
				openProfileActivity();
			}
		};
		// SERIAL_EXECUTOR runs AsyncTasks one at a time, so the wait starts only after tasks
		// queued before it finish.
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
