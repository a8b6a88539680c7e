/*
 * Onboarding page that has the user join the device's Wi-Fi hotspot, then checks its firmware and
 * updates it if needed before the flow continues. populateContent loads the hotspot name and
 * password from the cache or from defaults. Each time the page is selected, the saved Wi-Fi entry
 * for that hotspot is refreshed or added and then enabled. The continue button passes a VPN check
 * and a location permission and settings check, then queues ConnectCircleApTask behind a loading
 * fragment. The task polls the Wi-Fi link, fetches the firmware version and may start an update;
 * its resultCode picks the next screen in onPostExecute.
 */
package com.telleria.circlehome.ui.onboarding;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import app.support.CrashReporter;
import app.support.Logger;
import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.net.NetworkUtils;
import com.telleria.circlehome.ui.CircleHomeApplication;
import com.telleria.circlehome.ui.CircleUiUtils;
import com.telleria.circlehome.ui.ConfirmFWUpdateActivity;
import com.telleria.circlehome.ui.SyncLoadingFragment;
import com.telleria.circlehome.utils.Validation;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import androidx.core.content.ContextCompat;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

public class HotspotConnectFragment extends AbsOnboardingFragment {
    private final static String TAG = HotspotConnectFragment.class.getCanonicalName();

	/**
	 * Hotspot SSID and password as displayed. They are set in populateContent and read when
	 * building or updating the saved Wi-Fi entry and when choosing the help link.
	 */
	private String mHotspotSsid;
	private String mHotspotPassword;
	private SyncLoadingFragment syncLoadingFragment;
	private FragmentAsyncTask mConnectTask;
	
	/**
	 * Written by the background task. mHasConnected stays false until the task reaches the access
	 * point, and onWifiStateChange ignores broadcasts until then. It is reset whenever the page is
	 * shown again or its view is rebuilt.
	 */
	private boolean mCircleApConnected;
	private boolean mHasConnected;

    private void disableTouch() {
        Logger.logDebug(TAG, "disableTouchForFragment");
        continueButton.setEnabled(false);
        helpText.setEnabled(false);
    }

    private void enableTouch() {
        Logger.logDebug(TAG, "enableTouchForFragment");
        continueButton.setEnabled(true);
        helpText.setEnabled(true);
    }
	
	/**
	 * A one-shot, high-accuracy request used only to describe the required location settings in
	 * handleLocationSettings; no location fixes are consumed from it.
	 */
	public static LocationRequest createLocationRequest() {
	    return LocationRequest.create()
	            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
	            .setInterval(10000)
	            .setFastestInterval(1000)
	            .setNumUpdates(1);
	 }
 
	private void handleFragmentVisible() {
		Logger.logDebug(TAG, "handleFragmentVisible");
        mHasConnected = false;
        if (getOBPagerActivity() == null) {
            return;
        }
		

        // When the activity reports that the hotspot connection was lost, the texts switch to
        // reconnect instructions and the cached hotspot SSID is reported.
        boolean disconnected = getOBPagerActivity().isDisconnectedFromHotspot();
        Logger.logDebug(TAG, "handleFragmentVisible isDisconnectedFromHotspot:" + disconnected);
        if (disconnected) {
        	Logger.logDebug(TAG, "Disconnected from hotspot, updating ui");
        	titleText.setText(getString(R.string.reconncircleap));
        	messageText.setText(getString(R.string.reconncircleapinstructions));
        	String ssid = CacheDatabase.getValue(getContext(), "circleHotspot");
        	CrashReporter.onHotspotDisconnected(getContext(), ssid);

        }
        
        // A new task instance is prepared each time the page shows, ready for the next continue
        // press.
        mConnectTask = new ConnectCircleApTask();
        enableTouch();
        updateHotspotConfig();
	}

    private void onContinueClicked() {

        // Any non-empty current SSID counts as connected here. It is not compared with the hotspot
        // name; the background task then checks the Wi-Fi link state.
        String ssid = NetworkUtils.getCurrentSsid(getContext());
        Logger.logDebug(TAG, "mBtnContinue onclick listener ssid: " + ssid);
        boolean connected = Validation.isPresentAndNotNull(ssid);
        if (connected == false) {
            String msg = getString(R.string.toast_connecttocircleap);
            Logger.logDebug(TAG, "Not connected to circle hotspot");
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            return;
        }
        if (ssid != null) {
            FirebaseCrashlytics.getInstance().setCustomKey("circleHotspot", ssid);
        }
        // The joined SSID is cached under circleHotspot, which onWifiStateChange compares against
        // broadcast SSIDs and handleFragmentVisible reports on disconnect.
        CacheDatabase.storeValue(getContext(), "circleHotspot", ssid);
        // A running task is kept; only an idle one is swapped for a new instance.
        if (mConnectTask != null && !mConnectTask.isRunning()) {
            mConnectTask = new ConnectCircleApTask();
        }
        // Registering the task and adding the loading fragment touch fragments and views, so they
        // run on the UI thread. Touch stays disabled until onPostExecute re-enables it in the
        // not-connected and firmware-updated cases.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                getOBPagerActivity().setSyncTask(mConnectTask);
                syncLoadingFragment = CircleUiUtils.addFragmentWithAnimation(
                        getActivity().getSupportFragmentManager(),
                        syncLoadingFragment, mConnectTask);
                getOBPagerActivity().setSyncProgressFragment(syncLoadingFragment);
                disableTouch();
            }
        });
        getOBPagerActivity().addTask(mConnectTask);
    }

	private OnClickListener mMoreInfoClickHandler = new OnClickListener() {
		@Override
		public void onClick(View v) {
        	String uriStr = getString(R.string.uri_hotspothelp);
        	// Picks the help page for a default or a unique password by comparing the shown
        	// password with the default string.
        	if (mHotspotPassword.equals(getString(R.string.hotspotpassword_default)))
        		uriStr = getString(R.string.uri_hotspothelp_defaultpass);
        	else
        		uriStr = getString(R.string.uri_hotspothelp_uniquepass);
			Logger.logDebug(TAG, "mMoreInfoClickHandler uriString " + uriStr);

			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			i.setData(Uri.parse(uriStr));
			startActivity(i);
		}
	};
	
	public final void onWifiStateChange(String ssid) {
		if (getOBPagerActivity() == null) {
			Logger.logDebug(TAG, "onWifiStateChange act null");
			return;
		}

        // The button follows every broadcast. The check against the cached hotspot SSID runs only
        // after the task has connected, so network changes made while joining are ignored.
        updateContinueButton(ssid);
		if (!mHasConnected) {
			Logger.logDebug(TAG, "onWifiStateChange ignoring, haven't connected yet");
			return;
		}

		OBPagerActivity activity = getOBPagerActivity();
		String ssidToCheck = CacheDatabase.getValue(activity, "circleHotspot");
		Logger.logDebug(TAG, "onWifiStateChange ssidToCheck: " + ssidToCheck + " broadcasted ssid: " + ssid);
		CircleUiUtils.onWifiStateChange(activity, ssidToCheck, ssid);
	}
	
	private boolean checkLocationPermissions() {
		// On API levels above 26, both the fine location permission and location being switched on
		// are required. If either is missing, the explanation dialog is shown and false stops the
		// caller. Lower levels always pass.
		if ((Build.VERSION.SDK_INT > 26)
				&& ((ContextCompat.checkSelfPermission(getOBPagerActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED)
						|| !isLocationEnabled(getOBPagerActivity()))) {
			showLocationPermissionDialog();
			return false;
		}
		return true;
	}

	public static boolean isLocationEnabled(@NonNull Context context) {
		int locationMode = Settings.Secure.LOCATION_MODE_OFF;
		// Up to API 28 the secure LOCATION_MODE setting is read, and a missing setting counts as
		// off. Newer levels ask LocationManager directly, and a missing service also counts as
		// off.
		if (Build.VERSION.SDK_INT <= 28) {
			try {
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
				return locationMode != Settings.Secure.LOCATION_MODE_OFF;
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
				return false;
			}
		}
		LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locMgr == null) {
			Logger.logDebug(TAG, "isLocationEnabled locMgr null");
			return false;
		}
		return locMgr.isLocationEnabled();
	}

	private void requestLocationPermission() {
		Logger.logDebug(TAG, "requestPermissions");
		// Request code 67 is matched in onRequestPermissionsResult, which moves on to the location
		// settings check when the permission is granted.
		requestPermissions(new String[]{
				Manifest.permission.ACCESS_FINE_LOCATION
		}, 67);
	}

	private void showLocationPermissionDialog() {
		String msg = getOBPagerActivity().getApplicationContext().getString(R.string.pairwithwifi_permission);
		DialogInterface.OnClickListener mConfirmDialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				requestLocationPermission();
			}
		};
		DialogInterface.OnClickListener mNeutralDialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				dlg.dismiss();
			}
		};
		// Confirming asks for the permission; cancelling only dismisses the dialog, leaving the
		// continue button to be pressed again.
		getOBPagerActivity().showConfirmDialogRes(R.string.empty,
				R.string.pairwithwifi_permission,
				R.string.ok_allcaps,
				R.string.cancel_caps,
				mConfirmDialogListener,
				mNeutralDialogListener);
	}

	/**
	 * Checks whether the device settings satisfy the location request and runs updateListener if
	 * they do. A resolvable failure opens the system dialog with request code 68; onActivityResult
	 * then retries onContinueClicked whatever the user chose.
	 */
	public void handleLocationSettings(OnSuccessListener<LocationSettingsResponse> updateListener) {
		Logger.logDebug(TAG, "handlePermissionsResult");
		LocationSettingsRequest locationSettings = new LocationSettingsRequest.Builder()
				.setAlwaysShow(true)
				.addLocationRequest(createLocationRequest())
				.build();

		// Get the current location settings
		LocationServices.getSettingsClient(getActivity())
				.checkLocationSettings(locationSettings)
				.addOnSuccessListener(getActivity(), updateListener)
				.addOnFailureListener(getActivity(), new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception exception) {
						if (exception instanceof ResolvableApiException) {
							// Location settings are not satisfied, but this can be fixed
							// by showing the user a dialog.
							try {
								ResolvableApiException resolvable = (ResolvableApiException) exception;
								startIntentSenderForResult(resolvable.getResolution().getIntentSender(),
										68,
										null, 0, 0, 0, null);
								Logger.logDebug(TAG, "handlePermissionsResult resolution");
							} catch (IntentSender.SendIntentException sendEx) {
								Logger.logDebug(TAG, "handlePermissionsResult e " + sendEx);
							}
						}
					}
				});
	}
	
	private void updateContinueButton(String ssid) {
        boolean connected = Validation.isPresentAndNotNull(ssid);
        continueButton.setEnabled(connected);
	}

	/**
	 * Saved SSIDs are stored inside double quotes, so a substring match with contains finds the
	 * entry for mHotspotSsid.
	 */
	private void updateHotspotConfig() {
		Logger.logDebug(TAG, "updateHotspotConfig");
		WifiManager wm = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configs = wm.getConfiguredNetworks();

		if ((configs == null) || configs.isEmpty()) {
			addHotspotConfig();
			return;
		}

		int size = configs.size();
		Logger.logDebug(TAG, "updateHotspotConfig config size " + size);
		Logger.logDebug(TAG, "updateHotspotConfig mHotspotSSID: " + mHotspotSsid);
		int id = -1;
		for(int i=0; i < size; i++) {
			WifiConfiguration config = configs.get(i);
			if (config.SSID.contains(mHotspotSsid)) {
				//found a matching entry, try to connect
				Logger.logDebug(TAG, "updateHotspotConfig found " + config.SSID);
				id = config.networkId;
				Logger.logDebug(TAG, "updateHotspotConfig id " + id);
				Logger.logDebug(TAG, "updateHotspotConfig pw is " + (config.preSharedKey == null ? "null" : "set"));
				// The password is wrapped in double quotes, the form WifiConfiguration uses for a
				// WPA passphrase. A negative id from updateNetwork means the update failed, and
				// the entry is enabled under its existing id.
				config.preSharedKey = "\"" + mHotspotPassword + "\"";                   
				Logger.logDebug(TAG, "updateHotspotConfig pw is " + (config.preSharedKey == null ? "null" : "set"));
				id = wm.updateNetwork(config);
				if (id < 0) {
					Logger.logWarn(TAG, "updateHotspotConfig update failed " + id);
					id = config.networkId;
					wm.enableNetwork(id, true);
				}
				else {
					Logger.logDebug(TAG, "updateHotspotConfig updated config " + id);
					wm.enableNetwork(id, true);
				}
				break;
			}
		}
		// id is still -1 when no saved entry matched, which falls back to adding a new one.
		if (id < 0) {
			addHotspotConfig();
		}
	}

	private void addHotspotConfig() {
		Logger.logDebug(TAG, "addHotspotConfig");
		//if hotspot not saved, we add it silently
		WifiManager wm = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration wifiConfig = new WifiConfiguration();
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wifiConfig.SSID = "\"" + mHotspotSsid + "\""; 
		wifiConfig.preSharedKey = "\"" + mHotspotPassword + "\"";
		int id = -1;
		// No entry is added while the SSID equals the default string; id then stays -1 and a
		// failure is logged. Only a non-default SSID is saved and enabled with enableNetwork(id,
		// true).
		if (!mHotspotSsid.equals(getString(R.string.hotspotssid_default)))
			id = wm.addNetwork(wifiConfig);

		if (id < 0) {
			Logger.logWarn(TAG, "addHotspotConfig failed " + id);
		}
		else {
			Logger.logWarn(TAG, "addHotspotConfig ok " + id);
			boolean ok = wm.enableNetwork(id, true);
			Logger.logDebug(TAG, "addHotspotConfig enableSuccess " + ok);
		}
	}

	private void showWrongHardware() {
		Intent i = new Intent(getContext(), WrongHWActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	@Override
	public boolean handleBackPress() {
		// Back moves the pager to the previous page and consumes the press.
		viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
		return true;
	}

	@Override
	public void handlePageSelected(boolean isSelected) {
		super.handlePageSelected(isSelected);
		Logger.logDebug(TAG, "handlePageSelected isSelected=" + isSelected);
		// Runs only when the page is selected and the activity is present. It refreshes the
		// hotspot config, and if the location checks pass it sets the button from the current
		// SSID. Otherwise the dialog shows and the button keeps the enabled state that enableTouch
		// left.
		if (isSelected && (getOBPagerActivity() != null)) {
			handleFragmentVisible();
			if (checkLocationPermissions()) {
				String ssid = NetworkUtils.getCurrentSsid(getContext());
				updateContinueButton(ssid);
			}
		}
	}

	@Override
	protected void populateContent() {
		mainImage.setImageResource(R.drawable.ob_connecthotspot);		
		continueButton.setText(R.string.imconnected);
		titleText.setText(R.string.conntocircleap);
		messageText.setText(R.string.conntocircleapinstructions);
		helpText.setText(R.string.help_u);
		helpText.setTextColor(getResources().getColor(R.color.blue_text));

		continueButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.logDebug(TAG, "mBtnContinue onClick");
				// The VPN check comes first, then the location check; only when both pass does
				// onContinueClicked run here. The permission-result and settings-resolution paths
				// reach onContinueClicked separately.
				if (CrashReporter.isVpnActive()) {
					getOBPagerActivity().showVpnActiveDialog();
					return;
				}
				if (checkLocationPermissions()) {
					onContinueClicked();
				}
			}
		});

		View hotspotContainer = rootView.findViewById(R.id.hotspotContainer);
		hotspotContainer.setVisibility(View.VISIBLE);
		Context appContext = getContext().getApplicationContext();
		Resources res = appContext.getResources();
		// Cached values take priority. An absent SSID or a blank password falls back to the
		// default strings, and each value replaces its placeholder in the display template.
		String ssid = CacheDatabase.getValue(appContext, "circleHotspot");
		String pw = CacheDatabase.getValue(appContext, "hotspotPassword");
		if (!Validation.isPresentAndNotNull(ssid)) {
			Logger.logDebug(TAG, "using default value for ssid");
			ssid = res.getString(R.string.hotspotssid_default);
		}
		if (!Validation.isNotBlank(pw)) {
			Logger.logDebug(TAG, "using default value for pw");
			pw = res.getString(R.string.hotspotpassword_default);
		}
		TextView ssidDisplay = (TextView) rootView.findViewById(R.id.txtHotspotSSID);
		TextView pwDisplay = (TextView) rootView.findViewById(R.id.txtHotspotPassword);
		ssidDisplay.setText(res.getString(R.string.hotspotssid)
				.replace(res.getString(R.string.hotspotssid_replace), ssid));
		pwDisplay.setText(res.getString(R.string.hotspotpassword).replace(res.getString(R.string.hotspotpassword_replace), pw));

		// Stored so that updateHotspotConfig, addHotspotConfig and the help link use the same
		// values the user sees.
		mHotspotSsid = ssid;
		mHotspotPassword = pw;
		helpText.setOnClickListener(mMoreInfoClickHandler);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logDebug(TAG, "onActivityResult requestCode: " + requestCode + ", resultCode: " + resultCode);
		// Request 52 comes from the restore screen started in onPostExecute: RESULT_OK means a
		// restore was chosen and the page stays, while any other result continues the pager.
		// Request 68 is the location settings resolution, after which continuing is retried.
		if (52 == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
	    		//If user allow to restore backupFile, we do nothing.
	    		Logger.logDebug(TAG, "backupFile restored");
	    	} else {
	    		//If not, continue
	    		Logger.logDebug(TAG, "backupFile declined");
	    		pagerListener.onContinue();
	    	}
		} else if (68 == requestCode) {
			Logger.logDebug(TAG, "onActivityResult location settings");
			onContinueClicked();
		}
	}
	
	@Override
	public void onAttach(Context context) {
		Logger.logDebug(TAG, "onAttach");
		super.onAttach(context);
		pagerListener.onCardAttached(
				this,
				Constants.OBCardPhysical.CONNCIRCLEAP.ordinal());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mHasConnected = false;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Logger.logDebug(TAG, "onRequestPermissionsResult requestCode=" + requestCode);
		if (requestCode == 67) {
			for (int i = 0; i < grantResults.length; i++) {
				Logger.logDebug(TAG, "onRequestPermissionsResult [" + i + "]=" + grantResults[i]);
			}

			Context context = getOBPagerActivity().getApplicationContext();
			// Only the first grant result is checked, since one permission was requested. A grant
			// leads to the location settings check and then onContinueClicked; a refusal shows a
			// toast.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Logger.logDebug(TAG, "Location permissions granted");
				OnSuccessListener<LocationSettingsResponse> listener = new OnSuccessListener<LocationSettingsResponse>() {
					@Override
					public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
						onContinueClicked();
					}
				};
				handleLocationSettings(listener);
			} else {
				Logger.logDebug(TAG, "Location permissions not granted");
				Toast.makeText(context, R.string.toast_grantpermission_wifi, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.logDebug(TAG, "onResume");
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	private class ConnectCircleApTask extends FragmentAsyncTask {
		
		/**
		 * tasksComplete reaches 2 when the task may finish. resultCode starts at 1, so a task that
		 * ends before any listener runs reports not connected. Both are volatile so the polling
		 * loop sees writes made by the listeners.
		 */
		volatile int tasksComplete = 0;
		// 0: continue, 1: not connected to the Circle AP, 2: firmware updated, 3: wrong hardware
		volatile int resultCode = 1;
		
		@Override
	    protected void onCancelled(Void res) {
			Logger.logDebug(TAG, "onCancelled");
	    	super.onCancelled(res);
	    	// The Wi-Fi preference switched on in onPreExecute is switched off on cancellation as
	    	// well as on completion.
	    	NetworkUtils.alwaysPreferWifiNetwork(getContext(), false);
	    }
	    
		@Override
	    protected void onPostExecute(Void res) {
			super.onPostExecute(res);
			Logger.logDebug(TAG, "ConnectCircleAPTask onPostExecute resultCode: " + resultCode);
			Context context = getContext();
			NetworkUtils.alwaysPreferWifiNetwork(context, false);
			
			// A successful firmware update ends with resultCode 2, which re-enables touch and
			// opens the firmware confirmation screen. Code 3 opens the wrong-hardware screen. Code
			// 1 shows a toast and re-enables touch so the user can retry.
			switch (resultCode) {
				case 1:
				{
					Toast.makeText(context, R.string.toast_connecttocircleap, Toast.LENGTH_SHORT).show();
					enableTouch();
					break;
				}
				case 0:
				{
					// When a backup file exists, the restore screen opens with request code 52 and
					// onActivityResult decides whether to continue; otherwise the pager continues
					// at once.
					if (CircleHomeApplication.getBackupFile().exists()) {
						Logger.logDebug(TAG, "backupFile exists");
						//If there is scu backup file in local, ask users if restore family profile from it.
						Intent i = new Intent();
						i.setClass(context, OBRestoreActivity.class);
						startActivityForResult(i, 52);
					} else {
						Logger.logDebug(TAG, "backupFile does not exist");
						//If not, continue
						pagerListener.onContinue();
					}
					break;
				}
				case 2:
				{
					Logger.logDebug(TAG, "Firmware updated, need to reconnect to Circle AP manually now.");
					enableTouch();
					Intent i = new Intent();
					i.setClass(context, ConfirmFWUpdateActivity.class);
					startActivity(i);
					break;
				}
				case 3:
					showWrongHardware();
					break;
				default:
					break;
			}
		}
    	
		@Override
	    protected Void doInBackground(Void... arg0) {
			Logger.logDebug(TAG, "ConnectCircleAPTask doInBackground");
			// Both counters are reset at the start, so each run begins in the not-connected state.
			tasksComplete = 0;
			resultCode = 1;
			
			Logger.logDebug(TAG, "Trying to detect Circle access point");
			mCircleApConnected = false;
			int attemptCount = 0;
			
			// Polls up to seven times with 2 s sleeps, about 14 s in all, until the supplicant
			// reports COMPLETED. An interrupt or a missing current SSID ends the task at once with
			// resultCode 1, without further polling.
			while (!mCircleApConnected && attemptCount++ < 7) {
				Logger.logDebug(TAG, "attemptCount=" + attemptCount);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					resultCode = 1;
					return null;
				}
				
				WifiManager wifiManager = ((WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE));
				WifiInfo connectionInfo = wifiManager.getConnectionInfo();
				String currentSsid = connectionInfo.getSSID();
				
				Logger.logDebug(TAG, "Current ssid=" + currentSsid);
				if ((currentSsid == null) || !Validation.isPresentAndNotNull(currentSsid)) {
					Logger.logDebug(TAG, "Connect to circle AP to continue");
					mCircleApConnected = false;
					resultCode = 1;
					return null;
				}
				
				WifiInfo currentWifiInfo = ((WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
				SupplicantState supState = currentWifiInfo.getSupplicantState();
				// The link counts as established only in the COMPLETED supplicant state, meaning
				// association and authentication have finished.
				mCircleApConnected =  SupplicantState.COMPLETED.equals(supState);
				Logger.logDebug(TAG, "Current sup state=" + supState + ", expecting=" + SupplicantState.COMPLETED + ", connected=" + mCircleApConnected);
			}
			if (attemptCount >= 7) { 
				mCircleApConnected = false;
			}
			if (!mCircleApConnected) {
				return null;
			}
			
    		// mHasConnected turns true before the firmware check, so onWifiStateChange starts
    		// comparing SSIDs from here on. The device address is cached under circleIpAddr before
    		// the version request is sent.
    		mHasConnected = true;
			Logger.logDebug(TAG, "Getting fw version from circle hotspot");
			CacheDatabase.storeValue(getContext(), "circleIpAddr", "10.123.234.1");
			CircleMediator.getFWVersion(getContext(), fwVersionListener, false);
			
			// This busy-waits until a firmware listener sets tasksComplete to 2. A version check
			// that starts an update bumps it to 1 and the update success bumps it to 2; every
			// other outcome sets 2 directly. If no callback ever arrives, this loop only exits
			// when the task thread is interrupted.
			while (tasksComplete != 2) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					Logger.logDebug(TAG, "ConnectCircleAPTask task sleep interrupted");
					return null;
				}
			}
			return null;
		}
		
		@Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    	// Wi-Fi is preferred for the whole run so that requests go to the hotspot;
	    	// onPostExecute and onCancelled switch this off.
	    	NetworkUtils.alwaysPreferWifiNetwork(getContext(), true);
	    }
		
		RetryableCommand fwVersionListener = new RetryableCommand() {

			@Override
			public void onFailure(String error) {
				Logger.logDebug(TAG, "getFWVersion onFailure error=" + error);
				// A failed version lookup still sets resultCode 0, so the flow continues without
				// an update.
				resultCode = 0;
				tasksComplete = 2;
			}

			@Override
			public void onSuccess(String result) {
				Logger.logDebug(TAG, "getFWVersion onSuccess result=" + result);
				String hwVersion = CacheDatabase.getValue(getContext(), "hwVersion");
				// A non-blank hardware version other than the single accepted string ends with
				// resultCode 3; a blank version passes through to the firmware check.
				if (Validation.isNotBlank(hwVersion) &&
						!"Circle v1".equals(hwVersion)) {
					resultCode = 3;
					tasksComplete = 2;
					return;
				}

				CacheMediator cm = CacheMediator.getInstance();
				String strFirmwareVersion = cm.getCachedOverallStatus().getFWVersion();
				String strFirmwareOtaVersion = cm.sFWVersionMapCache
					.get("firmware_ver");
				String strFirmwareEmbeddedVersion = "2.0.9.4";

				Logger.logDebug(TAG, String.format("getFWVersion version strings={%s, %s, %s}",
					strFirmwareVersion, strFirmwareEmbeddedVersion, strFirmwareOtaVersion));
				String strFirmwarePath;
				strFirmwarePath = getContext().getFilesDir().getAbsolutePath() + "/firmware-hwv1.bin";

				// The firmware branches are checked in order. First, an installed version below
				// 1.0.9 (per the log) continues without update. Next, a downloaded version newer
				// than the installed one and not below the embedded one triggers an update. Then
				// an embedded version newer than the installed one also triggers an update.
				// Otherwise the firmware is current. Each update path raises tasksComplete to 1
				// and leaves the final step to updateFirmwareListener.
				if (CircleUiUtils.isVersionGreaterThan("1.0.9",
						strFirmwareVersion)) {
					Logger.logDebug(TAG, "Circle firmware cannot be updated by app. " +
							"Version < 1.0.9");
					resultCode = 0;
					tasksComplete = 2;
				} else if (CircleUiUtils.isVersionGreaterThan(strFirmwareOtaVersion, strFirmwareVersion) &&
						CircleUiUtils.isVersionGreaterMaybeEqual(strFirmwareOtaVersion, strFirmwareEmbeddedVersion, true)) {
					Logger.logDebug(TAG, "Updating Circle firmware using downloaded binary");
					tasksComplete++;
					CircleMediator.updateFirmware(getContext(), updateFirmwareListener, strFirmwarePath, strFirmwareVersion);
				} else if (CircleUiUtils.isVersionGreaterThan(strFirmwareEmbeddedVersion, strFirmwareVersion)) {
					Logger.logDebug(TAG, "Updating Circle firmware using embedded binary");
					tasksComplete++;
					CircleMediator.updateFirmware(getContext(), updateFirmwareListener, strFirmwarePath, strFirmwareVersion);
				} else {
					Logger.logDebug(TAG, "Circle firmware is up to date!");
					resultCode = 0;
					tasksComplete = 2;
				}
				Logger.logDebug(TAG, "getFirmwareVersionListener end tasksComplete: " + tasksComplete);

			}
		};
		
		RetryableCommand updateFirmwareListener = new RetryableCommand() {

			@Override
			public void onFailure(String error) {
				Logger.logDebug(TAG, "updateFirmware onFailure error=" + error);
				resultCode = 0;
				// A failed update also sets resultCode 0, so the flow continues as if no update
				// were needed.
				tasksComplete = 2;
			}

			@Override
			public void onSuccess(String result) {
				Logger.logDebug(TAG, "updateFirmware onSuccess result=" + result);
				// After a successful update, the task waits 20 s for the device to reboot (per the
				// log), then raises tasksComplete from 1 to 2 with resultCode 2. Even if the sleep
				// is interrupted, this step still completes.
				final int time = 20000;
				try {
					Thread.sleep(time);
				} catch (InterruptedException e) {
					Logger.logDebugThrowable(TAG, "Interrupted while waiting for Circle to reboot after firmware upgrade", e);
				}

				resultCode = 2;
				tasksComplete++;
			}
			
		};
	}
}
