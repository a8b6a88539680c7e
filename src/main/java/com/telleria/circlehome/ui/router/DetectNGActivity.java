/*
 * Shows a spinning loading screen while it works out which router screen to open next. On each
 * resume it queries the router settings through RouterUtils, parses them into a key/value map and,
 * after holding the loading screen for at least two seconds, handles them on the UI thread. When
 * the Circle flag reads "1" it discovers the Circle device, falling back on the gateway IP, caches
 * that address and queries contact info to pick the next screen. Otherwise router model and
 * firmware support decide. OpenDNSEnabled and DeviceMode are cached for later steps, including
 * NGEnableCircleActivity.
 */
package com.telleria.circlehome.ui.router;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import app.support.Logger;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.net.CircleDiscoverer;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.net.RouterUtils;
import com.telleria.circlehome.ui.CircleUiUtils;
import com.telleria.circlehome.ui.ConfirmAppUpdateActivity;
import com.telleria.circlehome.ui.NoLimitActivity;
import com.telleria.circlehome.ui.onboarding.CrossroadsActivity;
import com.telleria.circlehome.ui.onboarding.PrepNewAdminActivity;
import com.telleria.circlehome.utils.Validation;

import java.util.HashMap;

public class DetectNGActivity extends NoLimitActivity {

	private ImageView loadingImage;
	/**
	 * Wall-clock time of the latest onResume; waitMinimumTime measures the elapsed loading time
	 * from it.
	 */
	private long resumeTime;
	private static final String TAG = DetectNGActivity.class.getCanonicalName();

	@Override
	public void onBackPressed() {
		// Back never leaves this screen because super is not called; it only plays an emphasis
		// animation on the spinner.
		CircleUiUtils.animateEmphasis(loadingImage);
	}
   
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detectnetgear);

		loadingImage = (ImageView) findViewById(R.id.imgLoading);
		// The spinner is started once here rather than on every resume.
		CircleUiUtils.startRotateAnimation(loadingImage, false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumeTime = System.currentTimeMillis();
		// The settings query runs on every resume, so returning from the app update prompt with
		// any result other than cancel starts detection again.
		RouterUtils.queryCurrentSettings(new RetryableCommand() {
			// keeps the loading screen visible for at least 2 seconds
			private void waitMinimumTime() {
				// Example: a response after 500 ms sleeps the remaining 1500 ms, and one after
				// 2500 ms does not sleep at all. An interrupt ends the sleep early and is ignored.
				long elapsedTime = System.currentTimeMillis() - resumeTime;
				if (elapsedTime < 2000) {
					long sleepTimeMs = 2000 - elapsedTime;
					Logger.logDebug(TAG, "waitMinimum sleepTimeMs=" + sleepTimeMs);
					try {
						Thread.sleep(sleepTimeMs);
					} catch (InterruptedException e) {
					}
				}
			}

			@Override
			public void onSuccess(String content) {
				final HashMap<String, String> settings = ResponseParser.parseRouterSettings(content);
				// Parsing happens before the wait. The sleep runs on the thread delivering the
				// callback, and only then is the result posted to the UI thread, where
				// handleRouterSettings starts activities.
				waitMinimumTime();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						handleRouterSettings(settings);
					}
				});
			}

			@Override
			public void onFailure(String error) {
				Logger.logWarn(TAG, "queryCurrentSettings error=" + error);
				waitMinimumTime();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showCheckInternetError();
					}

				});
			}
		});

	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void handleRouterSettings(HashMap<String, String> settings) {
		final Context context = getApplicationContext();
		String routerModel = settings.get("Model");
		String fwVersion = settings.get("SOAPVersion");
		boolean isRouterSupported = RouterUtils.isModelSupported(routerModel);
		boolean isFwSupported = RouterUtils.isModelAppSupported(routerModel, fwVersion);
		boolean isNewFwSupported = RouterUtils.isModelNewAppSupported(routerModel, fwVersion);

		Logger.logDebug(TAG, String.format("routerSupported? \"%s\" %b", routerModel, isRouterSupported));

		String circleEnabledStr = settings.get("CircleEnabled");
		if (circleEnabledStr == null)
			circleEnabledStr = settings.get("CircleEnable");

		String openDns = settings.get("OpenDNSEnabled");
		String deviceMode = settings.get("DeviceMode");

		// Cached before the branch so every path has them: connectToCircle reads DeviceMode when
		// the contact query fails, and NGEnableCircleActivity reads OpenDNSEnabled to decide
		// whether OpenDNS is turned off first.
		CacheDatabase.storeValue(context, "OpenDNSEnabled", openDns);
		CacheDatabase.storeValue(context, "DeviceMode", deviceMode);

		// Only "1" counts as enabled, in any case. "0", any other value or a missing flag gives
		// false, and calling equalsIgnoreCase on the literal handles null.
		boolean isCircleEnabled = "1".equalsIgnoreCase(circleEnabledStr);
		Logger.logDebug(TAG, String.format("circleEnabled? \"%s\" %b", circleEnabledStr, isCircleEnabled));
		Logger.logDebug(
				        TAG,
				        String.format(
				                        "handleRouterSettings routerModel=%s, circleEnabled=%b, routerSupported=%b, appSupported=%b, isNewAppSupported=%b",
				                        routerModel, isCircleEnabled, isRouterSupported, isFwSupported, isNewFwSupported));

		// The model is cached only on this path, before discovery, and both discovery callbacks
		// hop to the UI thread.
		if (isCircleEnabled) {
			CacheDatabase.storeValue(getApplicationContext(), "routerModel", routerModel);
			CircleDiscoverer discoverer = new CircleDiscoverer();
			discoverer.discover(new CircleDiscoverer.DiscoveryListener() {
				@Override
				public void onDeviceFound(final String ipAddress) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							connectToCircle(ipAddress);
						}
					});
				}

				@Override
				public void onError(Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							handlePingPongError();
						}
					});
				}
			});
		} else {
			// Reached with the flag not "1". An unsupported model goes to not found. A supported
			// model with unsupported firmware offers an optional update if the new app supports
			// it, and otherwise goes to not found. A supported model with supported firmware but
			// no flag opens the old firmware screen. Example: flag "0" with supported firmware
			// skips this block and opens the disabled status screen.
			if (circleEnabledStr == null || !isFwSupported) {
				if (isRouterSupported) {
					if (!isFwSupported) {
						if (isNewFwSupported) {
							Intent confirmIntent = new Intent();
							confirmIntent.setClass(this, ConfirmAppUpdateActivity.class);
							confirmIntent.putExtra("com.telleria.circlehome.EXTRA_REQUIRED", false);
							// This activity is not finished here; the answer comes back to
							// onActivityResult under the same request code 31.
							startActivityForResult(confirmIntent, 31);
						} else {
							goToCircleNotFound();
						}
					} else {
						goToOldFirmware();
					}
				} else {
					goToCircleNotFound();
				}
			} else {
				goToCircleStatus(false);
			}
		}
	}

	//stores the discovered router ip and queries the contact info through it
	private void connectToCircle(String routerIp) {
		final Context context = getApplicationContext();
		// Cached before the contact query is sent, whether the address came from discovery or the
		// gateway fallback.
		CacheDatabase.storeValue(context, "circleIpAddr", routerIp);
		CircleMediator.queryContactInfo(context, new RetryableCommand() {
			@Override
			public void onSuccess(String content) {
				Logger.logDebug(TAG, "queryContactInfo result=" + content);
				goToCircleStatus(true);
			}

			@Override
			public void onFailure(String error) {
				Logger.logDebug(TAG, "queryContactInfo error=" + error);
				// Routing uses the DeviceMode cached by handleRouterSettings. Any value other than
				// "0", null included, opens the disabled status screen. "0" with an invalid token
				// error opens new-admin setup, and any other "0" case opens not found.
				String status = CacheDatabase.getValue(context, "DeviceMode");
				if (!"0".equals(status)) {
					goToCircleStatus(false);
				} else if (error.contains("invalid token")) {
					goToNewAdmin();
				} else {
					goToCircleNotFound();
				}
			}
		});
	}

	//querying the router settings failed, nothing to fall back on
	private void showCheckInternetError() {
		Toast.makeText(getApplicationContext(), R.string.checkinternetconnection, Toast.LENGTH_SHORT).show();
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), NGPrepActivity.class);
		// CLEAR_TOP returns to an NGPrepActivity already in the task by closing the activities
		// above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	//discovery failed, falling back on gateway ip
	private void handlePingPongError() {
		Context applicationContext = getApplicationContext();
		String routerIp = RouterUtils.getGatewayIp(applicationContext);
		// Only a gateway address that Validation accepts is passed on to connectToCircle.
		if (Validation.isValidIpAddress(routerIp)) {
			Logger.logDebug(TAG, "handlePingPongError falling back on router ip " + routerIp);
			connectToCircle(routerIp);
		} else {
			//no gateway ip either
			Toast.makeText(applicationContext, R.string.cantconnecttocircle, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setClass(applicationContext, NGPrepActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * true opens the enabled screen and false the disabled one; finishing keeps back from
	 * returning to this loading screen.
	 */
	private void goToCircleStatus(boolean isCircleEnabled) {
		Intent intent = new Intent();
		if (isCircleEnabled)
			intent.setClass(getApplicationContext(), RouterCircleEnabledActivity.class);
		else
			intent.setClass(getApplicationContext(), RouterCircleDisabledActivity.class);
		startActivity(intent);
		finish();
	}

	private void goToNewAdmin() {
		Intent intent = new Intent();
		intent.setClass(this, PrepNewAdminActivity.class);
		intent.putExtra("com.telleria.circlehome.EXTRA_INANIM", R.anim.fadein);
		startActivity(intent);
		finish();
	}

	private void goToCircleNotFound() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), RouterCircleNotFoundActivity.class);
		startActivity(intent);
		finish();
	}

	private void goToOldFirmware() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), NGOldFWActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a cancelled update prompt is handled here: the user goes to CrossroadsActivity and
		// this screen closes. Any other result leaves it open, and onResume queries the router
		// again.
		if (requestCode == 31) {
			if (resultCode == RESULT_CANCELED) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), CrossroadsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		}
	}

}
