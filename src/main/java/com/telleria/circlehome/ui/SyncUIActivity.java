/*
 * Shows a rotating loading icon while it runs one background operation, chosen by an integer
 * request code in the launching intent, and then closes with a result code for the caller.
 * onCreate reads the code and its extras. Each onResume cancels the tracked tasks and starts the
 * branch for that code: a polling AsyncTask, an HTTP command, or a profile sync. Most branches end
 * in finishWithResult, which stops NSD discovery when it is set up, stores the result and
 * finishes. The discovery branch shares the cached "circleIpAddr" value between the pong handler,
 * which stores the first reply, and the worker loop, which checks it once per second.
 */
package com.telleria.circlehome.ui;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.nsd.NsdManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import app.support.CrashReporter;
import app.support.Logger;
import app.wifi.SsidUtil;
import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.NsdDiscoveryListener;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.logic.SyncProfileListener;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.model.DeviceInfo;
import com.telleria.circlehome.model.JsonResultCache;
import com.telleria.circlehome.net.CircleDiscoverer;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.net.CommandFactory;
import com.telleria.circlehome.net.HttpCommand;
import com.telleria.circlehome.net.HttpCommand.JsonResponseHandler;
import com.telleria.circlehome.net.NameValuePair;
import com.telleria.circlehome.utils.Validation;
import androidx.core.content.ContextCompat;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class SyncUIActivity extends BaseRewardActivity
{
	/**
	 * Fully qualified class name, used as the tag for every log line in this class.
	 */
	private static final String TAG = SyncUIActivity.class.getName();

	/**
	 * Read in onCreate, with -1 when the extra is absent; onResume switches on it to pick the
	 * operation.
	 */
	private int mReqCode;
	private Intent mIntent;
	private int mStatusBarColor;
	/**
	 * Set only for request codes 8 and 10; PairWifiTask and the saved-network removal use it.
	 */
	private String mSsid;
	private String mWifikey;
	/**
	 * When true, a back press only pulses the loading icon and does not cancel the screen.
	 */
	private boolean mDisallowBackPress;
	private ImageView mImgLoading;
	/**
	 * Scale of the icon when a pulse starts, so a pulse that interrupts a running one continues
	 * from the current size.
	 */
	private float mAnimStartScale;

	/**
	 * Tasks that cancelRunningTasks cancels together; the discovery worker adds to it from a
	 * background thread, which is why the discovery branch adds inside synchronized (mTasks).
	 */
	private LinkedList<AsyncTask> mTasks = new LinkedList<AsyncTask>();

	/**
	 * Becomes true once the first discovery reply has been stored, so later replies are ignored.
	 */
	boolean mPongReceived;

	/**
	 * Static, so shared by every instance; finishWithResult stops discovery only when this and the
	 * listener are both non-null.
	 */
	private static NsdManager mNsdManager;
	private static NsdDiscoveryListener mDiscoveryListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_syncui);
		mPongReceived = false;
		mLockRequested = false;
		// A canceled result is in place from the start, so any finish that sets nothing else
		// reports RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		mIntent = getIntent();
		// A missing extra yields -1 and ends the screen; finish() does not return from onCreate,
		// so the rest of the setup still runs.
		mReqCode = mIntent.getIntExtra("com.telleria.circlehome.EXTRA_SYNCUIREQUEST", -1);
		if (mReqCode < 0)
		{
			Logger.logWarn(TAG, "Started Sync UI activity without setting request code extra");
			finish();
		}
		else if (mReqCode == 8)
		{
			mSsid = mIntent.getStringExtra("com.telleria.circlehome.EXTRA_SSID");
			mWifikey = mIntent.getStringExtra("com.telleria.circlehome.EXTRA_WIFIKEY");
		}
		else if (mReqCode == 10)
		{
			mSsid = mIntent.getStringExtra("com.telleria.circlehome.EXTRA_SSID");
		}

		// Defaults to false, so back press cancels unless the caller asks otherwise.
		mDisallowBackPress = mIntent.getBooleanExtra("com.telleria.circlehome.EXTRA_SYNCUI_DISALLOWBACKPRESS", false);

		// Fallback status bar color, used when the intent has no EXTRA_COLOR.
		int defaultColor = ContextCompat.getColor(
				getApplicationContext(),
				R.color.statusbarblue);
		mStatusBarColor = mIntent.getIntExtra(
				"com.telleria.circlehome.EXTRA_COLOR",
				defaultColor);

		// Animate loading icon
		mImgLoading = (ImageView)findViewById(R.id.imgUISyncLoading);
		CircleUiUtils.startRotateAnimation(mImgLoading, false);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Applied on every resume rather than once in onCreate.
		CircleUiUtils.setStatusBarColor(this, mStatusBarColor);

		// onResume runs again after every pause, so tasks started by an earlier pass are canceled
		// before the switch below starts new ones.
		cancelRunningTasks();

		Logger.logDebug(TAG, "mReqCode=" + mReqCode);
		// Only the update-user branch (19) uses this profile.
		CircleProfile profile = CircleProfile.getEditableInstance(
				getApplicationContext());
		switch (mReqCode)
		{
		case 17: // detect circle
			Logger.logDebug(TAG, "Constants.REQUESTCODE_SYNCUI_DETECTCIRCLE");
			// Clearing the cached address means the loop below cannot end at once on an old value;
			// with no break, control falls through into case 13.
			CacheDatabase.deleteValue(
					this,
					"circleIpAddr");
			// continues with resolving the circle ip
		case 13: // resolve circle ip
			Logger.logDebug(TAG, "Constants.REQUESTCODE_SYNCUI_RESOLVECIRCLEIP");
			prepareCircleIpResolve();
			Logger.logDebug(TAG, "Constants.REQUESTCODE_SYNCUI_RESOLVECIRCLEIP executing task");
			// Started with 30, so the loop counts 30 down to 0 for 31 rounds of one broadcast and
			// a one-second wait, about 31 seconds at most.
			AsyncTask<Integer, Void, Void> ipResolverTask = new AsyncTask<Integer, Void, Void>()
			{
				@Override
				protected Void doInBackground(Integer ... params)
				{
					CircleDiscoverer disc = new CircleDiscoverer();

					for (int i=params[0]; i >= 0; i--)
					{
						Logger.logDebug(TAG, "UDP broadcast: " + i);
						// Each discovery task is tracked so that a reply can cancel the broadcasts
						// still in flight.
						AsyncTask discoveryTask = disc.discover(pongHandler);
						synchronized (mTasks)
						{
							mTasks.add(discoveryTask);
						}
						try
						{
							// Gives the pong handler time to store an address; cancel(true) from
							// that handler interrupts this sleep, and the catch simply lets the
							// loop check early.
							Thread.sleep(1000);
						}
						catch (InterruptedException e)
						{

						}
						String currentCircleIp = CacheDatabase.getValue(
								SyncUIActivity.this,
								"circleIpAddr");
						// Once the handler has stored an address, the result is reported from this
						// background thread and the loop ends.
						if (Validation.isPresentAndNotNull(currentCircleIp))
						{
							finishWithResult(Activity.RESULT_OK);
							break;
						}
					}

					return null;
				}
				@Override
				protected void onPostExecute(Void result)
				{
					super.onPostExecute(result);

					// Runs on the UI thread after doInBackground returns, unless the task was
					// canceled; it covers the case where all 31 rounds pass with no address.
					finishWithResult(Activity.RESULT_CANCELED);
				}
			};
			ipResolverTask.executeOnExecutor(
					HttpCommand.THREAD_POOL_EXECUTOR,
					30);
			synchronized (mTasks)
			{
				mTasks.add(ipResolverTask);
			}
			break;

		case 8: // pair wifi
			WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// The platform can return null here, for example when Wi-Fi is off, hence the check
			// before iterating.
			List<WifiConfiguration> savedConfigs = wifiManager.getConfiguredNetworks();
			if (savedConfigs != null)
			{
				// Only the first saved network whose SSID equals mSsid is removed.
				for (WifiConfiguration config : savedConfigs)
				{
					Logger.logDebug(TAG, "Saved SSID: " + config.SSID);
					if (SsidUtil.areSsidsEqual(config.SSID, mSsid))
					{
						wifiManager.removeNetwork(config.networkId);
						// Persists the removal of the matched network.
						wifiManager.saveConfiguration();
						Logger.logDebug(TAG, "Removed saved SSID: " + config.SSID);
						break;
					}
				}
			}
			// Empties the shared result store before PairWifiTask allocates its status handle in
			// its constructor on the next line.
			JsonResultCache.clear();
			AsyncTask<Void, Void, Void> pairWifiTask = new PairWifiTask();
			pairWifiTask.executeOnExecutor(
					HttpCommand.THREAD_POOL_EXECUTOR);
			mTasks.add(pairWifiTask);
			break;

		case 10: // connect to secondary wifi
			JsonResultCache.clear();
			// Takes the target SSID from EXTRA_SSID; the task only watches the phone's own
			// connection and sends no request.
			AsyncTask<Void, Void, Void> connectWifiTask = new WifiConnectTask(mSsid);
			connectWifiTask.executeOnExecutor(
					HttpCommand.THREAD_POOL_EXECUTOR);
			mTasks.add(connectWifiTask);
			break;

		case 20: // add unmanaged devices
			// With no unmanaged devices there is nothing to send, and the branch reports success
			// at once.
			if (CircleProfile.sUnmanagedDevices.size() <= 0)
			{
				finishWithResult(Activity.RESULT_OK);
				break;
			}

			// Builds a comma-separated UID list, e.g. devices with UIDs a, b and c give "a,b,c",
			// and detaches each device from whichever cached profile owns it.
			String newUnmanagedDevices = "";
			for (DeviceInfo device : CircleProfile.sUnmanagedDevices)
			{
				Logger.logDebug(TAG, "device: " + device.getUid());
				if (newUnmanagedDevices.length() > 0)
				{
					newUnmanagedDevices += ",";
				}
				newUnmanagedDevices += device.getUid();
				CircleProfile profileWithSmartphone = CacheMediator.getInstance().getDeviceOwner(device);
				if (profileWithSmartphone != null)
				{
					profileWithSmartphone.removeDevice(device);
				}
			}
			// The list goes out as "mac" with user.pid fixed to "1".
			NameValuePair[] params = {
					new NameValuePair("user.pid", "1"),
					new NameValuePair("mac", newUnmanagedDevices) };
			CommandFactory.getFactory().createCommandForCircle(
					getApplicationContext(), "/api/ADD/users/user/relatedDevices/relatedDevice", params).execute(
							new JsonResponseHandler()
					{
						@Override
						public void handleResponse(JSONObject json)
						{
							Logger.logDebug(TAG, "Add unmanaged devices request complete. JSON: " + json);

							if (!ResponseParser.isSuccessResponse(json)) {
								finishWithResult(Activity.RESULT_CANCELED);
								return;
							}

							finishWithResult(Activity.RESULT_OK);
						}

						@Override
						public void handleException(Exception e)
						{
							finishWithResult(Activity.RESULT_CANCELED);
						}
					});
			break;
		case 18: // add user
			// Name, age category and mode come from the profile being edited.
			CircleProfile profileToAdd = CircleProfile.getEditableInstance(getApplicationContext());
			NameValuePair[] params3 = new NameValuePair[] {
					new NameValuePair("name", profileToAdd.getName()),
					new NameValuePair("ageCategory", profileToAdd.getAgeCategory()),
					new NameValuePair("mode", profileToAdd.getMode())
			};
			CommandFactory.getFactory().createCommandForCircle(
					getApplicationContext(), "/api/ADD/users/user", params3).execute(
							new JsonResponseHandler()
			{
				@Override
				public void handleResponse(JSONObject json)
				{
					Logger.logDebug(TAG, "Add user request complete. JSON: " + json);

					if (!ResponseParser.isSuccessResponse(json)) {
						finishWithResult(Activity.RESULT_CANCELED);
						Logger.logWarn(TAG, "Failed to add user");
						CrashReporter.reportException(new Exception("Failed to add user: " + json));
						return;
					}

					// After a successful add, the edited profile's name and photo are copied onto
					// the cached profile for the returned pid, which then becomes the editable
					// instance.
					CircleProfile newlyAdded = CircleProfile.getEditableInstance(getApplicationContext());

					String name = newlyAdded.getName();
					Bitmap photoBitmap = newlyAdded.getPhotoBitmap();
					byte[] photoData = newlyAdded.getPhotoData();

					String newUserPid = ResponseParser.parseNewPid(json);
					CircleProfile addedProfile = CacheMediator.getInstance().getCachedProfile(newUserPid);
					addedProfile.setPhotoBitmap(photoBitmap);
					addedProfile.setBitmapFromPhotoData(getApplicationContext(), photoData);
					addedProfile.setName(name);

					CircleProfile.setEditableInstance(addedProfile, getApplicationContext());
					// Keeps the photo cache for the new pid in step with the bitmap just set.
					CacheMediator.getInstance().updatePhotoBitmapCache(
							newUserPid,
							photoBitmap);

					finishWithResult(Activity.RESULT_OK);
				}

				@Override
				public void handleException(Exception e)
				{
					Logger.logWarn(TAG, e.getMessage());
					CrashReporter.reportException(new Exception("Failed to add user: " + e.getMessage()));
					finishWithResult(Activity.RESULT_CANCELED);
				}
			});
			break;

		case 27: // load user
			loadUser();
			break;

		case 19: // update user
			// Delegates the whole sync to the profile and maps its two callbacks to OK and
			// CANCELED.
			profile.syncProfileWithCircle(this, new SyncProfileListener()
			{
				@Override
				public void onSyncFailed(String result)
				{
					Logger.logDebug(TAG, "onSyncFailed: " + result);
					finishWithResult(Activity.RESULT_CANCELED);
				}
				@Override
				public void onSyncComplete()
				{
					Logger.logDebug(TAG, "onSyncComplete");
					finishWithResult(Activity.RESULT_OK);
				}
			});
			break;

		case 15: // refresh token or cancel
			// Drops the cached address, then a background task waits 500 ms and reports OK only if
			// a token is cached.
			CacheDatabase.deleteValue(
					getApplicationContext(),
					"circleIpAddr");
			AsyncTask<Void, Void, Void> tokenTask = new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void ... params)
				{
					Logger.logDebug(TAG, "Getting token from db...");
					String token = CacheDatabase.getValue(
							SyncUIActivity.this,
							"token");
					// Logs only whether a token exists, never its value.
					Logger.logDebug(TAG, "token=" + (token != null ? "<present>" : "null"));
					try
					{
						Thread.sleep(500);
					}
					catch (InterruptedException e)
					{

					}
					if (token != null)
					{
						finishWithResult(Activity.RESULT_OK);
					}
					else
					{
						finishWithResult(Activity.RESULT_CANCELED);
					}
					return null;
				}
			};
			tokenTask.executeOnExecutor(
					HttpCommand.THREAD_POOL_EXECUTOR);
			Logger.logDebug(TAG, "scheduled token task");
			mTasks.add(tokenTask);
			break;

		case 21: // update home filter
			updateHomeFilter();
			break;

		case 14: // resolve token or cancel
			Logger.logDebug(TAG, "Sending send token request");
			Context appContext = getApplicationContext();
			// The passcode from the intent goes to syncNewAdmin; success and failure map to OK and
			// CANCELED.
			final String passcode = mIntent.getStringExtra("com.telleria.circlehome.EXTRA_PASSCODE");
			RetryableCommand offlineRetryCommand = new RetryableCommand()
			{
				@Override
				public void onSuccess(String result)
				{
					finishWithResult(Activity.RESULT_OK);
				}

				@Override
				public void onFailure(String error)
				{
					finishWithResult(Activity.RESULT_CANCELED);
				}
			};
			CircleMediator.syncNewAdmin(appContext, offlineRetryCommand, passcode);
			break;

		case 12: // send passcode to previous phone number
			// Sends the SMS passcode request with no parameters straight to the cached address,
			// building the HttpCommand by hand instead of through CommandFactory.
			String tempCircleIp = CacheDatabase.getValue(
					this,
					"circleIpAddr");
			HttpCommand httpCommand = new HttpCommand();
			HttpCommand.Builder builder = new HttpCommand.Builder();
			builder.setCommand("/api/PASSCODE/sms");
			httpCommand.setUrl(builder.getCommandStr());
			httpCommand.setHostAddr(tempCircleIp);

			httpCommand.execute(new JsonResponseHandler()
			{
				@Override
				public void handleResponse(JSONObject json)
				{
					Logger.logDebug(TAG, "Send passcode request complete. JSON: " + json);
					if (!ResponseParser.isSuccessResponse(json)) {
						finishWithResult(Activity.RESULT_CANCELED);
						return;
					}

					finishWithResult(Activity.RESULT_OK);
				}

				@Override
				public void handleException(Exception e)
				{
					finishWithResult(Activity.RESULT_CANCELED);
				}
			});

			break;

		// Updates contact details first; an "invalid token" error is taken as an already
		// configured device and still leads to the passcode request, while any other failure
		// cancels.
		case 11: // update contact, then send passcode
			Logger.logDebug(TAG, "Sending send passcode request");

			String name = mIntent.getStringExtra("com.telleria.circlehome.EXTRA_NAME");
			String email = mIntent.getStringExtra("com.telleria.circlehome.EXTRA_EMAIL");
			String phoneNumber = mIntent.getStringExtra("com.telleria.circlehome.EXTRA_PHONENUMBER");

			NameValuePair[] updateContactParams = {
					new NameValuePair("name", name),
					new NameValuePair("email", email),
					new NameValuePair("phone", phoneNumber) };

			CommandFactory.getFactory().createCommandForCircle(
					getApplicationContext(),
					"/api/UPDATE/contact",
					updateContactParams).execute(
							new JsonResponseHandler()
			{
				@Override
				public void handleResponse(JSONObject json)
				{
					Logger.logDebug(TAG, "Update contact request complete. JSON: " + json);

					if (!ResponseParser.isSuccessResponse(json)) {
						// Calling equalsIgnoreCase on the literal means a null error string simply
						// compares false.
						boolean isAlreadyConfiguredError = "invalid token".equalsIgnoreCase(
								ResponseParser.parseError(json));
						if (!isAlreadyConfiguredError)
						{
							finishWithResult(Activity.RESULT_CANCELED);
							return;
						}
						else
						{
							Logger.logDebug(TAG, "Circle already configured, sending passcode to previous phone number");
						}
					}
					// On success or on the tolerated error, the result of this second request
					// alone decides OK or CANCELED.
					String tempCircleIp = CacheDatabase.getValue(
							getApplicationContext(),
							"circleIpAddr");
					HttpCommand httpCommand = new HttpCommand();
					HttpCommand.Builder builder = new HttpCommand.Builder();
					builder.setCommand("/api/PASSCODE/sms");
					httpCommand.setUrl(builder.getCommandStr());
					httpCommand.setHostAddr(tempCircleIp);
					httpCommand.execute(new JsonResponseHandler()
					{
						@Override
						public void handleResponse(JSONObject json)
						{
							Logger.logDebug(TAG, "Send passcode request complete. JSON: " + json);

							if (!ResponseParser.isSuccessResponse(json)) {
								finishWithResult(Activity.RESULT_CANCELED);
								return;
							}

							finishWithResult(Activity.RESULT_OK);
						}

						@Override
						public void handleException(Exception e)
						{
							finishWithResult(Activity.RESULT_CANCELED);
						}
					});
				}

				@Override
				public void handleException(Exception e)
				{
					finishWithResult(Activity.RESULT_CANCELED);
				}
			});
			break;

		case 45: // report success after a fixed delay
			// The result is OK before the 10-second wait begins; the finish after the wait reports
			// OK again.
			setResult(Activity.RESULT_OK);
			AsyncTask<Void, Void, Void> delaySuccessTask;
			delaySuccessTask = new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void ... params)
				{
					try
					{
						Thread.sleep(10000);
					}
					catch (InterruptedException e)
					{
						// Ignore
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result)
				{
					super.onPostExecute(result);
					finishWithResult(Activity.RESULT_OK);
				}
			};
			delaySuccessTask.execute();
			break;

		default:
			// Unknown codes finish with the canceled result set in onCreate.
			Logger.logWarn(TAG, "Unhandled sync ui request code: " + mReqCode);
			finish();
		}
	}
	
	/**
	 * Has no body; the detect and resolve branches call it before starting the resolver task.
	 */
	private void prepareCircleIpResolve()
	{
	}

	/**
	 * Receives each discovery reply. Locking on itself means at most one reply is stored even when
	 * several arrive at once. The first reply is stored only when no address is cached, and then
	 * every tracked task is canceled. Canceling interrupts the resolver's sleep, so its loop sees
	 * the address and reports OK.
	 */
	final CircleDiscoverer.DiscoveryListener pongHandler = new CircleDiscoverer.DiscoveryListener()
	{
		@Override
		public void onDeviceFound(String respAddress)
		{
			synchronized (pongHandler)
			{
				if (mPongReceived)
				{
					Logger.logDebug(TAG, "Ignoring pong response");
					return;
				}
				String existingCircleIpAddr = CacheDatabase.getValue(
						SyncUIActivity.this,
						"circleIpAddr");
				if (Validation.isPresentAndNotNull(existingCircleIpAddr))
				{
					Logger.logDebug(TAG, "Ignoring pong response, circle ip already known: " + existingCircleIpAddr + ", not using " + respAddress);
					return;
				}
				mPongReceived = true;
				Logger.logDebug(TAG , "Saving pong response. circle ip=" + respAddress);
				CacheDatabase.storeValue(
						SyncUIActivity.this,
						"circleIpAddr",
						respAddress);

				// Stop any further pings
				cancelRunningTasks();
			}
		}

		// Errors are ignored; the resolver loop just sends the next broadcast.
		@Override
		public void onError(Exception ex)
		{
		}
	};

	/**
	 * cancel(true) also interrupts tasks already running in doInBackground; tasks are not removed
	 * from the list, and canceling one that has already ended has no effect.
	 */
	private void cancelRunningTasks()
	{
		synchronized (mTasks)
		{
			for (AsyncTask task : mTasks)
			{
				Logger.logDebug(TAG, "Canceling task: " + task);
				task.cancel(true);
			}
		}
	}

	/**
	 * Called from the UI thread and from background threads (resolver loop, token task, pairing
	 * task).
	 */
	private void finishWithResult(int resultCode)
	{
		Logger.logDebug(TAG, "Returning control to user resultCode=" + resultCode);
		if (mNsdManager != null && mDiscoveryListener != null)
		{
			try
			{
				mNsdManager.stopServiceDiscovery(mDiscoveryListener);
			}
			catch (IllegalArgumentException ex)
			{
				Logger.logDebugThrowable(TAG, "", ex);
			}
		}
		setResult(resultCode);
		finish();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops every tracked task when the screen is destroyed, whatever its result.
		cancelRunningTasks();
	}

	/**
	 * Sends the new Wi-Fi settings to the fixed address, then polls the Wi-Fi status there about
	 * once per second for up to 60 rounds. Each query's success JSON is put into JsonResultCache
	 * under statusHandle and read back by the loop. "paired" ends with OK, and "attach failed"
	 * ends with CANCELED. Having seen "pairing" sets 43.
	 */
	private class PairWifiTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Allocated in the constructor; pairingResult stays CANCELED until some status reads
		 * "pairing".
		 */
		int statusHandle = -1;
		int pairingResult = Activity.RESULT_CANCELED;

		PairWifiTask()
		{
			statusHandle = JsonResultCache.allocateId();
			pairingResult = Activity.RESULT_CANCELED;
		}

		@Override
		protected Void doInBackground(Void ... params)
		{
			String token = CacheDatabase.getValue(SyncUIActivity.this.getApplicationContext(), "token");
			HttpCommand httpCommand = new HttpCommand();
			HttpCommand.Builder builder = new HttpCommand.Builder();
			builder.setCommand("/api/UPDATE/wifi");

			builder.addParam("ssid", mSsid, false);
			builder.addParam("encryption", "psk2");
			builder.addParam("key", mWifikey, false);
			builder.addParam("restart", "true");

			// With a cached token the token is sent and SSL is turned on; without one the request
			// goes out plain.
			if (token != null)
			{
				builder.addParam("token", token);
				httpCommand.enableSSL(true);
			}

			httpCommand.setUrl(builder.getCommandStr());
			httpCommand.setHostAddr("10.123.234.1");

			httpCommand.execute(new JsonResponseHandler()
			{
				@Override
				public void handleResponse(JSONObject json)
				{
					Logger.logDebug(TAG, "Connect request complete. JSON: " + json);

					// Success here is only logged; the outcome comes from the status polling
					// below.
					if (!ResponseParser.isSuccessResponse(json)) {
						return;
					}
					Logger.logDebug(TAG, "Connect request successful. Waiting for pairing to complete...");
				}

				@Override
				public void handleException(Exception e)
				{
					Logger.logWarn(TAG, "Failed to update wifi pairing info.");
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(
									SyncUIActivity.this,
									R.string.toast_connecttocircleap,
									Toast.LENGTH_SHORT).show();
						}
					});
					// Failure to send the settings shows a toast on the UI thread and reports
					// CANCELED.
					finishWithResult(Activity.RESULT_CANCELED);
				}
			});
			int timeoutSec = 60;
			int count = 0;
			// Runs at most 60 rounds, and stops early if a stored status is still unread at the
			// top of a round.
			while (!JsonResultCache.contains(statusHandle) && count++ < timeoutSec)
			{
				final HttpCommand queryWifiStatus = new HttpCommand();
				HttpCommand.Builder builder2 = new HttpCommand.Builder();
				builder2.setCommand("/api/QUERY/wifi");

				if (token != null)
				{
					builder2.addParam("token", token);
					queryWifiStatus.enableSSL(true);
				}

				queryWifiStatus.setUrl(builder2.getCommandStr());
				queryWifiStatus.setHostAddr("10.123.234.1");
				// The one-second connect timeout matches the one-second wait window below.
				queryWifiStatus.setConnectTimeout(1000);

				Logger.logDebug(TAG, "Sending query wifi status request");
				queryWifiStatus.execute(new JsonResponseHandler()
				{
					@Override
					public void handleResponse(JSONObject json)
					{
						Logger.logDebug(TAG, "Query wifi status request complete. JSON: " + json);
						if (!ResponseParser.isSuccessResponse(json)) {
							return;
						}
						// Only success responses are stored, so the loop never sees a failed
						// query.
						JsonResultCache.put(statusHandle, json);
					}

					@Override
					public void handleException(Exception e)
					{
						// Do nothing
					}
				});
				// Busy-waits up to one second, yielding, for the handler's stored result; remove
				// consumes it, so the next round starts empty.
				long stopTime = System.currentTimeMillis() + 1000;
				while (System.currentTimeMillis() < stopTime)
				{
					Thread.yield();
					if (JsonResultCache.contains(statusHandle))
					{
						Logger.logDebug(TAG, "Wifi status available");
						String wifiStatus = ResponseParser.parseWifiStatus(JsonResultCache.remove(statusHandle));
						Logger.logDebug(TAG, "wifi status: " + wifiStatus);

						if ("paired".equals(wifiStatus))
						{
							Logger.logDebug(TAG, "Wifi pairing successful");
							finishWithResult(Activity.RESULT_OK);
							return null;
						}
						else if (count > 1 && "attach failed".equals(wifiStatus))
						{
							Logger.logDebug(TAG, "Attach failed");
							finishWithResult(Activity.RESULT_CANCELED);
							return null;
						}
						else if ("pairing".equalsIgnoreCase(wifiStatus))
						{
							Logger.logDebug(TAG, "Setting result code to pairing status unknown");
							pairingResult = 43;
						}
					}
				}
				Logger.logDebug(TAG, "Canceling previous wifi status query attemptCount=" + count);
				// The query is canceled after its window so that each round sends a fresh request.
				queryWifiStatus.cancel();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// No final wifi status was seen: report pairing status unknown (43)
			// if pairing was reported, otherwise canceled.
			finishWithResult(pairingResult);
		}
	}

	/**
	 * Queries one user, named by EXTRA_PROFILE_PID, using the cached token and address; only the
	 * success flag of the reply is checked, and nothing is stored here.
	 */
	private void loadUser()
	{
		final String pid = getIntent().getStringExtra("com.telleria.circlehome.EXTRA_PROFILE_PID");
		String tokenPlain = CacheDatabase.getValue(
				getApplicationContext(),
				"token");
		String tempCircleIp = CacheDatabase.getValue(
				getApplicationContext(),
				"circleIpAddr");
		HttpCommand cmd = new HttpCommand();
		HttpCommand.Builder builder = new HttpCommand.Builder();
		builder.setCommand("/api/QUERY/users/user");
		builder.addParam("user.pid", pid);
		builder.addParam("token", tokenPlain);
		cmd.setUrl(builder.getCommandStr());
		cmd.setHostAddr(tempCircleIp);
		cmd.execute(new JsonResponseHandler()
		{
			@Override
			public void handleResponse(JSONObject json)
			{
				Logger.logDebug(TAG, "Load user request complete. JSON: " + json);

				if (!ResponseParser.isSuccessResponse(json)) {
					finishWithResult(Activity.RESULT_CANCELED);
					return;
				}

				finishWithResult(Activity.RESULT_OK);
			}

			@Override
			public void handleException(Exception e)
			{
				finishWithResult(Activity.RESULT_CANCELED);
			}
		});
	}

	private void updateHomeFilter()
	{
		// The filter is always sent as "0", with the mode taken from EXTRA_AGECATEGORY.
		String filter = "0";
		String mode = mIntent.getStringExtra("com.telleria.circlehome.EXTRA_AGECATEGORY");
		CircleProfile.syncAgeCategory(
				this,
				filter,
				mode,
				null,
				new JsonResponseHandler()
				{
					@Override
					public void handleResponse(JSONObject json)
					{
						Logger.logDebug(TAG, "Update home filter request complete. JSON: " + json);

						if (!ResponseParser.isSuccessResponse(json)) {
							finishWithResult(Activity.RESULT_CANCELED);
							return;
						}

						finishWithResult(Activity.RESULT_OK);
					}

					@Override
					public void handleException(Exception e)
					{
						Logger.logDebug(TAG, "Error updating home filter");
						finishWithResult(Activity.RESULT_CANCELED);
					}
				});
	}

	/**
	 * Checks every two seconds whether the phone is on the target SSID with supplicant state
	 * COMPLETED, for at most 60 rounds, about two minutes. It stops at once when the phone is on
	 * another network. onPostExecute turns the connected flag into OK, or into a toast and
	 * CANCELED.
	 */
	private class WifiConnectTask extends AsyncTask<Void, Void, Void>
	{
		private String ssid;
		private boolean connected;

		WifiConnectTask(String ssid)
		{
			this.ssid = ssid;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			connected = false;
			int maxAttempts = 60;
			int count = 0;
			// count++ makes count 1 before the first round, and done starts false because 0 < 60.
			boolean done = !(count++ < maxAttempts);
			while (!done)
			{
				try
				{
					Thread.sleep(2000);
				}
				catch (InterruptedException e)
				{
					// An interrupted sleep, as from cancel(true), reports CANCELED and leaves the
					// loop.
					finishWithResult(
							Activity.RESULT_CANCELED);
					break;
				}

				WifiInfo wifiInfo = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
				String connectedSsid = wifiInfo.getSSID();
				// Matched with contains because getSSID usually returns the name wrapped in
				// quotes.
				if (connectedSsid != null && connectedSsid.contains(ssid))
				{
					SupplicantState supState = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSupplicantState();
					done = SupplicantState.COMPLETED.equals(supState);
					connected = done;
					Logger.logDebug(TAG, "Current sup state=" + supState + ", expecting=" + SupplicantState.COMPLETED + ", connected=" + connected);
				}
				else
				{
					Logger.logDebug(TAG, "Connect to " + ssid + " to continue");
					connected = false;
					// On another network there is no point waiting, so the loop stops with
					// connected false.
					break;
				}

				if (!done)
				{
					// Each unfinished round checks then increments; after the 60th round the check
					// 60 < 60 fails and the loop ends with count at 61.
					done = !(count++ < maxAttempts);
				}
			}

			// Reaching the attempt limit counts as not connected
			if (count >= maxAttempts)
			{
				connected = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (connected)
			{
				finishWithResult(Activity.RESULT_OK);
			}
			else
			{
				// Puts the target SSID in place of the home-network placeholder in the toast text.
				String toastStr = getString(
						R.string.toast_connecttohomessid).replace(
								getString(R.string.textreplace_HOMENETWORK),
								ssid);
				Toast.makeText(
						SyncUIActivity.this,
						toastStr,
						Toast.LENGTH_SHORT).show();
				finishWithResult(Activity.RESULT_CANCELED);
			}
		}
	}
	/**
	 * Kept so that a new back press cancels a running pulse before it starts again.
	 */
	private ValueAnimator mScaleAnimator;

	public void animateLoadingImage()
	{
		if (mScaleAnimator != null)
		{
			mScaleAnimator.cancel();
		}
		mAnimStartScale = mImgLoading.getScaleX();
		Logger.logDebug(TAG, "handleBackPress mAnimStartScale=" + mAnimStartScale);
		// Animates from the current scale up to 1.2 and back to 1.0 over 240 ms; a press at scale
		// 1.1 runs 1.1 to 1.2 to 1.0.
		mScaleAnimator = ValueAnimator.ofFloat(mAnimStartScale, 1.2f, 1.00f);
		mScaleAnimator.setDuration(240);
		mScaleAnimator.setInterpolator(new LinearInterpolator());
		mScaleAnimator.addUpdateListener(new AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				Float result = (Float) animation.getAnimatedValue();
				Logger.logDebug(TAG, "onAnimationUpdate " + result);
				mImgLoading.setScaleX(result);
				mImgLoading.setScaleY(result);
				// Both axes get the same value each frame, so the icon keeps its proportions.
				mImgLoading.requestLayout();
			}
		});
		mScaleAnimator.start();
	}

	@Override
	protected boolean isLockDisabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// When back is disallowed, the press only pulses the icon and the work continues;
		// otherwise the screen finishes as canceled and onDestroy stops the tasks.
		if (mDisallowBackPress)
		{
			animateLoadingImage();
		}
		else
		{
			finishWithResult(Activity.RESULT_CANCELED);
		}
	}
}
