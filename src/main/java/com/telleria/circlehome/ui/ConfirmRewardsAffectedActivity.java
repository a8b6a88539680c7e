/*
 * Asks the user to confirm an action that affects a number of rewards, using a dialog built by the
 * inherited showConfirmDialog. onCreate reads the reward count and an optional status bar color
 * from the launching intent and builds the message text. It wires continue to RESULT_OK and cancel
 * to RESULT_CANCELED, and each finishes the activity. onResume applies the status bar color.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.support.Logger;
import com.telleria.circlehome.R;
import androidx.core.content.ContextCompat;

public class ConfirmRewardsAffectedActivity extends FadeTransitionActivity {
	private static final String logTag = ConfirmRewardsAffectedActivity.class.getName();
	private int rewardCount;
	private int statusBarColor;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirmrewardsaffected);
		
		DialogInterface.OnClickListener listenerContinue = 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Logger.logDebug(logTag, "mBtnContinue onClick");
				setResult(Activity.RESULT_OK);
				finish();
			}
		};
		
		DialogInterface.OnClickListener listenerCancel = 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Logger.logDebug(logTag, "mBtnCancel onClick");
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		};
		
		Intent i = getIntent();
		Bundle b = i.getExtras();
		// The launching intent must carry extras; if the count key is absent, getInt reads it as
		// 0.
		rewardCount = b.getInt("com.telleria.circlehome.EXTRA_REWARDSAFFECTEDCOUNT");
		// Falls back to the statusbarblue color resource when the caller sends no EXTRA_COLOR.
		statusBarColor = i.getIntExtra("com.telleria.circlehome.EXTRA_COLOR",ContextCompat.getColor(getApplicationContext(), R.color.statusbarblue));
		
		fadeTransitionEnabled = false;
		String s = getResources().getString(R.string.rewardaffectedmsg);
		String srep = getResources().getString(R.string.rewardaffectedreplace);
		// Only counts above 1 take the plural, so 0 and 1 both use the singular: a count of 3
		// gives "3 " plus the plural word, and 1 gives "1 " plus the singular.
		String rewards = (rewardCount > 1 ? getString(R.string.rewards) : getString(R.string.reward));
		// Every occurrence of the rewardaffectedreplace text in the message is replaced with the
		// count and word; the continue and cancel listeners follow their labels in the same order.
		showConfirmDialog(
			R.string.areyousure,
			s.replace(srep, "" + rewardCount + " " + rewards),
			R.string.continue_caps,R.string.cancel_caps,
			listenerContinue,listenerCancel
		);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied on each resume, so the color comes back after the user returns from another
		// screen.
		CircleUiUtils.setStatusBarColor(ConfirmRewardsAffectedActivity.this, statusBarColor);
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
