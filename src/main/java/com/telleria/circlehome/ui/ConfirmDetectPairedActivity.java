/*
 * Blocking screen that asks the user to get back onto the Circle network and reports the outcome
 * as RESULT_OK or RESULT_CANCELED. The result is set to CANCELED up front, so the activity fails
 * unless a check succeeds, and the back button does not close it. A button press reads the current
 * SSID. A Circle-format SSID leads to a HomeInfoTask whose wifi status must be "paired".
 * Otherwise, an SSID equal to the stored paired SSID leads to a ping-pong task. Any other SSID
 * does nothing. Each task reports through a ResultCallback that finishes the activity. onResume
 * tries to reconnect first to the stored hotspot, then to the paired SSID.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.HomeInfoTask;
import com.telleria.circlehome.logic.PingPongCircleTask;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.net.NetworkUtils;
import com.telleria.circlehome.utils.Validation;

import app.support.CrashReporter;
import app.support.Logger;
import taskrunner.DefaultTaskRunner;
import com.telleria.circlehome.model.CacheDatabase.ResultCallback;
import taskrunner.TaskRunner;
import tasks.CallbackTask;
import app.wifi.SsidUtil;

import org.json.JSONObject;

public class ConfirmDetectPairedActivity extends FadeTransitionActivity {
	
	private static final String logTag = 
			ConfirmDetectPairedActivity.class.getCanonicalName();
	private View.OnClickListener ocl;
	private String savedSSID;

	private Button detectPairedButton;

	/**
	 * Builds a new runner for each task and executes it with this activity, so each check starts
	 * its own run.
	 */
	private void runTask(CallbackTask task) {
		TaskRunner runner = new DefaultTaskRunner();
		runner.setTask(task);
		runner.execute(this);
	}
	
	private void checkPairedStatus() {
		ResultCallback<JSONObject> cb = new ResultCallback<JSONObject>() {
			@Override
			public void onResult(JSONObject result) {
					// Only the exact status string "paired" counts as success. Any other value,
					// including null, finishes with failure.
					String wifiStatus = ResponseParser.parseWifiStatus(result);
					if("paired".equals(wifiStatus)) {
						finishWithSuccess();
					}
					else {
						finishWithFailure();
					}
			}
		};
		
		Context ctx = this.getApplicationContext();
		CallbackTask<JSONObject> task = new HomeInfoTask(ctx);
		task.setCallback(cb);
		runTask(task);
	}
	
	private void verifyPingPong() {
		ResultCallback<Boolean> cb = new ResultCallback<Boolean>() {
			@Override
			public void onResult(Boolean handleResult) {
				Logger.logDebug(logTag, "handlePairingUnknownAndPairingSSIDConnected " +
						"handleResult=" + handleResult);
				// A null result is treated the same as false.
				if((handleResult!=null)&&(handleResult==true)) {
					finishWithSuccess();
				}
				else {
					Logger.logWarn(logTag, "Detect Paired ping pong failure");
					// A ping-pong failure is also sent to CrashReporter before the activity
					// closes.
					CrashReporter.reportException(new Exception("Detect Paired ping pong failure"));
					finishWithFailure();
				}
			}
		};

		Context ctx = this.getApplicationContext();
		CallbackTask<Boolean> task = new PingPongCircleTask(ctx);
		task.setCallback(cb);
		runTask(task);
	}

	private void finishWithFailure() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	private void finishWithSuccess() {
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		Logger.logDebug(logTag, "ignoring onBackPressed");
		if(detectPairedButton == null) {
			Logger.logDebug(logTag, "onBackPressed mBtnDetectPaired null");
			return;
		}
		CircleUiUtils.animateEmphasis(detectPairedButton);	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirmdetectpaired);
		overlayAllowed = false;
		// Set before any check runs, so leaving the activity by any other route reports a cancel.
		setResult(Activity.RESULT_CANCELED);
		detectPairedButton = (Button) findViewById(R.id.btnDetectPaired);
		TextView messageTextView = (TextView) findViewById(R.id.txtConfirmDetectPairedMessage); 

		String detectPairedInstructions = getString(R.string.cantconnecttocircle_instructions);
		// Stored in a field so the click listener compares against the same value that the message
		// shows.
		savedSSID = CacheDatabase.getValue(getApplicationContext(),"pairedSSID");
		// Replaces the literal "SSID" placeholder; if no paired SSID is stored, an empty string
		// is used.
		String detectPairedMessage = detectPairedInstructions.replace("SSID",
				savedSSID != null ? savedSSID : "");
		messageTextView.setText(detectPairedMessage);
		ocl = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Context ctx = getApplicationContext();
				String ssid = NetworkUtils.getCurrentSsid(ctx);
				
				Logger.logDebug(logTag, "savedSSID=" + savedSSID + ", ssid=" + ssid);
				
				// With no readable current SSID, the press is ignored and the screen stays open.
				if(ssid == null) {
					return;
				}
				if(Validation.isValidCircleSsid(ssid)) {
					checkPairedStatus();
				}
				else {
					// Reached only for SSIDs that are not in Circle format. If they do not match
					// the saved paired SSID, the press does nothing.
					if(SsidUtil.areSsidsEqual(ssid, savedSSID)) {
						verifyPingPong();
					}
				}
			}
		};
		detectPairedButton.setOnClickListener(ocl);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		boolean areConnected = false;
		Context ctx = getApplicationContext();
		// The Circle hotspot is tried first. When that reconnection starts, the paired SSID is not
		// attempted.
		String ssid = CacheDatabase.getValue(ctx,"circleHotspot");
		areConnected = CrashReporter.reconnectToSsid(ctx, ssid);
		if(areConnected) {
			Logger.logDebug(logTag, "Reconnecting to circle hotspot");
			return;
		}
		ssid = CacheDatabase.getValue(ctx,"pairedSSID");
		// The result only decides whether a log line is written. Neither outcome changes the
		// activity result.
		areConnected = CrashReporter.reconnectToSsid(ctx, ssid);
		if(!areConnected) {
			return;
		}
		else {
			Logger.logDebug(logTag, "Reconnecting to " + ssid);
		}
	}
}
