/*
 * Turns Circle on in the router and then connects the app to the Circle device. On each resume it
 * reads the cached OpenDNSEnabled value and, if it is "1", sends a SOAP request turning OpenDNS
 * off before the one turning Circle on. It then polls router settings until the Circle flag reads
 * "1", queries router status, discovers the device or falls back on the gateway IP, and queries
 * contact info with retries. It ends on home if the app holds a token, else on confirmation; on
 * reauthorization after an invalid token; or with a toast and finish on failure.
 */
package com.telleria.circlehome.ui.router;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import app.support.AppIdentity;
import app.support.Logger;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.net.CircleDiscoverer;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.net.NGSOAPClient;
import com.telleria.circlehome.net.RouterUtils;
import com.telleria.circlehome.ui.CircleUiUtils;
import com.telleria.circlehome.ui.NoLimitActivity;
import com.telleria.circlehome.ui.onboarding.ReauthorizeActivity;

import java.util.HashMap;

public class NGEnableCircleActivity extends NoLimitActivity {

	private ImageView loadingImage;
	private static final String TAG = NGEnableCircleActivity.class.getCanonicalName();

	@Override
	public void onBackPressed() {
		CircleUiUtils.animateEmphasis(loadingImage);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ngenablingcircle);
		loadingImage = (ImageView) findViewById(R.id.imgLoading);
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
		Logger.logDebug(TAG, "onResume");
		CircleUiUtils.startRotateAnimation(loadingImage, false);
		// The whole sequence, SOAP requests included, restarts on every resume.
		startEnableSequence();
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

	private void startEnableSequence() {
		String openDns = CacheDatabase.getValue(getApplicationContext(), "OpenDNSEnabled");
		// Only "1" triggers the extra disable step; a missing value goes straight to enableCircle.
		if ("1".equals(openDns)) {
			disableOpenDns();
		} else {
			enableCircle();
		}
	}

	private void disableOpenDns() {
		Logger.logDebug(TAG, "disableOpenDNS");
		// Sends ENABLEOPENDNS with "0". Circle is enabled only after this succeeds, and a failure
		// ends the activity through showRequestFailed without trying to enable Circle.
		NGSOAPClient.sendRequestAsync(
				        NGSOAPClient.RequestFactory.create(NGSOAPClient.RequestType.ENABLEOPENDNS,
				                                           "0"), new NGSOAPClient.SoapCallback() {
					        @Override
					        public void onSuccess(NGSOAPClient.SoapResponse response) {
						        Logger.logDebug(TAG, "enableCircle onSuccess "
						                        + response.statusCode + ", " + response.content);
						        // enableCircle is posted to the UI thread rather than called on
						        // the callback thread.
						        runOnUiThread(new Runnable() {
							        @Override
							        public void run() {
								        enableCircle();
							        }
						        });
					        }

					        @Override
					        public void onFailure(String error) {
						        Logger.logDebug(TAG, "enableCircle onFailure " + error);
						        showRequestFailed();
					        }
				        });
	}

	private void enableCircle() {
		Logger.logDebug(TAG, "enableCircle");
		NGSOAPClient.sendRequestAsync(
				        NGSOAPClient.RequestFactory.create(NGSOAPClient.RequestType.ENABLECIRCLE,
				                                           "1"), new NGSOAPClient.SoapCallback() {
					        @Override
					        public void onSuccess(NGSOAPClient.SoapResponse response) {
						        Logger.logDebug(TAG, "enableCircle onSuccess "
						                        + response.statusCode + ", " + response.content);
						        // Unlike the OpenDNS step, onCircleEnabled runs directly on the
						        // thread delivering the callback, so the polling pauses that
						        // follow run there too.
						        onCircleEnabled();
					        }

					        @Override
					        public void onFailure(String error) {
						        Logger.logDebug(TAG, "enableCircle onFailure " + error);
						        showRequestFailed();
					        }
				        });
	}

	private void onCircleEnabled() {
		// Ten attempts means up to ten settings queries with a 2 second pause after each failed
		// one.
		retryQueryCircleEnabled(10);
	}

	/**
	 * attempts counts retries left. A call with 5 sends up to six queries, for 5 down to 0, with 3
	 * second pauses between them. With the first query in connectToCircle that makes seven in all.
	 */
	private void retryQueryContact(final int attempts) {
		final Context context = getApplicationContext();
		CircleMediator.queryContactInfo(context, new RetryableCommand() {
			@Override
			public void onSuccess(String content) {
				Logger.logDebug(TAG, "retryQueryContact result=" + content);
				checkAccountLinked(context);
			}

			@Override
			public void onFailure(String errorCode) {
				Logger.logDebug(TAG, "retryQueryContact error=" + errorCode);
				// An invalid token stops retrying at once, whatever attempts remain, and leads to
				// reauthorization.
				if (errorCode.contains("invalid token")) {
					handleNewAdmin();
				} else if (attempts >= 1) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						Logger.logWarnThrowable(TAG, "", e);
					}
					retryQueryContact(attempts - 1);
				} else {
					// Out of attempts, the user still goes on to the confirmation screen, after a
					// can't-connect toast.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showCantConnectToast();
							goToConfirmCircleEnabled();
						}
					});
				}
			}
		});
	}

	private void showRequestFailed() {
		// Posted to the UI thread so SOAP and query callbacks can call it from whatever thread
		// they run on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), R.string.requestfailed, Toast.LENGTH_SHORT)
						.show();
				NGEnableCircleActivity.this.finish();
			}
		});
	}

	private void showCantConnectToast() {
		Toast.makeText(getApplicationContext(), R.string.cantconnecttocircle, Toast.LENGTH_LONG)
				.show();
	}

	private void pauseBeforeRetry() {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			Logger.logWarnThrowable(TAG, "", e);
		}
	}

	private void retryQueryCircleEnabled(final int attempt) {
		Logger.logDebug(TAG, "queryRouterCircleEnabled " + attempt);
		// Zero ends polling with the failure toast. Each failed query, or a response whose flag is
		// not "1", pauses and recurses with attempt - 1. Example: a call with 1 that reads "0"
		// pauses 2 s, and the call with 0 then shows the failure.
		if (attempt <= 0) {
			showRequestFailed();
		} else {
			RouterUtils.queryCurrentSettings(new RetryableCommand() {
				@Override
				public void onSuccess(String content) {
					final HashMap<String, String> settings = ResponseParser.parseRouterSettings(content);
					String circleEnabledStr = settings.get("CircleEnabled");
					// Some routers name the flag "CircleEnable", as DetectNGActivity also reads.
					if (circleEnabledStr == null)
						circleEnabledStr = settings.get("CircleEnable");
					boolean isCircleEnabled = "1"
							.equalsIgnoreCase(circleEnabledStr);
					Logger.logDebug(TAG,
							String.format("circleEnabled? \"%s\" %b", circleEnabledStr, isCircleEnabled));
					if (!isCircleEnabled) {
						pauseBeforeRetry();
						retryQueryCircleEnabled(attempt - 1);
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								handleCircleSettings(settings);
							}
						});

					}
				}

				@Override
				public void onFailure(String error) {
					Logger.logWarn(TAG, "queryCurrentSettings error=" + error);
					pauseBeforeRetry();
					retryQueryCircleEnabled(attempt - 1);
				}
			});

		}
	}

	private void handleCircleSettings(final HashMap<String, String> settings) {
		Context applicationContext = getApplicationContext();
		final String routerModel = settings.get("Model");
		String circleEnabledStr = settings.get("CircleEnabled");
		if (circleEnabledStr == null)
			circleEnabledStr = settings.get("CircleEnable");
		boolean isCircleEnabled = "1".equalsIgnoreCase(circleEnabledStr);
		Logger.logDebug(TAG, String.format("circleEnabled? \"%s\" %b", circleEnabledStr, isCircleEnabled));
		// Reached from polling only once the flag reads "1", but the flag is checked again from
		// the same map.
		if (isCircleEnabled) {
			CacheDatabase.storeValue(applicationContext, "routerModel", routerModel);
			// RouterState userName and password are set to null before the status query.
			RouterState.password = null;
			RouterState.userName = null;
			queryCircleStatus();
		} else {
			Logger.logWarn(TAG, "Circle not enabled yet");
			showRequestFailed();
		}
	}

	private void queryCircleStatus() {
		// Success and failure both continue to discovery, so the status result is only logged.
		RouterUtils.queryRouterStatus(new RetryableCommand() {
			@Override
			public void onSuccess(String description) {
				Logger.logDebug(TAG, "queryCircleStatus " + description);
				lookUpRouterIp();
			}

			@Override
			public void onFailure(String error) {
				Logger.logDebug(TAG, "queryCircleStatus " + error);
				lookUpRouterIp();
			}
		});
	}

	private void lookUpRouterIp() {
		CircleDiscoverer discoverer = new CircleDiscoverer();
		discoverer.discover(new CircleDiscoverer.DiscoveryListener() {
			@Override
			public void onDeviceFound(final String ipAddress) {
				// The address is kept only in the cache under circleIpAddr, since connectToCircle
				// takes no argument. It is stored on the discovery callback thread before the UI
				// hop.
				CacheDatabase.storeValue(getApplicationContext(), "circleIpAddr", ipAddress);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						connectToCircle();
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
	}

	private void handlePingPongError() {
		//discovery failed, fall back on the gateway ip
		Context applicationContext = getApplicationContext();
		String gatewayIp = RouterUtils.getGatewayIp(applicationContext);
		// Only null and empty are rejected here, and the gateway address is cached the same way as
		// a discovered one.
		if (gatewayIp != null && !gatewayIp.isEmpty()) {
			Logger.logDebug(TAG, "handlePingPongError falling back on router ip " + gatewayIp);
			CacheDatabase.storeValue(getApplicationContext(), "circleIpAddr", gatewayIp);
			connectToCircle();
		} else {
			// With no gateway address, only a toast is shown and no navigation follows.
			Toast.makeText(applicationContext, R.string.cantconnecttocircle, Toast.LENGTH_SHORT).show();
		}
	}

	private void handleNewAdmin() {
		Logger.logDebug(TAG, "handleNewAdmin after enabling");
		final Context context = getApplicationContext();
		// Both outcomes of sending the passcode lead to ReauthorizeActivity and close this screen.
		CircleMediator.sendPasscode(context, new RetryableCommand() {
			private void proceedToReauthorize() {
				Intent intent = new Intent();
				intent.setClass(context, ReauthorizeActivity.class);
				startActivity(intent);
				finish();
			}

			@Override
			public void onSuccess(String content) {
				proceedToReauthorize();
			}

			@Override
			public void onFailure(String errorCode) {
				proceedToReauthorize();
			}
		});
	}

	private void connectToCircle() {
		final Context context = getApplicationContext();
		CircleMediator.queryContactInfo(context, new RetryableCommand() {
			@Override
			public void onSuccess(String content) {
				Logger.logDebug(TAG, "queryContactInfo result=" + content);
				checkAccountLinked(context);
			}

			@Override
			public void onFailure(String errorCode) {
				Logger.logDebug(TAG, "queryContactInfo error=" + errorCode);
				//invalid token? admin has changed
				if (errorCode.contains("invalid token")) {
					handleNewAdmin();
				} else {
					// Any other error starts the retry loop with five retries left.
					retryQueryContact(5);
				}
			}
		});
	}

	private void checkAccountLinked(Context context) {
		String token = AppIdentity.getToken(context);
		// A null or blank app token sends the user to confirm that Circle is enabled; any other
		// token opens the home screen directly.
		if (token == null || token.trim().isEmpty()) {
			goToConfirmCircleEnabled();
		} else {
			CircleUiUtils.openHomeActivity(this);
			finish();
		}
	}

	private void goToConfirmCircleEnabled() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), ConfirmRouterCircleEnabledActivity.class);
		startActivity(intent);
		finish();
	}
}
