/*
 * Debug screen that drives a home device over HTTP and Android network service discovery, one
 * button per action. Most button listeners read the device address from circleIpText, build a
 * request with HttpCommand.Builder, and handle the JSON reply in a JsonResponseHandler. Replies
 * that must change views are wrapped in small Runnable classes and posted to the view. Discovery
 * runs through NsdDiscoveryListener, which is handed a HostResolveListener that writes a resolved
 * host address into circleIpText; until then that view's text is compared against the literal
 * "Unknown" to block the address-dependent requests. JSON replies reach the wifi status updater
 * and the onboarding pager by an integer key into JsonResultCache rather than directly.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.NsdDiscoveryListener;
import com.telleria.circlehome.logic.NsdResolveListener;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.model.JsonResultCache;
import com.telleria.circlehome.net.HttpCommand;
import com.telleria.circlehome.ui.onboarding.OBPagerActivity;

import app.support.AppIdentity;
import app.support.Logger;

import java.net.InetAddress;

import org.json.JSONObject;

public class DebugActivity 
extends Activity 
{
	private static final String TAG = DebugActivity.class.getName();
	
	// UI Elements
	private Button scanButton;
	private Button connectButton;
	private Button checkStatusButton;
	private Button discoverButton;
	private Button updateContactButton;
	private Button passcodeButton;
	private Button getTokenButton;
	
	private TextView selectedSsidText;
	private TextView circleIpText;
	private TextView wifiStatusText;
	private TextView appIdText;
	private TextView tokenText;
	
	private EditText wifiKeyEdit;
	private EditText setupAccountNameEdit;
	private EditText emailEdit;
	private EditText phoneEdit;
	private EditText passcodeEdit;
	
	/**
	 * Shared between the discover button and onDestroy, so the same listener instance is stopped
	 * that was started.
	 */
	private NsdDiscoveryListener discoveryListener;
	/**
	 * Kept so discoveryListener can pass resolved services to it; it owns the reference to
	 * circleIpText it writes into.
	 */
	private HostResolveListener hostResolver;
	
	
	/** 
	 * @param requestCode For startActivityForResult requests.
	 * @param resultCode Result of the started activity.
	 * @param resultIntent Data returned by the started activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) 
	{	
		// A canceled result is ignored, so selectedSsidText keeps the unknown value set when the
		// scan started.
		if (resultCode == RESULT_CANCELED) { 
			Logger.logDebug(TAG, "onActivityResult canceled");
			// Do nothing
		} else {
			// Request code 2 is the one the scan handler passes to startActivityForResult; the
			// returned SSID lands in selectedSsidText, which the connect button later sends as the
			// ssid parameter.
			if (requestCode == 2) {
				String ssid = resultIntent.getStringExtra("com.telleria.circlehome.EXTRA_SSID");
				selectedSsidText.setText(ssid);
				selectedSsidText.invalidate();
				Logger.logDebug(TAG, "onActivityResult ssid=" + ssid);
			} 
		}
	}


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);
		
		scanButton = (Button) findViewById(R.id.btnScan);
		connectButton = (Button) findViewById(R.id.btnConnect);
		checkStatusButton = (Button) findViewById(R.id.btnCheckStatus);
		discoverButton = (Button) findViewById(R.id.btnDiscover);
		updateContactButton = (Button) findViewById(R.id.btnUpdateContact);
		passcodeButton = (Button) findViewById(R.id.btnPasscode);
		getTokenButton = (Button) findViewById(R.id.btnGetToken);

		wifiKeyEdit = (EditText) findViewById(R.id.etWifiKey);
		setupAccountNameEdit = (EditText) findViewById(R.id.etSetupAccountName);
		emailEdit = (EditText) findViewById(R.id.etEmail);
		phoneEdit = (EditText) findViewById(R.id.etPhone);
		passcodeEdit = (EditText) findViewById(R.id.etPasscode);
		
		wifiStatusText = (TextView) findViewById(R.id.txtWifiStatus);
		circleIpText = (TextView) findViewById(R.id.txtCircleIPAddr);
		selectedSsidText = (TextView) findViewById(R.id.txtSelectedSSID);
		appIdText = (TextView) findViewById(R.id.txtAppId);
		tokenText = (TextView) findViewById(R.id.txtToken);
		
		// The resolver must exist before the discovery listener, which is constructed with it.
		hostResolver = new HostResolveListener(circleIpText);
		discoveryListener = new NsdDiscoveryListener(this, hostResolver);
		appIdText.setText(AppIdentity.getAppId(this));

		// Each listener is attached only if the layout actually contains that button, so a missing
		// view id skips the feature instead of failing.
		if (null != getTokenButton) {
			getTokenButton.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					String ipValue = circleIpText.getText().toString();
					// The address view still reading "Unknown" means discovery has not resolved a
					// host yet, so no request is sent.
					if ("Unknown".equals(ipValue)) {
						Logger.logWarn(TAG, "Pair to local network before sending token request");
						return;
					}
					// Only send a token request if the token text view is not set yet
					String tokenValue = tokenText.getText().toString();
					// Once the view shows a token, further clicks do nothing, which prevents
					// repeat requests.
					if (!"Unknown".equals(tokenValue)) {
						Logger.logWarn(TAG, "Token text view already set");
						return;
					}
					// If a token is already stored, set it in the text view
					String storedToken = AppIdentity.getToken(DebugActivity.this);
					// A token saved by an earlier successful request is shown without contacting
					// the device.
					if (null != storedToken) {
						Logger.logWarn(TAG, "Token text view using stored token");
						tokenText.setText(storedToken);
						return;
					}
					// Send token request
					String passcode = passcodeEdit.getText().toString();
					// The passcode typed by the user is turned into a hash, and only the hash goes
					// into the request, alongside the app id.
					String hash = AppIdentity.getPasscodeHash(DebugActivity.this, passcode);
					Logger.logDebug(TAG, "Sending get token request, appid=" + AppIdentity.getAppId(DebugActivity.this));
					HttpCommand command = new HttpCommand();
					HttpCommand.Builder commandBuilder = new HttpCommand.Builder();
					commandBuilder.setCommand("/api/TOKEN");
					commandBuilder.addParam("appid", AppIdentity.getAppId(DebugActivity.this));
					commandBuilder.addParam("hash", hash);
					// The builder yields the path plus parameters; the host is set separately, so
					// the same command string works for any resolved address.
					command.setUrl(commandBuilder.getCommandStr());
					command.setHostAddr(ipValue);
					command.execute(new HttpCommand.JsonResponseHandler() {				
						@Override
						public void handleResponse(JSONObject jsonObject) {
							Logger.logDebug(TAG, "Get token request complete");
							// A reply that the parser does not accept as successful leaves the
							// token view at "Unknown", so the button can be pressed again.
							if (!ResponseParser.isSuccessResponse(jsonObject)) {
								return;
							}
							String token = ResponseParser.parseToken(jsonObject);
							// The token is stored before the view is updated, so later clicks take
							// the stored-token path even if this activity is recreated.
							AppIdentity.storeToken(DebugActivity.this, token);
							TextUpdater textUpdater = new TextUpdater(token, tokenText);
							// Posting the Runnable makes the setText run on the view's UI thread,
							// whichever thread delivers the response.
							tokenText.post(textUpdater);
						}
						// Request failures are dropped without changing any view.
						@Override
						public void handleException(Exception e) {}
					});
				}
			});
		}
		
		if (null != passcodeButton) {
			passcodeButton.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					String ipValue = circleIpText.getText().toString();
					if ("Unknown".equals(ipValue)) {
						Logger.logWarn(TAG, "Pair to local network before sending passcode");
						return;
					}
					Logger.logDebug(TAG, "Sending send passcode request");
					HttpCommand command = new HttpCommand();
					HttpCommand.Builder commandBuilder = new HttpCommand.Builder();
					// The SMS passcode request carries no parameters; it only needs the device
					// address.
					commandBuilder.setCommand("/api/PASSCODE/sms");
					command.setUrl(commandBuilder.getCommandStr());
					command.setHostAddr(ipValue);
					command.execute(new HttpCommand.JsonResponseHandler() {				
						@Override
						public void handleResponse(JSONObject jsonObject) {
							Logger.logDebug(TAG, "Send passcode request complete. JSON: " + jsonObject);
							ResponseParser.isSuccessResponse(jsonObject);
						}
						@Override
						public void handleException(Exception e) {}
					});
				}
			});
		}
		
		if (null != updateContactButton) {
			updateContactButton.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					String ipValue = circleIpText.getText().toString();
					if ("Unknown".equals(ipValue)) {
						Logger.logWarn(TAG, "Pair to local network before updating contact info");
						return;
					}
					
					Logger.logDebug(TAG, "Sending update contact request");
					HttpCommand command = new HttpCommand();
					HttpCommand.Builder commandBuilder = new HttpCommand.Builder();
					commandBuilder.setCommand("/api/UPDATE/contact");
					// Field values are read at click time, so whatever is typed when the button is
					// pressed is sent.
					commandBuilder.addParam("name", setupAccountNameEdit.getText().toString());
					commandBuilder.addParam("email", emailEdit.getText().toString());
					commandBuilder.addParam("phone", phoneEdit.getText().toString());				
					command.setUrl(commandBuilder.getCommandStr());
					command.setHostAddr(ipValue);
					command.execute(new HttpCommand.JsonResponseHandler() {
						
						@Override
						public void handleResponse(JSONObject jsonObject) {
							Logger.logDebug(TAG, "Update contact request complete. JSON: " + jsonObject);
							ResponseParser.isSuccessResponse(jsonObject);
						}
						@Override
						public void handleException(Exception e) {}
					});
				}
			});
		}
		
		if (null != discoverButton) {
			discoverButton.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Stopping first lets the same listener be registered again on repeated taps;
					// NsdManager throws IllegalArgumentException when stopping a listener that is
					// not registered, which on the first tap is expected and only logged.
					NsdManager nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
					try {
						nsdManager.stopServiceDiscovery(discoveryListener);
					} catch (IllegalArgumentException e) {
						Logger.logDebugThrowable(TAG, "", e);
					}
					try {
						// A second IllegalArgumentException, such as when the listener is still
						// registered, is likewise only logged.
						nsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
					} catch (IllegalArgumentException e) {
						Logger.logDebugThrowable(TAG, "", e);
					}
				}
			});
		}
		
		if (null != checkStatusButton) {
			checkStatusButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Logger.logDebug(TAG, "Checking circle wifi status");
					// The status is reset before sending, so a failed or rejected request leaves
					// it showing unknown rather than a stale value.
					wifiStatusText.setText(R.string.unknown);
					HttpCommand command = new HttpCommand();
					HttpCommand.Builder commandBuilder = new HttpCommand.Builder();
					commandBuilder.setCommand("/api/QUERY/wifi");
					command.setUrl(commandBuilder.getCommandStr());
					String ipValue = circleIpText.getText().toString();
					// Without a discovered address this request falls back to the fixed address
					// also used by the connect and scan buttons, unlike the other
					// address-dependent buttons, which give up.
					if ("Unknown".equals(ipValue)) {
						ipValue = "10.123.234.1";
					}
					command.setHostAddr(ipValue);
					command.execute(new HttpCommand.JsonResponseHandler() {					
						@Override
						public void handleResponse(JSONObject jsonObject) {
							Logger.logDebug(TAG, "Query wifi status request complete. JSON: " + jsonObject);
							if (!ResponseParser.isSuccessResponse(jsonObject)) {
								return;
							}
							// The JSON is parked in the cache under a fresh key and only the key
							// travels with the Runnable; WifiStatusUpdater removes the entry when
							// it runs.
							int cacheKey = JsonResultCache.allocateId();
							JsonResultCache.put(cacheKey, jsonObject);
							WifiStatusUpdater wifiStatusUpdater = new WifiStatusUpdater(cacheKey, wifiStatusText);
							wifiStatusText.post(wifiStatusUpdater);
						}
						@Override
						public void handleException(Exception e) {}
					});
				}
			});
		}
		
		if (null != connectButton) {
			connectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HttpCommand command = new HttpCommand();
					HttpCommand.Builder commandBuilder = new HttpCommand.Builder();
					// The wifi update always goes to the fixed address, independent of discovery,
					// and asks the device to restart with the new SSID and key.
					commandBuilder.setCommand("/api/UPDATE/wifi");
					commandBuilder.addParam("ssid", selectedSsidText.getText().toString());
					commandBuilder.addParam("key", wifiKeyEdit.getText().toString());
					commandBuilder.addParam("restart", "true");
					command.setUrl(commandBuilder.getCommandStr());
					command.setHostAddr("10.123.234.1");
					command.execute(new HttpCommand.JsonResponseHandler() {					
						@Override
						public void handleResponse(JSONObject jsonObject) {
							Logger.logDebug(TAG, "Connect request complete. JSON: " + jsonObject);
							if (!ResponseParser.isSuccessResponse(jsonObject)) {
								return;
							}
							Logger.logDebug(TAG, "Connect request successful");
						}
						@Override
						public void handleException(Exception e) {}
					});					
				}
			});
		}
		
		if (null != scanButton) {
			scanButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the selected SSID first means a failed scan cannot leave an old
					// SSID for the connect button to send.
					selectedSsidText.setText(R.string.unknown);
					HttpCommand command = new HttpCommand();
					HttpCommand.Builder commandBuilder = new HttpCommand.Builder();
					commandBuilder.setCommand("/api/SCAN");
					command.setUrl(commandBuilder.getCommandStr());
					command.setHostAddr("10.123.234.1");
					command.execute(new HttpCommand.JsonResponseHandler() {					
						@Override
						public void handleResponse(JSONObject jsonObject) {
							Logger.logDebug(TAG, "Scan complete. JSON: " + jsonObject);
							if (!ResponseParser.isSuccessResponse(jsonObject)) {
								return;
							}
							Logger.logDebug(TAG, "Scan successful, launching select wifi activity");
							// The scan result is handed to the pager through a cache key extra,
							// and the pager is told to open its WIFILIST card by that enum's
							// ordinal.
							int cacheKey = JsonResultCache.allocateId();
							JsonResultCache.put(cacheKey, jsonObject);
							Intent intent = new Intent();
							intent.putExtra("com.telleria.circlehome.EXTRA_CACHEKEY", cacheKey);
							intent.setClass(DebugActivity.this, OBPagerActivity.class);
							intent.putExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD", Constants.OBCardPhysical.WIFILIST.ordinal());
							// Request code 2 routes the pager's result back to onActivityResult,
							// where the chosen SSID is read.
							startActivityForResult(intent, 2);
						}
						@Override
						public void handleException(Exception e) {}
					});
				}
			});
		}
	}
	
	/**
	 * Resolve callback that records the host of a resolved service and posts an AddressUpdater so
	 * the address text is set on the UI thread; the one-argument constructor is the one this
	 * activity uses.
	 */
	private static class HostResolveListener extends NsdResolveListener {
		private InetAddress resolvedAddress = null;
		private TextView textView = null;
		@Override
		public void onServiceResolved(NsdServiceInfo serviceInfo) {
			super.onServiceResolved(serviceInfo);
			// The latest resolution replaces any previous address, so the view shows whichever
			// service resolved last.
			resolvedAddress = serviceInfo.getHost();
			AddressUpdater addressUpdater = new AddressUpdater(resolvedAddress, textView);
			textView.post(addressUpdater);
		}
		HostResolveListener() {
			resolvedAddress = null;
		}
		HostResolveListener(TextView textView) {
			resolvedAddress = null;
			this.textView = textView;
		}
	}
	
	/**
	 * Runnable that writes an address in text form, or the unknown string when the address is
	 * null, into its view.
	 */
	private static class AddressUpdater implements Runnable {
		private InetAddress address = null;
		private TextView textView = null;
		@Override
		public void run() {
			if (null == address) {
				textView.setText(R.string.unknown);
			} else {
				textView.setText(address.getHostAddress());
			}
			textView.invalidate();
		}
		AddressUpdater() {
			super();
		}
		AddressUpdater(InetAddress address, TextView textView) {
			this.address = address;
			this.textView = textView;
		}
	}

	/**
	 * Runnable that sets its view to the given text, or to the unknown string when the text is
	 * null.
	 */
	private static class TextUpdater implements Runnable {
		private String text = null;
		private TextView textView = null;
		@Override
		public void run() {
			if (null == text) {
				textView.setText(R.string.unknown);
			} else {
				textView.setText(text);
			}
			textView.invalidate();
		}
		TextUpdater() {
			super();
		}
		TextUpdater(String text, TextView textView) {
			this.text = text;
			this.textView = textView;
		}
	}
	
	/**
	 * Runnable that looks up a cached wifi status reply by key and shows the parsed status, or the
	 * unknown string when parsing yields null.
	 */
	private static class WifiStatusUpdater implements Runnable {
		private int cacheKey = -1;
		private TextView textView = null;
		@Override
		public void run() {
			// remove takes the entry out of the cache, so each key is consumed once and the cache
			// does not keep replies after they are shown.
			String status = ResponseParser.parseWifiStatus(JsonResultCache.remove(cacheKey));
			if (null == status) {
				textView.setText(R.string.unknown);
			} else {
				textView.setText(status);
			}
			textView.invalidate();
		}
		WifiStatusUpdater() {
			super();
		}
		WifiStatusUpdater(int cacheKey, TextView textView) {
			this.cacheKey = cacheKey;
			this.textView = textView;
		}
	}
	
	/**
	 * These lifecycle overrides only delegate to the superclass, so discovery keeps running while
	 * the activity is paused or stopped and is ended only in onDestroy.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Discovery is stopped before the activity goes away so the listener, which holds the
		// activity, is not left registered; if discovery was never started the
		// IllegalArgumentException is only logged.
		NsdManager nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
		try {
			nsdManager.stopServiceDiscovery(discoveryListener);
		} catch (IllegalArgumentException e) {
			Logger.logDebugThrowable(TAG, "", e);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
}
