/*
 * Asks the user to retry pairing and, on confirmation, records the Wi-Fi network the phone is on
 * as the circle hotspot. Retry reads the current SSID through NetworkUtils. If Validation rejects
 * it, the screen shows a toast and stays open. Otherwise retry stores the SSID under the
 * circleHotspot key in CacheDatabase and returns RESULT_OK, while cancel and backdrop taps return
 * RESULT_CANCELED. onResume passes the stored hotspot value to CrashReporter.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import app.support.CrashReporter;
import app.support.Logger;
import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.net.NetworkUtils;
import com.telleria.circlehome.utils.Validation;

public class ConfirmRetryPairActivity extends FadeTransitionActivity {
	private static final String logTag = ConfirmRetryPairActivity.class.getName();
	private ImageView dimView;
	private Button cancelButton,retryButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirmretryquery);
		fadeTransitionEnabled = false;
		dimView = (ImageView)findViewById(R.id.imgConfirmRetryQueryDim);
		cancelButton = (Button)findViewById(R.id.btnCancelRetryQuery);
		retryButton = (Button)findViewById(R.id.btnRetryQuery);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { setResult(Activity.RESULT_CANCELED); finish(); }
		});
		dimView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				// Backdrop taps reuse the cancel path with its click sound muted, then restore the
				// sound.
				cancelButton.setSoundEffectsEnabled(false);
				cancelButton.performClick(); 
				cancelButton.setSoundEffectsEnabled(true);
			}
		});
		dimView.setSoundEffectsEnabled(false);
		retryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// store the currently connected ssid as the circle hotspot
				String currentConnNetworkStr = NetworkUtils.getCurrentSsid(getApplicationContext());
				// A rejected SSID returns early without setting a result or finishing, so the
				// dialog stays up until the user joins the right network and taps retry again.
				if(!Validation.isValidCircleSsid(currentConnNetworkStr)) {
					final String s = getString(R.string.toast_connecttocircleap);
					Logger.logDebug(logTag,"Not connected to circle hotspot");
					Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
					return;
				}
				// onResume reads this value back under the same key, so the two string literals
				// must match.
				CacheDatabase.storeValue(getApplicationContext(), "circleHotspot", currentConnNetworkStr);
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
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
		// Runs on every resume, so CrashReporter receives whatever hotspot was last stored,
		// possibly by an earlier session.
		String ssid = CacheDatabase.getValue(getApplicationContext(), "circleHotspot");
		CrashReporter.setHotspotSsid(getApplicationContext(),ssid);		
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
